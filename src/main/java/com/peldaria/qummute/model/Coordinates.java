package com.peldaria.qummute.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances and map spans on the earth's surface.
 */
public class Coordinates {

    private static final double EARTH_RADIUS_METERS = 6371000.0;
    private static final double METERS_PER_MILE = 1609.344;

    /**
     * Great-circle distance between two points.
     */
    public static double distanceInMeters(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);

        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Degrees of latitude that a circle of radiusMiles around the coordinate spans.
     */
    public static double latitudeSpanForCoordinateAndRadius(LatLng coordinate, double radiusMiles) {
        return Math.toDegrees(2 * radiusMiles * METERS_PER_MILE / EARTH_RADIUS_METERS);
    }

    /**
     * Degrees of longitude that a circle of radiusMiles around the coordinate spans; wider toward
     * the poles.
     */
    public static double longitudeSpanForCoordinateAndRadius(LatLng coordinate, double radiusMiles) {
        return latitudeSpanForCoordinateAndRadius(coordinate, radiusMiles) / Math.cos(Math.toRadians(coordinate.latitude));
    }
}
