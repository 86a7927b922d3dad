/*
 * Range checks in degrees. Both bounds are inclusive, and NaN fails both checks.
 */
package validation

object CoordinateChecks {

    fun isValidLatitude(latitude: Double): Boolean = latitude in -90.0..90.0

    fun isValidLongitude(longitude: Double): Boolean = longitude in -180.0..180.0
}
