/*
 * Reads the GeofencingEvent out of a geofence intent and passes a null result through unchanged.
 */
package geofence

import android.content.Intent
import com.google.android.gms.location.GeofencingEvent

class GeofenceEventExtractor {
    fun extract(intent: Intent): GeofencingEvent? = GeofencingEvent.fromIntent(intent)
}
