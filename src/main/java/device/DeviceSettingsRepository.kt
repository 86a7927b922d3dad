/*
 * DeviceSettingsRepository is just another name for storage.TrackerStorage, not a separate type.
 */
package device

typealias DeviceSettingsRepository = storage.TrackerStorage
