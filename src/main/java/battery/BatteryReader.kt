/*
 * Second name for BatteryChecker; both denote the same class.
 */
package battery

typealias BatteryReader = BatteryChecker
