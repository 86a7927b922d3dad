/*
 * Makes location.LocationTracker usable under this package's name.
 */
package positioning

typealias LocationTracker = location.LocationTracker
