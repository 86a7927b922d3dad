// Stand-in for Google Play services' Marker (com.google.android.gms.maps.model): a marker kept by
// its GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mOwner;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private final boolean mDraggable;
    private boolean mVisible;
    private Object mTag;

    /** Made by GoogleMap.addMarker, which keeps it in owner until it is removed. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        mOwner = owner;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mIcon = options.mIcon;
        mDraggable = options.mDraggable;
        mVisible = options.mVisible;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /** No info window is ever shown by this stand-in, so there is none to hide. */
    public void hideInfoWindow() {
    }

    public void remove() {
        mOwner.remove(this);
    }
}
