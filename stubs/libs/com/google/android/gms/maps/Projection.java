// Stand-in for Google Play services' Projection (com.google.android.gms.maps): Web Mercator between
// the camera of a GoogleMap and the pixels of its MapView.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE = 256;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    /** Mercator y of a latitude, 0 at the equator, in world widths. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double scale() {
        return TILE_SIZE * Math.pow(2, mCamera.zoom);
    }

    /**
     * The camera target maps to the middle of the whole view, because map padding is ignored here,
     * unlike the real projection.
     */
    public Point toScreenLocation(LatLng latLng) {
        double x = (latLng.longitude - mCamera.target.longitude) / 360.0 * scale();
        double y = (mercatorY(mCamera.target.latitude) - mercatorY(latLng.latitude)) * scale();
        return new Point((int) Math.round(mWidth / 2.0 + x), (int) Math.round(mHeight / 2.0 + y));
    }

    private LatLng fromScreen(double px, double py) {
        double longitude = mCamera.target.longitude + (px - mWidth / 2.0) / scale() * 360.0;
        double y = mercatorY(mCamera.target.latitude) - (py - mHeight / 2.0) / scale();
        double latitude = Math.toDegrees(Math.atan(Math.sinh(2 * Math.PI * y)));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreen(0, mHeight), fromScreen(mWidth, 0)));
    }
}
