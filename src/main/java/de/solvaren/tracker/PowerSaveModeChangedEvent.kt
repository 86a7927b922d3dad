/*
 * Event carrying whether power save mode is now on.
 */
package de.solvaren.tracker

class PowerSaveModeChangedEvent(val isPowerSaveMode: Boolean) : Event {
    override val type: EventType = EventType.POWER_SAVE_MODE_CHANGED
}
