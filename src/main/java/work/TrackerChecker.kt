/*
 * Gives TrackerCheckerScheduler a second name; both names denote the same class.
 */
package work

typealias TrackerChecker = TrackerCheckerScheduler
