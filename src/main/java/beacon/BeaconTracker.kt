/*
 * Gives trip.TripTracker the second name BeaconTracker; both names denote one type.
 */
package beacon

typealias BeaconTracker = trip.TripTracker
