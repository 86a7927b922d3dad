package sleep

/**
 * SleepModule here is another name for settings.LocationSettings.
 */
typealias SleepModule = settings.LocationSettings
