// Stand-in for Google Play services' CameraUpdate (com.google.android.gms.maps): a change of the
// camera, applied by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mBoundsPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int boundsPadding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mBoundsPadding = boundsPadding;
    }

    /** A null target keeps the current one, a negative zoom keeps the current zoom. */
    CameraPosition apply(CameraPosition current, int width, int height, int[] mapPadding) {
        if (mBounds != null) {
            int w = Math.max(1, width - mapPadding[0] - mapPadding[2] - 2 * mBoundsPadding);
            int h = Math.max(1, height - mapPadding[1] - mapPadding[3] - 2 * mBoundsPadding);
            // Bounds that cross the 180th meridian, with east below west, are not handled as in
            // the real map: the span falls to 1e-9 and the zoom reaches 21.
            double lngSpan = Math.max(1e-9, mBounds.northeast.longitude - mBounds.southwest.longitude) / 360.0;
            double latSpan = Math.max(1e-9, Projection.mercatorY(mBounds.northeast.latitude) - Projection.mercatorY(mBounds.southwest.latitude));
            double zoom = Math.min(log2(w / (Projection.TILE_SIZE * lngSpan)), log2(h / (Projection.TILE_SIZE * latSpan)));
            return new CameraPosition(mBounds.getCenter(), (float) Math.max(2, Math.min(21, zoom)));
        }
        return new CameraPosition(mTarget != null ? mTarget : current.target, mZoom >= 0 ? mZoom : current.zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
