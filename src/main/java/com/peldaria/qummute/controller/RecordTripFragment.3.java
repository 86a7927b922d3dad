package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Directions;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.RoutePolyline;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.Trips;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordTripFragment extends BaseFragment {
    private TripMode mSelectedMode;
    private List<TripMode> mSelectedMultimodeModes;
    private int mSelectedModes;
    private List<Location> mSelectedLocations;
    private List<Polyline> mPolylines;
    private List<Marker> mMapMarkers;
    private Directions mDirections;
    private MapFooterViewHolder mMapFooterView;
    private AlertDialog mErrorDeletingTripDialog;
    private AlertDialog mErrorDeletingTripProfileDialog;
    private SystemActivityDialog mSystemActivityDialog;
    private AlertDialog mOrgRequiredForBrownBagDialog;
    private AlertDialog mOrgRequiredForTelecommuteCompWeekDialog;
    private MapViewHolder mMapViewHolder;
    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private Trip mTrip;
    private TripProfile mTripProfile;
    private double mTripDistance = 0d;
    private MapView mMapView;
    private AlertDialog mTooManyTripProfilesDialog;

    private void updateMap() {
        if(mMapViewHolder == null
                || mMapView == null
                || mMapViewHolder.getMap() == null
                || getActivity() == null) {
            return;
        }

        // Markers and polylines from the previous draw are removed from the map before redrawing,
        // so repeated calls do not stack overlays.
        if(mMapMarkers != null && !mMapMarkers.isEmpty()) {
            for(Marker mapMarker : mMapMarkers) {
                mapMarker.remove();
            }
            mMapMarkers.clear();
        }

        // The distance is reset here and set again only when a route arrives.
        mTripDistance = 0d;

        if(mPolylines != null && !mPolylines.isEmpty()) {
            for(Polyline polyline : mPolylines) {
                polyline.remove();
            }
            mPolylines.clear();
        }
        else {
            mPolylines = new ArrayList<>();
        }

        if(mSelectedLocations == null || mSelectedLocations.isEmpty()) {
            /**
             * No locations yet. Show the default map.
             */
            showDefaultMap(mMapViewHolder.getMap());
            mMapView.setVisibility(View.VISIBLE);
            return;
        }

        // A leg joins two locations, so two are drawn by default. In mode 14 with N selected
        // modes, N + 1 locations are drawn; for example, 3 modes give 4 locations and 3 legs. If
        // mSelectedModes is 0, the default of 2 applies.
        int totalLocations = 2;
        if(mSelectedMode.getMode() == 14) {
            if(mSelectedModes > 0) {
                totalLocations = mSelectedModes + 1;
            }
        }

        List<Location> locationsToDraw = new ArrayList<>();
        // Only the first totalLocations entries are considered, and entries without coordinates
        // are skipped. From here on, indexes count drawn locations only, not positions in
        // mSelectedLocations.
        for(int i = 0; i < totalLocations; i++) {
            if(i < mSelectedLocations.size()) {
                Location location = mSelectedLocations.get(i);
                if(location.haveLatitudeAndLongitude()) {
                    locationsToDraw.add(location);
                }
            }
        }

        // A single usable location has no span to fit. The camera zooms to it at 16.5 and gets a
        // marker, and no routes are requested.
        if(locationsToDraw.size() == 1) {
            /**
             * Just one location. Zoom in to that location.
             */
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    locationsToDraw.get(0).getLatLng(), 16.5f);
            mMapViewHolder.getMap().moveCamera(cameraUpdate);

            updateMapMarkers(locationsToDraw);
            mMapView.setVisibility(View.VISIBLE);
            return;
        }
        else if(locationsToDraw.size() < 2) {
            /**
             * Fewer than two usable locations. Show the default map.
             */
            showDefaultMap(mMapViewHolder.getMap());
            mMapView.setVisibility(View.VISIBLE);
            return;
        }

        /**
         * Fit the camera to all locations, padded by 8% on each side.
         */
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(Location location : locationsToDraw) {
            if(location.haveLatitudeAndLongitude()) {
                builder.include(location.getLatLng());
            }
        }
        LatLngBounds bounds = builder.build();

        // Widens the box by 8% of its span on each side before fitting the camera. For example, a
        // 0.5° latitude span gets 0.04° added north and south, for 0.58° in total.
        double latO = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) * 0.08;
        double lngO = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) * 0.08;
        LatLng northeast = new LatLng(bounds.northeast.latitude + latO,
                bounds.northeast.longitude + lngO);
        LatLng southwest = new LatLng(bounds.southwest.latitude - latO,
                bounds.southwest.longitude - lngO);

        // A fresh builder is used so the new bounds come from the two widened corners alone.
        builder = new LatLngBounds.Builder();
        builder.include(northeast);
        builder.include(southwest);

        bounds = builder.build();

        // Zero, because the margin is already built into the widened bounds.
        int padding = 0; // offset from edges of the map in pixels
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        if(mMapView != null && mMapViewHolder != null) {
            mMapViewHolder.getMap().moveCamera(cu);
            mMapView.setVisibility(View.VISIBLE);

            updateMapMarkers(locationsToDraw);
        }

        if(mDirections == null) {
            mDirections = new Directions();
        }

        // Each pair of neighbouring drawn locations is one leg, so N locations give N - 1
        // direction requests. Leg i runs from locationsToDraw[i] to locationsToDraw[i + 1].
        for(int i = 0; i < locationsToDraw.size() - 1; i++) {
            final Location srcLocation = locationsToDraw.get(i);
            final Location destLocation = locationsToDraw.get(i + 1);

            /**
             * Route type for this leg: modes 6 and 17 use route type 6,
             * modes 7 and 13 their own, anything else 18.
             */
            int destMode = 18;

            if(mSelectedMode != null) {
                switch(mSelectedMode.getMode()) {
                    case 6:
                    case 17: {
                        destMode = 6;
                        break;
                    }
                    // In mode 14, leg i takes its route type from mSelectedMultimodeModes[i]. Legs
                    // past the end of that list, and modes other than 6, 7, 13 and 17, keep 18.
                    case 14: {
                        if (i < mSelectedMultimodeModes.size()) {
                            switch (mSelectedMultimodeModes.get(i).getMode()) {
                                case 6:
                                case 17: {
                                    destMode = 6;
                                    break;
                                }
                                case 7: {
                                    destMode = 7;
                                    break;
                                }
                                case 13: {
                                    destMode = 13;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        destMode = 13;
                        break;
                    }
                    case 7: {
                        destMode = 7;
                        break;
                    }
                }
            }

            // A single Directions instance is created once and reused for every leg and every
            // later redraw.
            mDirections.fetchDirections(getActivity(), srcLocation, destLocation,
                    destMode, new Directions.RouteCallbackInterface() {
                        @Override
                        public void doneGettingRoute(final Route route, final Exception exception) {
                            if(getActivity() != null) {
                                // The route callback is hopped onto the UI thread before touching
                                // the map, because Google Maps overlays must be added on the main
                                // thread. If the fragment has detached by then, the result is
                                // dropped.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the driving fallback also fails, that leg is left
                                        // without a line; the markers and camera stay as they are.
                                        if(exception != null || route == null) {
                                            /**
                                             * No route for this mode. Fall back
                                             * to driving directions.
                                             */
                                            mDirections.fetchDrivingDirections(getActivity(), srcLocation,
                                                    destLocation, null,
                                                    new Directions.RouteCallbackInterface() {
                                                        @Override
                                                        public void doneGettingRoute(final Route route, final Exception exception) {
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (exception != null || route == null) {
                                                                            return;
                                                                        }

                                                                        updateRoute(route);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                            return;
                                        }

                                        updateRoute(route);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Runs once per leg that returns a route. mTripDistance is overwritten each time, so after
     * several legs it holds the distance of the last route drawn.
     */
    private void updateRoute(Route route) {
        mTripDistance = route.getDistance();

        if(mMapViewHolder != null && mMapViewHolder.getMap() != null) {
            // Each route polyline is drawn twice, a stroke line and then a fill line. Both are
            // kept in mPolylines so the next updateMap removes them.
            for (RoutePolyline routePolyline : route.getRoutePolylines()) {
                routePolyline.setUserRoute(true);
                routePolyline.setMatchRoute(false);

                PolylineOptions lineOptions = routePolyline.userStrokePolylineOptions(getActivity());
                Polyline polyline = mMapViewHolder.getMap().addPolyline(lineOptions);
                mPolylines.add(polyline);

                lineOptions = routePolyline.userFillPolylineOptions(getActivity());
                polyline = mMapViewHolder.getMap().addPolyline(lineOptions);
                mPolylines.add(polyline);
            }
        }

        if(mMapFooterView != null) {
            mMapFooterView.showRouteDisclaimer();
        }

        mMapView.setVisibility(View.VISIBLE);
    }

    /**
     * Places one marker per location, in order. In mode 14, marker i uses mode i. Markers past the
     * last selected mode, such as the final destination, reuse the last mode; with 2 modes and 3
     * locations, marker 2 uses mode index 1.
     */
    private void updateMapMarkers(List<Location> locations) {
        if(mMapMarkers == null) {
            mMapMarkers = new ArrayList<>();
        }

        for(int i = 0; i < locations.size(); i++) {
            int iconResId;
            int mode;
            if(mSelectedMode.getMode() == 14
                    && mSelectedModes > 0) {
                if(i < mSelectedModes && i < mSelectedMultimodeModes.size()) {
                    iconResId = mSelectedMultimodeModes.get(i).getIconResource();
                    mode = mSelectedMultimodeModes.get(i).getMode();
                }
                else {
                    /**
                     * Fall back to the last selected mode.
                     */
                    iconResId = mSelectedMultimodeModes.get(mSelectedModes-1).getIconResource();
                    mode = mSelectedMultimodeModes.get(mSelectedModes-1).getMode();
                }
            }
            else {
                iconResId = mSelectedMode.getIconResource();
                mode = mSelectedMode.getMode();
            }

            // For the listed modes the icon is replaced by a fixed drawable. Any other mode keeps
            // the icon from its own TripMode.
            switch(mode) {
                case 4:
                case 5: {
                    iconResId = 2131231149;
                    break;
                }
                case 6: {
                    iconResId = 2131231145;
                    break;
                }
                case 7: {
                    iconResId = 2131231166;
                    break;
                }
                case 13: {
                    iconResId = 2131231162;
                    break;
                }
                case 16: {
                    iconResId = 2131231153;
                    break;
                }
                case 17: {
                    iconResId = 2131231161;
                    break;
                }
            }

            // A marker is added only for a non-negative icon id while the fragment is attached.
            if(iconResId >= 0 && getActivity() != null) {
                Marker marker = createLocationMarker(mMapViewHolder.getMap());
                marker.setPosition(locations.get(i).getLatLng());
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(getActivity().getResources(),
                                iconResId)));
                // updateMap clears mMapMarkers first, so markers are normally appended. Otherwise
                // slot i is replaced.
                if(i < mMapMarkers.size()) {
                    mMapMarkers.set(i, marker);
                }
                else {
                    mMapMarkers.add(marker);
                }
            }
        }
    }

    /**
     * Returns null when the fragment is detached. The position at 0, 0 is a placeholder that the
     * caller overwrites.
     */
    private Marker createLocationMarker(GoogleMap map) {
        MarkerOptions options;
        Marker marker = null;
        if(getActivity() != null) {
            options = new MarkerOptions()
                    .draggable(false)
                    .title("")
                    .snippet("")
                    .position(new LatLng(0d, 0d))
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(getActivity().getResources(),
                                    2131231160)));
            marker = map.addMarker(options);
        }

        return marker;
    }

    /**
     * Centres and zooms using the Branding values. A null map leaves the camera unchanged.
     */
    private void showDefaultMap(GoogleMap map) {
        if(map == null) {
            return;
        }

        /**
         * Center the map on the branding's default location.
         */
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(Branding.get(getActivity()).getMapCenterLat(),
                        Branding.get(getActivity()).getMapCenterLng()),
                        Branding.get(getActivity()).getMapCenterZoom()));
    }

    /**
     * The dialog is built once and cached, then shown again on later calls. The clickable span
     * covers the first occurrence of orgText inside the formatted message.
     */
    private void showOrgRequiredForBrownBagDialog() {
        if(mOrgRequiredForBrownBagDialog == null && getActivity() != null) {
            final String orgText = getString(2132019819);
            String messageText = getString(2132019818, orgText);
            SpannableString spannableString = new SpannableString(messageText);
            final int orgLength = orgText.length();
            int orgIndex = messageText.indexOf(orgText);

            spannableString.setSpan(new BaseClickableSpan() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);

                    // Tapping the link hides the dialog before switching to the profile screen, so
                    // it is not left on top.
                    mOrgRequiredForBrownBagDialog.hide();
                    showProfileOrg();
                }
            }, orgIndex, orgIndex + orgLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater()
                    .inflate(2131624001, mRecyclerView, false);
            TextView messageTextView = view.findViewById(R.id.branded_text);
            // LinkMovementMethod is what lets the TextView pass taps to the ClickableSpan.
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            messageTextView.setText(spannableString);

            builder.setTitle(getString(2132019903));
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, null);
            mOrgRequiredForBrownBagDialog = builder.create();
        }

        mOrgRequiredForBrownBagDialog.show();
    }

    /**
     * Same build-once pattern and clickable link as the brown-bag dialog, with a different message
     * string.
     */
    private void showOrgRequiredForTelecommuteCompWeekDialog() {
        if(mOrgRequiredForTelecommuteCompWeekDialog == null && getActivity() != null) {
            final String orgText = getString(2132019819);
            String messageText = getString(2132019820,
                    orgText);
            SpannableString spannableString = new SpannableString(messageText);
            final int orgLength = orgText.length();
            int orgIndex = messageText.indexOf(orgText);

            spannableString.setSpan(new BaseClickableSpan() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);

                    mOrgRequiredForTelecommuteCompWeekDialog.hide();
                    showProfileOrg();
                }
            }, orgIndex, orgIndex + orgLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater()
                    .inflate(2131624001, mRecyclerView, false);
            TextView messageTextView = view.findViewById(R.id.branded_text);
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            messageTextView.setText(spannableString);

            builder.setTitle(getString(2132019903));
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, null);
            mOrgRequiredForTelecommuteCompWeekDialog = builder.create();
        }

        mOrgRequiredForTelecommuteCompWeekDialog.show();
    }

    /**
     * A non-empty template URL opens in a viewing app. An empty one shows the More screen in the
     * bottom navigation instead.
     */
    private void showContactUs() {
        String surveyTemplate = "https://contact.example/form";
        if(!surveyTemplate.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    surveyTemplate)));
        }
        else {
            BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
            // The back stack is cleared before the bottom-nav fragment is swapped, so Back does
            // not return to this screen.
            clearBackStack();
            MoreFragment fragment = MoreFragment.newInstance(
                    false,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1);
            if (bottomNavActivity != null) {
                bottomNavActivity.changeBottomNavFragment(fragment);
            }
        }
    }

    private void showProfile() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(
                null,
                0,
                0,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false);
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Identical to showProfile except for one additional true flag passed to
     * MeFragment.newInstance.
     */
    private void showProfileOrg() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(
                null,
                0,
                0,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false);
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showTripProfiles() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
        clearBackStack();
        TripsFragment fragment = TripsFragment.newInstance(
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                -1,
                -1,
                null, null, null, null, -1
        );
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showVehicles() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(
                null,
                0,
                0,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false
        );
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * The dialog is built on the first call and reused afterwards. Its positive button jumps to
     * the trip profiles list.
     */
    public void showTooManyTripProfilesAlert() {
        if(getActivity() != null && mTooManyTripProfilesDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(2132020642));
            builder.setMessage(getString(2132020639));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(getString(2132018850), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showTripProfiles();
                }
            });
            mTooManyTripProfilesDialog = builder.create();
        }

        mTooManyTripProfilesDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed keyboardDismissed) {
        clearFormFocus();
    }

    /**
     * Moving focus to a non-editing view takes focus away from whichever edit text had it once the
     * keyboard is dismissed.
     */
    private void clearFormFocus() {
        /**
         * Move focus to a view that is not an edit text.
         */
        mEmptyListTextView.requestFocus();
    }

    /**
     * Does nothing if there is neither a trip nor a profile, or if the fragment is detached. When
     * both are set, the trip takes precedence, both for the wording and for what is deleted.
     */
    private void deleteTripOrProfile() {
        if((mTrip == null && mTripProfile == null) || getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(getString(2132018842),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mTrip != null) {
                            // The activity dialog stays up until one of the Deleted or Failed
                            // messages below hides it.
                            mSystemActivityDialog.showDeleting(true);
                            new Trips().deleteTrip(getActivity(), mTrip.getTripId());
                        }
                        else if(mTripProfile != null) {
                            mSystemActivityDialog.showDeleting(true);
                            TripProfiles.get().deleteProfile(getActivity(), mTripProfile.getTripProfileId());
                        }
                    }
                });
        if(mTrip != null) {
            builder.setTitle(getString(2132018814));
            builder.setMessage(getString(2132019813));
            builder.show();
        }
        else if(mTripProfile != null) {
            // A profile with a recurrence start date gets different title and message strings from
            // one without.
            if(mTripProfile.getRecurrence() != null
                    && mTripProfile.getRecurrence().getStartDate() != null) {
                builder.setTitle(getString(2132018830));
                builder.setMessage(getString(2132019815));
            }
            else {
                builder.setTitle(getString(2132019898));
                builder.setMessage(getString(2132019814));
            }

            builder.show();
        }
    }

    /**
     * Success dialogs are built fresh on every message and are not cached. Pressing OK closes this
     * fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage deletedTripMessage) {
        mSystemActivityDialog.hide();
        if(getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(2132019905));
            builder.setMessage(getString(2132019887));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    /**
     * Failure dialogs are built once and reused. The activity dialog is hidden first, so the error
     * is not shown underneath it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripMessage(Trips.FailedToDeleteTripMessage failedToDeleteTripMessage) {
        mSystemActivityDialog.hide();
        if (getActivity() != null && mErrorDeletingTripDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(2132018817));
            builder.setMessage(getString(2132018795));
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorDeletingTripDialog = builder.create();
        }

        mErrorDeletingTripDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripProfileMessage(TripProfiles.DeletedTripProfileMessage deletedTripProfileMessage) {
        mSystemActivityDialog.hide();
        if(getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(2132019906));
            builder.setMessage(getString(2132019888));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripProfileMessage(TripProfiles.FailedToDeleteTripProfileMessage failedToDeleteTripProfileMessage) {
        mSystemActivityDialog.hide();
        if (getActivity() != null && mErrorDeletingTripProfileDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(2132018817));
            builder.setMessage(getString(2132018796));
            builder.setPositiveButton(android.R.string.yes, null);
            mErrorDeletingTripProfileDialog = builder.create();
        }

        mErrorDeletingTripProfileDialog.show();
    }
}
