/*
 * Event carrying whether the app now ignores battery optimizations.
 */
package de.solvaren.tracker

class BatteryOptimizationsChangedEvent(val isIgnoringBatteryOptimizations: Boolean) : Event {
    override val type: EventType = EventType.BATTERY_OPTIMIZATIONS_CHANGED
}
