/*
 * Event carrying one location fix, marked with the LOCATION type for the callback.
 */
package de.solvaren.tracker

import android.location.Location

class LocationEvent(val location: Location) : Event {
    override val type: EventType = EventType.LOCATION
}
