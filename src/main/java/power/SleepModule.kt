/*
 * SleepModule here is another name for settings.LocationSettings.
 */
package power

typealias SleepModule = settings.LocationSettings
