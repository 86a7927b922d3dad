package de.solvaren.tracker

/**
 * Why tracking started or stopped on its own.
 */
enum class Reason {
    RESTART,
    LOCATION_SERVICE,
    PERMISSION,
    UNKNOWN,
}
