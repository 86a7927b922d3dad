// Stand-in for Google Play services' Polyline (com.google.android.gms.maps.model): a line kept by
// its GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mOwner;
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;
    private final float mZIndex;

    /** Made by GoogleMap.addPolyline, which keeps it in owner until it is removed. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        mOwner = owner;
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
        mZIndex = options.mZIndex;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
