/*
 * Carries a list of GeofenceTrigger items as one value, compared by content.
 */
package bus

import de.solvaren.tracker.internal.core.events.batch.GeofenceTrigger

data class GeofenceEventBatch(val items: List<GeofenceTrigger>)
