/*
 * Gives BatteryCheckerScheduler the second name BatteryChecker within this package.
 */
package work

typealias BatteryChecker = BatteryCheckerScheduler
