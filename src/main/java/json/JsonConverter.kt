package json

import de.solvaren.tracker.internal.core.events.batch.Acceleration
import de.solvaren.tracker.internal.core.events.batch.AndroidActivityTransition
import de.solvaren.tracker.internal.core.events.batch.Battery
import de.solvaren.tracker.internal.core.events.batch.BeaconScan
import de.solvaren.tracker.internal.core.events.batch.Connectivity
import de.solvaren.tracker.internal.core.events.batch.Debug
import de.solvaren.tracker.internal.core.events.batch.GeofenceTrigger
import de.solvaren.tracker.internal.core.events.batch.SDKSettings
import de.solvaren.tracker.internal.core.events.batch.ToggleStandby
import de.solvaren.tracker.internal.core.events.batch.ToggleTracking
import de.solvaren.tracker.internal.core.events.batch.Waypoint
import events.BatchEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * The tracker's one JSON format. A batch event is encoded with its class name under "type", so a
 * stored event can be sent on as it is.
 */
class JsonConverter {

    val format: Json = Json {
        ignoreUnknownKeys = true
        serializersModule = SerializersModule {
            polymorphic(BatchEvent::class) {
                subclass(Acceleration::class)
                subclass(AndroidActivityTransition::class)
                subclass(Battery::class)
                subclass(BeaconScan::class)
                subclass(Connectivity::class)
                subclass(Debug::class)
                subclass(GeofenceTrigger::class)
                subclass(SDKSettings::class)
                subclass(ToggleStandby::class)
                subclass(ToggleTracking::class)
                subclass(Waypoint::class)
            }
        }
    }

    fun format(): Json = format

    fun json(): Json = format

    /**
     * Parses a stored event body back into JSON for the upload batch.
     */
    fun convert(body: String): JsonElement = format.parseToJsonElement(body)
}
