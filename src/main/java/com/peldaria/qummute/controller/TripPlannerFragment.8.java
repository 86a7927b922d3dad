package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.EventDestination;
import com.peldaria.qummute.model.EventsDestinations;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.MapOptions;
import com.peldaria.qummute.model.Match;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.RoutePolyline;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.VanpoolStop;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.List;

/**
 * Trip planner map screen. Map markers are created once and then reused: they are moved, retagged
 * and shown or hidden rather than added again. Match route polylines are removed and redrawn each
 * time.
 */
public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {
    private boolean mUserSelectedParkAndRideLots = false;
    private boolean mDontRefreshTripPlanner = false;
    private boolean mChangeDestination;
    private GoogleMap mMap;
    private int mSelectedCardItem;
    private Match mSelectedMatch;
    private List<Marker> mEventMarkers;
    private List<Marker> mDestinationMarkers;
    private EventDestination mSelectedEventDestination;
    /**
     * Set by selectEventDestination to the marker of the chosen event or destination. The name
     * says it is selected once the camera stops moving after updateLocation.
     */
    private Marker mEventDestinationMarkerToSelectWhenMapDoneMoving;
    private List<Marker> mCarpoolMatchMarkers;
    private List<Marker> mVanpoolMatchMarkers;
    private List<Marker> mTransitBuddyMatchMarkers;
    private List<Marker> mBikeBuddyMatchMarkers;
    private List<Marker> mWalkBuddyMatchMarkers;
    private List<Polyline> mMatchRoute;

    /**
     * The transit, bike and walk branches of showMatchRoute draw only when the matching field
     * equals 11. With the starting value of 10 they draw nothing.
     */
    private int mTransitRoutesBuddies = 10;
    private int mBikeRoutesBuddies = 10;
    private int mWalkRoutesBuddies = 10;

    private AlertDialog mJoinSignInAlert;

    /**
     * Clears the previous match before drawing the selected one, so at most one match is on the
     * map. Card items 1 to 5 are carpool, vanpool, transit, bike and walk, in that order.
     */
    private void showMatchRoute() {
        hideMatchRoute();
        if (mSelectedCardItem == 1) {
            if (mSelectedMatch != null && mSelectedMatch.getMember() != null && mSelectedMatch.getMember().getMemberId() > 0) {
                if (mSelectedMatch.getMember().getDrivingOrigin() != null && mSelectedMatch.getMember().getDrivingOrigin().haveLatitudeAndLongitude() &&
                        mSelectedMatch.getMember().getDrivingOrigin().getLatLng() != null &&
                        mSelectedMatch.getMember().getDrivingDestination() != null && mSelectedMatch.getMember().getDrivingDestination().haveLatitudeAndLongitude() &&
                        mSelectedMatch.getMember().getDrivingDestination().getLatLng() != null) {
                    if (mCarpoolMatchMarkers == null) {
                        // Stays null if either marker could not be created, so the size check
                        // below skips placement and the next call tries again.
                        mCarpoolMatchMarkers = mapMarkers(2, R.drawable.ic_blue_car_32);
                    }
                    if (mCarpoolMatchMarkers != null && mCarpoolMatchMarkers.size() == 2) {
                        mCarpoolMatchMarkers.get(0).setTag(mSelectedMatch.getMember().getDrivingOrigin());
                        mCarpoolMatchMarkers.get(1).setTag(mSelectedMatch.getMember().getDrivingDestination());
                        mCarpoolMatchMarkers.get(0).setPosition(mSelectedMatch.getMember().getDrivingOrigin().getLatLng());
                        mCarpoolMatchMarkers.get(1).setPosition(mSelectedMatch.getMember().getDrivingDestination().getLatLng());

                        showMatchMarkers(mCarpoolMatchMarkers);
                    }
                }

                // The route is drawn even when the origin or destination has no coordinates. In
                // that case only the markers are left out.
                drawMatchRoute(mSelectedMatch.getMember().getDrivingRoute());
            }
        } else if (mSelectedCardItem == 2) {
            if (mSelectedMatch != null && mSelectedMatch.getVanpool() != null && mSelectedMatch.getVanpool().getVanpoolId() > 0) {
                if (mSelectedMatch.getVanpool().getStops() != null && !mSelectedMatch.getVanpool().getStops().isEmpty()) {
                    if (mVanpoolMatchMarkers == null) {
                        mVanpoolMatchMarkers = mapMarkers(mSelectedMatch.getVanpool().getStops().size(), R.drawable.ic_orange_van_32);
                    } else if (mVanpoolMatchMarkers.size() < mSelectedMatch.getVanpool().getStops().size()) {
                        int numberOfMarkersToAdd = mSelectedMatch.getVanpool().getStops().size() - mVanpoolMatchMarkers.size();

                        for (int i = 0; i < numberOfMarkersToAdd; i++) {
                            Marker marker = createMapMarker(R.drawable.ic_orange_van_32);
                            if (marker != null) {
                                mVanpoolMatchMarkers.add(marker);
                            }
                        }
                    }

                    // A marker can fail to be created in the loop above. The list may then still
                    // be shorter than the stop list, and no vanpool markers are shown.
                    if (mVanpoolMatchMarkers != null && mVanpoolMatchMarkers.size() >= mSelectedMatch.getVanpool().getStops().size()) {
                        // First set all the tags to null
                        for (Marker marker : mVanpoolMatchMarkers) {
                            // Clearing every tag first keeps leftover markers from an earlier,
                            // longer vanpool hidden, because showMatchMarkers shows only tagged
                            // markers.
                            marker.setTag(null);
                        }

                        // Now start setting the tags from the vanpool stops
                        for (int i = 0; i < mSelectedMatch.getVanpool().getStops().size(); i++) {
                            VanpoolStop vanpoolStop = mSelectedMatch.getVanpool().getStops().get(i);
                            // A stop without coordinates leaves its marker untagged, so it stays
                            // hidden. The marker index still matches the stop index.
                            if (vanpoolStop.haveLatitudeAndLongitude() && vanpoolStop.getLatLng() != null) {
                                mVanpoolMatchMarkers.get(i).setTag(vanpoolStop);
                                mVanpoolMatchMarkers.get(i).setPosition(vanpoolStop.getLatLng());
                            }
                        }

                        showMatchMarkers(mVanpoolMatchMarkers);
                    }
                }

                drawMatchRoute(mSelectedMatch.getVanpool().getDrivingRoute());
            }
        } else if (mSelectedCardItem == 3) {
            if (mTransitRoutesBuddies == 11) {
                if (mSelectedMatch != null && mSelectedMatch.getMember() != null && mSelectedMatch.getMember().getMemberId() > 0) {
                    if (mSelectedMatch.getMember().getTransitOrigin() != null && mSelectedMatch.getMember().getTransitOrigin().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getTransitOrigin().getLatLng() != null &&
                            mSelectedMatch.getMember().getTransitDestination() != null && mSelectedMatch.getMember().getTransitDestination().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getTransitDestination().getLatLng() != null) {
                        if (mTransitBuddyMatchMarkers == null) {
                            mTransitBuddyMatchMarkers = mapMarkers(2, R.drawable.ic_green_bus_32);
                        }
                        if (mTransitBuddyMatchMarkers != null && mTransitBuddyMatchMarkers.size() == 2) {
                            mTransitBuddyMatchMarkers.get(0).setTag(mSelectedMatch.getMember().getTransitOrigin());
                            mTransitBuddyMatchMarkers.get(1).setTag(mSelectedMatch.getMember().getTransitDestination());
                            mTransitBuddyMatchMarkers.get(0).setPosition(mSelectedMatch.getMember().getTransitOrigin().getLatLng());
                            mTransitBuddyMatchMarkers.get(1).setPosition(mSelectedMatch.getMember().getTransitDestination().getLatLng());

                            showMatchMarkers(mTransitBuddyMatchMarkers);
                        }
                    }

                    drawMatchRoute(mSelectedMatch.getMember().getTransitRoute());
                }
            }
        } else if (mSelectedCardItem == 4) {
            if (mBikeRoutesBuddies == 11) {
                if (mSelectedMatch != null && mSelectedMatch.getMember() != null && mSelectedMatch.getMember().getMemberId() > 0) {
                    if (mSelectedMatch.getMember().getBikeOrigin() != null && mSelectedMatch.getMember().getBikeOrigin().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getBikeOrigin().getLatLng() != null &&
                            mSelectedMatch.getMember().getBikeDestination() != null && mSelectedMatch.getMember().getBikeDestination().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getBikeDestination().getLatLng() != null) {
                        if (mBikeBuddyMatchMarkers == null) {
                            mBikeBuddyMatchMarkers = mapMarkers(2, R.drawable.ic_maroon_bike_32);
                        }
                        if (mBikeBuddyMatchMarkers != null && mBikeBuddyMatchMarkers.size() == 2) {
                            mBikeBuddyMatchMarkers.get(0).setTag(mSelectedMatch.getMember().getBikeOrigin());
                            mBikeBuddyMatchMarkers.get(1).setTag(mSelectedMatch.getMember().getBikeDestination());
                            mBikeBuddyMatchMarkers.get(0).setPosition(mSelectedMatch.getMember().getBikeOrigin().getLatLng());
                            mBikeBuddyMatchMarkers.get(1).setPosition(mSelectedMatch.getMember().getBikeDestination().getLatLng());

                            showMatchMarkers(mBikeBuddyMatchMarkers);
                        }
                    }

                    drawMatchRoute(mSelectedMatch.getMember().getBikeRoute());
                }
            }
        } else if (mSelectedCardItem == 5) {
            if (mWalkRoutesBuddies == 11) {
                if (mSelectedMatch != null && mSelectedMatch.getMember() != null && mSelectedMatch.getMember().getMemberId() > 0) {
                    if (mSelectedMatch.getMember().getWalkOrigin() != null && mSelectedMatch.getMember().getWalkOrigin().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getWalkOrigin().getLatLng() != null &&
                            mSelectedMatch.getMember().getWalkDestination() != null && mSelectedMatch.getMember().getWalkDestination().haveLatitudeAndLongitude() &&
                            mSelectedMatch.getMember().getWalkDestination().getLatLng() != null) {
                        if (mWalkBuddyMatchMarkers == null) {
                            mWalkBuddyMatchMarkers = mapMarkers(2, R.drawable.ic_pumpkin_16);
                        }
                        if (mWalkBuddyMatchMarkers != null && mWalkBuddyMatchMarkers.size() == 2) {
                            mWalkBuddyMatchMarkers.get(0).setTag(mSelectedMatch.getMember().getWalkOrigin());
                            mWalkBuddyMatchMarkers.get(1).setTag(mSelectedMatch.getMember().getWalkDestination());
                            mWalkBuddyMatchMarkers.get(0).setPosition(mSelectedMatch.getMember().getWalkOrigin().getLatLng());
                            mWalkBuddyMatchMarkers.get(1).setPosition(mSelectedMatch.getMember().getWalkDestination().getLatLng());

                            showMatchMarkers(mWalkBuddyMatchMarkers);
                        }
                    }

                    drawMatchRoute(mSelectedMatch.getMember().getWalkRoute());
                }
            }
        }
    }

    /**
     * Only markers with a tag are made visible. An untagged marker has no real position and is
     * still at its 0,0 placeholder.
     */
    private void showMatchMarkers(List<Marker> markers) {
        if (markers != null) {
            for (Marker marker : markers) {
                if (marker.getTag() != null) {
                    marker.setVisible(true);
                }
            }
        }
    }

    /**
     * Each RoutePolyline adds two polylines, stroke then fill. Both go into mMatchRoute so
     * hideMatchRoute can remove them. Nothing is drawn when the route is null or empty or the
     * fragment has no activity.
     */
    private void drawMatchRoute(Route route) {
        if (route != null && route.getRoutePolylines() != null && !route.getRoutePolylines().isEmpty()) {
            if (getActivity() != null) {
                if (mMatchRoute == null) {
                    mMatchRoute = new ArrayList<>();
                }

                for (RoutePolyline routePolyline : route.getRoutePolylines()) {
                    // Set before the options are built, so the options come from the match-route
                    // state, not the user route.
                    routePolyline.setUserRoute(false);
                    routePolyline.setMatchRoute(true);

                    mMatchRoute.add(mMap.addPolyline(routePolyline.strokePolylineOptions(getActivity())));
                    mMatchRoute.add(mMap.addPolyline(routePolyline.fillPolylineOptions(getActivity())));
                }
            }
        }
        // Runs even when no route was drawn.
        checkToLimitMapZoom();

    }

    /**
     * Markers are only hidden so they can be reused. Polylines are removed from the map, and the
     * list is cleared so they are not removed twice.
     */
    private void hideMatchRoute() {
        hideMatchMarkers(mCarpoolMatchMarkers);
        hideMatchMarkers(mVanpoolMatchMarkers);
        hideMatchMarkers(mTransitBuddyMatchMarkers);
        hideMatchMarkers(mBikeBuddyMatchMarkers);
        hideMatchMarkers(mWalkBuddyMatchMarkers);

        if (mMatchRoute != null) {
            for (Polyline polyline : mMatchRoute) {
                polyline.remove();
            }
            mMatchRoute.clear();
        }
    }

    private void hideMatchMarkers(List<Marker> markers) {
        if (markers != null) {
            for (Marker marker : markers) {
                marker.setVisible(false);
            }
        }
    }

    /**
     * All or nothing: returns null unless exactly count markers were created. For example, count 2
     * with one failed creation gives null, not a list of one.
     */
    private List<Marker> mapMarkers(int count, int vectorId) {
        List<Marker> markers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Marker marker = createMapMarker(vectorId);
            if (marker != null) {
                markers.add(marker);
            }
        }
        if (markers.size() == count) {
            return markers;
        }
        return null;
    }

    /**
     * Returns null when there is no activity or no map yet. The 0,0 position is a placeholder that
     * callers replace with setPosition.
     */
    private Marker createMapMarker(int vectorId) {
        if (getActivity() != null && mMap != null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .draggable(false)
                    .title("")
                    .snippet("")
                    .position(new LatLng(0, 0))
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), vectorId)));
            return mMap.addMarker(markerOptions);
        }
        return null;
    }

    /**
     * Creates the marker hidden; showEventsDestinations makes it visible. The tag holds the
     * EventDestination itself so selectEventDestination can find the marker by identity.
     */
    private Marker createEventDestinationMapMarker(EventDestination eventDestination) {
        if (getActivity() != null && mMap != null && eventDestination != null && eventDestination.getLocation() != null &&
                eventDestination.getLocation().haveLatitudeAndLongitude() && eventDestination.getLocation() != null) {
            int vectorId = 0;
            // Type 11 gets the flag icon and type 10 the pin icon. Any other type keeps vectorId
            // 0.
            if (eventDestination.getType() == 11) {
                vectorId = R.drawable.ic_blue_flag_28;
            } else if (eventDestination.getType() == 10) {
                vectorId = R.drawable.ic_orange_pin_36;
            }
            MarkerOptions markerOptions = new MarkerOptions()
                    .draggable(false)
                    .visible(false)
                    .title("")
                    .snippet("")
                    .position(eventDestination.getLocation().getLatLng())
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), vectorId)));
            Marker marker = mMap.addMarker(markerOptions);
            if (marker != null) {
                marker.setTag(eventDestination);
            }
            return marker;
        }
        return null;
    }

    /**
     * Signed-in users go to the rides criteria screen. Everyone else gets the join or sign-in
     * alert, which relies on createJoinSignInAlert leaving mJoinSignInAlert non-null.
     */
    private void showRefineOptions() {
        if (User.get(getActivity()).isLoggedIn()) {
            hideInfoWindows(true);
            RidesCriteriaFragment fragment = RidesCriteriaFragment.newInstance();
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            if (bottomNavActivity != null) {
                bottomNavActivity.changeFragment(fragment);
                // Set only when the fragment actually changed.
                mDontRefreshTripPlanner = true;
            }
        } else {
            createJoinSignInAlert();
            mJoinSignInAlert.setMessage(getString(R.string.trip_planner_sign_in_join));
            mJoinSignInAlert.show();
        }
    }

    public void updateVolunteerProviders() {
        showCollectionView();
    }

    private void downloadedEventsAndDestinations() {
        // Hidden before the lists are cleared, because after clearing these markers can no longer
        // be reached from here.
        hideEventsDestinations();

        if (mEventMarkers != null) {
            mEventMarkers.clear();
        }

        if (mDestinationMarkers != null) {
            mDestinationMarkers.clear();
        }

        // New markers start hidden. Entries without coordinates get no marker.
        if (!EventsDestinations.get().getEvents().isEmpty()) {
            if (mEventMarkers == null) {
                mEventMarkers = new ArrayList<>();
            }
            for (EventDestination eventDestination : EventsDestinations.get().getEvents()) {
                if (eventDestination.getLocation() != null && eventDestination.getLocation().haveLatitudeAndLongitude() &&
                        eventDestination.getLocation().getLatLng() != null) {
                    Marker marker = createEventDestinationMapMarker(eventDestination);
                    if (marker != null) {
                        mEventMarkers.add(marker);
                    }
                }
            }
        }

        if (!EventsDestinations.get().getDestinations().isEmpty()) {
            if (mDestinationMarkers == null) {
                mDestinationMarkers = new ArrayList<>();
            }
            for (EventDestination destination : EventsDestinations.get().getDestinations()) {
                if (destination.getLocation() != null && destination.getLocation().haveLatitudeAndLongitude() &&
                        destination.getLocation().getLatLng() != null) {
                    Marker marker = createEventDestinationMapMarker(destination);
                    if (marker != null) {
                        mDestinationMarkers.add(marker);
                    }
                }
            }
        }
    }

    /**
     * Compares by reference, so choosing the same object again does nothing, while an equal but
     * different object is treated as a new choice.
     */
    public void selectEventDestination(EventDestination eventDestination) {
        // First make sure we don't select the same eventDestination
        if (eventDestination != null && mSelectedEventDestination != eventDestination && eventDestination.getLocation() != null &&
                eventDestination.getLocation().haveLatitudeAndLongitude() && eventDestination.getLocation().getLatLng() != null) {
            mSelectedEventDestination = eventDestination;
            // Reset first so a marker from an earlier choice is never kept. Events are searched
            // before destinations, and the result stays null if neither list holds the object.
            mEventDestinationMarkerToSelectWhenMapDoneMoving = null;

            if (mEventMarkers != null) {
                for (Marker marker : mEventMarkers) {
                    if (marker.getTag() == eventDestination) {
                        mEventDestinationMarkerToSelectWhenMapDoneMoving = marker;
                        break;
                    }
                }
            }

            if (mEventDestinationMarkerToSelectWhenMapDoneMoving == null && mDestinationMarkers != null) {
                for (Marker marker : mDestinationMarkers) {
                    if (marker.getTag() == eventDestination) {
                        mEventDestinationMarkerToSelectWhenMapDoneMoving = marker;
                        break;
                    }
                }
            }

            // The criteria id and the destination flag are set before updateLocation moves the
            // map.
            Matches.get().getCriteria().setEventDestinationId(mSelectedEventDestination.getEventDestinationId());
            mChangeDestination = true;
            updateLocation(eventDestination.getLocation());
        }
    }

    private void showEventsDestinations() {
        if (mEventMarkers != null) {
            for (Marker marker : mEventMarkers) {
                marker.setVisible(true);
            }
        }

        if (mDestinationMarkers != null) {
            for (Marker marker : mDestinationMarkers) {
                marker.setVisible(true);
            }
        }
    }

    private void hideEventsDestinations() {
        if (mEventMarkers != null) {
            for (Marker marker : mEventMarkers) {
                marker.setVisible(false);
            }
        }

        if (mDestinationMarkers != null) {
            for (Marker marker : mDestinationMarkers) {
                marker.setVisible(false);
            }
        }
    }

    /**
     * Does nothing when the website is null or empty.
     */
    private void selectEventDestinationInfoButton(EventDestination eventDestination) {
        if (eventDestination.getWebsite() != null && !eventDestination.getWebsite().isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(FormCheck.checkUrlStringForHTTP(eventDestination.getWebsite())));
            startActivity(intent);
        }
    }

    private void showMapOptions() {
        hideInfoWindows(true);
        // The options screen gets a new MapOptions built from the current ones. Its result comes
        // back through updateMapOptions.
        MapOptionsFragment fragment = MapOptionsFragment.newInstance(new MapOptions(Matches.get().getMapOptions()));
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
            mDontRefreshTripPlanner = true;
        }
    }

    /**
     * Does nothing when given null or options equal to the current ones.
     */
    public void updateMapOptions(MapOptions mapOptions) {
        if (mapOptions != null) {
            if (!mapOptions.isEqualToMapOptions(Matches.get().getMapOptions())) {
                // Must be compared before setMapOptions replaces the old value. Afterwards the
                // change could no longer be seen.
                if (mapOptions.isParkRideLots() != Matches.get().getMapOptions().isParkRideLots()) {
                    mUserSelectedParkAndRideLots = true;
                }
                Matches.get().setMapOptions(mapOptions);
                updateMap();
            }
        }
    }
}
