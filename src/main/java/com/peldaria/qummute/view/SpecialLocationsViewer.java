package com.peldaria.qummute.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.MapOptions;
import com.peldaria.qummute.model.SpecialLocation;
import com.peldaria.qummute.model.SpecialLocations;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the special locations of the layers turned on in the map options on the map, each marker
 * tagged with its SpecialLocation. Layer types: 1001 park and ride lots, 1002 bike share, 1003
 * car share, 1004 EV charging, 1005 hitching posts, 1006 bike racks. Only the locations inside
 * the visible part of the map are shown; when there are more than MAX_MARKERS of them none are,
 * and a toast asks the user to zoom in (twice at most, until the count is reset).
 */
public class SpecialLocationsViewer {
    private static final int MAX_MARKERS = 150;
    private static final int MAX_TOO_MANY_TOASTS = 2;

    private final Activity mActivity;
    private final GoogleMap mMap;
    private final LocationInfoWindow mLocationInfoWindow;
    private final List<Marker> mMarkers = new ArrayList<>();
    private int mNumberOfTimesShowedTooManyToast;

    public SpecialLocationsViewer(Activity activity, GoogleMap map, LocationInfoWindow locationInfoWindow) {
        mActivity = activity;
        mMap = map;
        mLocationInfoWindow = locationInfoWindow;
    }

    /**
     * Replaces the markers. Returns the new marker of the selected marker's location when it is
     * still shown, otherwise null.
     */
    public Marker show(MapOptions mapOptions, Marker selectedMarker) {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();

        LatLngBounds visible = mMap.getProjection().getVisibleRegion().latLngBounds;
        List<SpecialLocation> shown = new ArrayList<>();
        for (SpecialLocation specialLocation : SpecialLocations.get().getSpecialLocations()) {
            if (layerOn(mapOptions, specialLocation.getLocationType()) && specialLocation.haveLatitudeAndLongitude()
                    && visible.contains(specialLocation.getLatLng())) {
                shown.add(specialLocation);
            }
        }
        if (shown.size() > MAX_MARKERS) {
            if (mNumberOfTimesShowedTooManyToast < MAX_TOO_MANY_TOASTS && mActivity != null) {
                mNumberOfTimesShowedTooManyToast++;
                Toast.makeText(mActivity, mActivity.getString(R.string.special_locations_zoom_in,
                        mapOptions.tooManyLocationsMessage(mActivity)), Toast.LENGTH_LONG).show();
            }
            return null;
        }

        Object selected = selectedMarker != null ? selectedMarker.getTag() : null;
        Marker newSelectedMarker = null;
        for (SpecialLocation specialLocation : shown) {
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(specialLocation.getLatLng())
                    .icon(BitmapDescriptorFactory.fromBitmap(icon(specialLocation.getLocationType()))));
            marker.setTag(specialLocation);
            mMarkers.add(marker);
            if (selected instanceof SpecialLocation && ((SpecialLocation) selected).getLocationId() == specialLocation.getLocationId()) {
                newSelectedMarker = marker;
            }
        }
        return newSelectedMarker;
    }

    private static boolean layerOn(MapOptions mapOptions, int type) {
        switch (type) {
            case 1001:
                return mapOptions.isParkRideLots();
            case 1002:
                return mapOptions.isBikeShareLocations();
            case 1003:
                return mapOptions.isCarShareLocations();
            case 1004:
                return mapOptions.isEVChargingLocations();
            case 1005:
                return mapOptions.isHitchingPosts();
            case 1006:
                return mapOptions.isBikeRacks();
            default:
                return false;
        }
    }

    private Bitmap icon(int type) {
        switch (type) {
            case 1001:
                return mLocationInfoWindow.getParkRideMarkerIcon();
            case 1002:
                return mLocationInfoWindow.getBikeShareMarkerIcon();
            case 1003:
                return mLocationInfoWindow.getCarShareMarkerIcon();
            case 1004:
                return mLocationInfoWindow.getEVMarkerIcon();
            case 1005:
                return mLocationInfoWindow.getHitchingPostMarkerIcon();
            default:
                return mLocationInfoWindow.getBikeRackMarkerIcon();
        }
    }

    public void setNumberOfTimesShowedTooManyToast(int numberOfTimesShowedTooManyToast) {
        mNumberOfTimesShowedTooManyToast = numberOfTimesShowedTooManyToast;
    }
}
