/*
 * Exposes a latitude and a longitude as Double values for implementers to supply.
 */
package geo

interface GeoPosition {
    val latitude: Double
    val longitude: Double
}
