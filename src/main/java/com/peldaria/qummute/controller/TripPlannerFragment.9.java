package com.peldaria.qummute.controller;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.EventDestination;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.SpecialLocation;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.VolunteerProvider;
import com.peldaria.qummute.view.BaseURLSpan;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SpecialLocationsViewer;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.Iterator;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {

    // region Private variables
    private boolean mDontRefreshTripPlanner = false;
    private boolean mGoToCarpoolers, mGoToVanpools, mGoToTransit, mGoToBike, mGoToWalk, mGoToVolunteerProviders;
    private ConstraintLayout mMainConstraintLayout;

    private GoogleMap mMap;
    private SystemActivityDialog mSystemActivityDialog;
    private Marker mSelectedMarker, mSelectedSpecialLocationMarker;
    private EventDestination mSelectedEventDestination;
    private AlertDialog mPrivacyAlertDialog, mJoinSignInAlert;
    private BottomSheetDialog mSpecialEventOptionsSheet;
    private List<Marker> mCarpoolMatchMarkers, mBikeBuddyMatchMarkers, mTransitBuddyMatchMarkers, mWalkBuddyMatchMarkers;
    /**
     * The routes-buddies values start at 10. Buddy markers only limit the zoom when the value is
     * 11.
     */
    private int mSelectedCardItem, mTransitRoutesBuddies = 10, mBikeRoutesBuddies = 10, mWalkRoutesBuddies = 10;
    private SpecialLocationsViewer mSpecialLocationsViewer;
    private ProgressBar mCompareProgressBar;
    // endregion


    @Override
    public String getTAG() { return "QM_RidesFragment"; }


    private void updateMap() {
        if (mMap != null) {
            // Only ever enables the my-location layer. Turning location services off does not
            // disable it here.
            if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
                mMap.setMyLocationEnabled(true);
            }

            // Map type and traffic are reapplied only when the options are flagged as changed. The
            // flag is reset afterwards, so later calls skip this until the options change again.
            if (Matches.get().getMapOptions().isOptionsChanged()) {
                mMap.setMapType(Matches.get().getMapOptions().getMapType());
                mMap.setTrafficEnabled(Matches.get().getMapOptions().isTraffic());

                updateSpecialLocations();

                // reset
                Matches.get().getMapOptions().setOptionsChanged(false);
            }
        }
    }

    private void checkToLimitMapZoom() {
        if (mMap != null) {
            // only show the zoom alert if a match marker is in view

            LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            boolean containsMatch = false;

            // Card items 1, 3, 4 and 5 each check their own marker list. Any other value leaves
            // containsMatch false, so the camera and alert are left alone.
            if (mSelectedCardItem == 1) {
                if (mCarpoolMatchMarkers == null) return;

                for (Marker marker : mCarpoolMatchMarkers) {
                    if (latLngBounds.contains(marker.getPosition())) {
                        containsMatch = true;
                        break;
                    }
                }
            } else if (mSelectedCardItem == 3) {
                // Transit buddy markers count toward the zoom limit only while
                // mTransitRoutesBuddies is 11. With the default of 10 the check returns without
                // zooming or alerting.
                if (mTransitBuddyMatchMarkers == null || mTransitRoutesBuddies != 11) return;

                for (Marker marker : mTransitBuddyMatchMarkers) {
                    if (latLngBounds.contains(marker.getPosition())) {
                        containsMatch = true;
                        break;
                    }
                }
            } else if (mSelectedCardItem == 4) {
                if (mBikeBuddyMatchMarkers == null || mBikeRoutesBuddies != 11) return;

                for (Marker marker : mBikeBuddyMatchMarkers) {
                    if (latLngBounds.contains(marker.getPosition())) {
                        containsMatch = true;
                        break;
                    }
                }
            } else if (mSelectedCardItem == 5) {
                if (mWalkBuddyMatchMarkers == null || mWalkRoutesBuddies != 11) return;

                for (Marker marker : mWalkBuddyMatchMarkers) {
                    if (latLngBounds.contains(marker.getPosition())) {
                        containsMatch = true;
                        break;
                    }
                }
            }

            // A match marker in view caps the zoom at 14. The alert fires at exactly 14 too, not
            // only when zooming back out from above 14.
            if (containsMatch && mMap.getCameraPosition().zoom >= 14.0f) {
                if (mMap.getCameraPosition().zoom > 14.0f) {
                    // zoom only to a max of 14
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(14.0f);
                    mMap.animateCamera(zoom);
                }

                // The privacy alert is built once and the field is never cleared here, so it shows
                // at most once per fragment instance.
                if (mPrivacyAlertDialog == null) {
                    // show the alert
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.trip_planner_to_protect_your_privacy_title));
                    builder.setMessage(getString(R.string.trip_planner_to_protect_your_privacy_message));
                    builder.setPositiveButton(android.R.string.ok, null);

                    mPrivacyAlertDialog = builder.create();
                    mPrivacyAlertDialog.show();
                }
            }
        }
    }

    private void updateSpecialLocations() {
        if (mSpecialLocationsViewer != null) {
            // A selected special-location marker is passed through and replaced by the marker the
            // viewer returns, so the selection follows what is now displayed. Any other selection
            // is not kept.
            if (mSelectedMarker != null && mSelectedMarker.getTag() instanceof SpecialLocation) {
                mSelectedMarker = mSpecialLocationsViewer.show(Matches.get().getMapOptions(), mSelectedMarker);
            } else {
                // set nothing to be shown initially
                mSpecialLocationsViewer.show(Matches.get().getMapOptions(), null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSpecialLocationMessage(SpecialLocation.GotSpecialLocationMessage gotSpecialLocationMessage) {
        mSystemActivityDialog.hide();
        // Restores the special-location marker as the current selection before its info window is
        // shown again.
        mSelectedMarker = mSelectedSpecialLocationMarker;
        showInfoWindows();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSpecialLocationMessage(SpecialLocation.FailedToGetSpecialLocationMessage failedToGetSpecialLocationMessage) {
        // A failed fetch takes the same path as a successful one, hiding the activity dialog and
        // restoring the selection. The message argument is not read.
        onGotSpecialLocationMessage(null);
    }

    private void showSpecialLocationOptions(final SpecialLocation specialLocation) {
        // Nothing is shown for a missing location or one without coordinates.
        if (specialLocation != null && specialLocation.haveLatitudeAndLongitude() && specialLocation.getLatLng() != null) {
            boolean showOneButtonPlus = false;
            View sheetView = getLayoutInflater().inflate(R.layout.modal_special_locations_options, mMainConstraintLayout, false);
            LinearLayout oneButtonPlusLayout = sheetView.findViewById(R.id.oneButtonPlusLayout);
            LinearLayout oneButtonLayout = sheetView.findViewById(R.id.oneButtonLayout);
            LinearLayout oneButtonPlusWebsiteLayout = sheetView.findViewById(R.id.oneButtonPlusWebsiteLayout);
            TextView titleTextView = sheetView.findViewById(R.id.title_text_view);
            TextView subtitleTextView = sheetView.findViewById(R.id.subtitle_text_view);
            TextView oneButtonPlusTextView = sheetView.findViewById(R.id.oneButtonPlusTextView);
            TextView oneButtonTextView = sheetView.findViewById(R.id.oneButtonTextView);
            TextView oneButtonPlusWebsiteTextView = sheetView.findViewById(R.id.oneButtonPlusWebsiteTextView);
            ImageView oneButtonPlusImageView = sheetView.findViewById(R.id.oneButtonPlusImageView);
            ImageView oneButtonImageView = sheetView.findViewById(R.id.oneButtonImageView);
            ImageView oneButtonPlusWebsiteImageView = sheetView.findViewById(R.id.oneButtonPlusWebsiteImageView);

            int iconColor = ResourcesCompat.getColor(getResources(), R.color.primaryDarkBlue, null);

            // Trip types 1, 2 and 3 offer the location as the trip start. Type 3 pairs it with the
            // selected event destination instead of a regular destination.
            if (Matches.get().getCriteria().getTripType() == 1
                    || Matches.get().getCriteria().getTripType() == 2
                    || Matches.get().getCriteria().getTripType() == 3) {
                showOneButtonPlus = true;

                // use the special location as the trip start
                oneButtonPlusTextView.setText(getString(R.string.special_locations_carpool_drive));
                oneButtonPlusImageView.setImageResource(R.drawable.ic_carpooling_drive_dark_blue);
                oneButtonPlusImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                oneButtonPlusLayout.setVisibility(View.VISIBLE);

                oneButtonPlusLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoWindows(true);
                        mSpecialEventOptionsSheet.hide();

                        // The trip type is read again at click time, not captured when the sheet
                        // was built.
                        switch (Matches.get().getCriteria().getTripType()) {
                            case 1:
                                updateTripType(1, new Location(specialLocation), Matches.get().getCriteria().getDestination(), null);
                                break;
                            case 2:
                                updateTripType(2, new Location(specialLocation), Matches.get().getCriteria().getDestination(), null);
                                break;
                            case 3:
                                updateTripType(3, new Location(specialLocation), null, mSelectedEventDestination);
                                break;
                        }
                    }
                });
            } else {
                oneButtonPlusLayout.setVisibility(View.GONE);
            }

            // Only trip types 1 and 2 offer the location as the destination. Type 3 never gets
            // this button.
            if (Matches.get().getCriteria().getTripType() == 1
                    || Matches.get().getCriteria().getTripType() == 2) {
                // use the special location as the trip destination
                oneButtonTextView.setText(getString(R.string.special_locations_carpool_ride));
                oneButtonImageView.setImageResource(R.drawable.ic_carpooling_drive_dark_blue);
                oneButtonImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                oneButtonLayout.setVisibility(View.VISIBLE);

                oneButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoWindows(true);
                        mSpecialEventOptionsSheet.hide();

                        switch (Matches.get().getCriteria().getTripType()) {
                            case 1:
                                updateTripType(1, Matches.get().getCriteria().getOrigin(), new Location(specialLocation), null);
                                break;
                            case 2:
                                updateTripType(2, Matches.get().getCriteria().getOrigin(), new Location(specialLocation), null);
                                break;
                        }
                    }
                });

                showOneButtonPlus = true;
            } else {
                oneButtonLayout.setVisibility(View.GONE);
            }

            String website = "";
            // A null website and an empty website are both treated as having none.
            if (specialLocation.getWebsite() != null && !specialLocation.getWebsite().isEmpty()) {
                website = specialLocation.getWebsite();
            }

            boolean showWebsite = false;
            if (!website.isEmpty()) {
                showWebsite = true;

                // The website button appears only alongside at least one trip button. With no trip
                // buttons the website opens directly instead, further down.
                if (showOneButtonPlus) {
                    oneButtonPlusWebsiteTextView.setText(getString(R.string.special_locations_website));
                    oneButtonPlusWebsiteImageView.setImageResource(R.drawable.ic_website_black);
                    oneButtonPlusWebsiteImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    oneButtonPlusWebsiteLayout.setVisibility(View.VISIBLE);

                    oneButtonPlusWebsiteLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSpecialEventOptionsSheet.hide();
                            showSpecialLocationWebsite(specialLocation);
                        }
                    });
                } else {
                    oneButtonPlusWebsiteLayout.setVisibility(View.GONE);
                }
            } else {
                oneButtonPlusWebsiteLayout.setVisibility(View.GONE);
            }

            // With neither trip buttons nor a website, nothing is shown at all.
            if (showOneButtonPlus) {
                titleTextView.setText(specialLocation.getTitle());
                subtitleTextView.setText(specialLocation.getSubtitle());

                // The sheet is only built when attached to an activity. Each call replaces
                // mSpecialEventOptionsSheet with a new dialog.
                if (getActivity() != null) {
                    mSpecialEventOptionsSheet = new BottomSheetDialog(getActivity());

                    mSpecialEventOptionsSheet.setContentView(sheetView);

                    FrameLayout frameLayout = (FrameLayout) mSpecialEventOptionsSheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                    if (frameLayout != null) {
                        BottomSheetBehavior<?> bottomSheetBehavior = BottomSheetBehavior.from(frameLayout);

                        // Forces the sheet fully expanded so every visible button is on screen
                        // without dragging.
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }

                    mSpecialEventOptionsSheet.show();
                }
            } else if (showWebsite) {
                // no trip options, go straight to the website
                showSpecialLocationWebsite(specialLocation);
            }
        }
    }

    private void showSpecialLocationWebsite(SpecialLocation specialLocation) {
        if (specialLocation != null && specialLocation.getWebsite() != null && !specialLocation.getWebsite().isEmpty()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The stored website string is passed through FormCheck.checkUrlStringForHTTP before
            // it is parsed into the intent data.
            i.setData(Uri.parse(FormCheck.checkUrlStringForHTTP(specialLocation.getWebsite())));
            startActivity(i);
        }
    }

    private void updateCompareButton() {
        if (searchingComplete()) {
            // INVISIBLE rather than GONE keeps the progress bar's space in the layout, so the
            // compare button does not shift.
            mCompareProgressBar.setVisibility(View.INVISIBLE);
        } else {
            mCompareProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void compareModes() {
        // Does nothing while a search is still running. The progress bar shows that state.
        if (searchingComplete()) {
        // Comparing needs the user's driving route. Without it the user gets an error alert
        // instead.
        if (Matches.get().getUsersDrivingRoute() != null) {
            hideInfoWindows(true);

            CompareModesFragment compareModesFragment = CompareModesFragment.newInstance();

            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();

            if (bottomNavActivity != null) {
                bottomNavActivity.changeFragment(compareModesFragment);

                // set flag to skip auto-refresh
                mDontRefreshTripPlanner = true;
            }
        } else {
            showOKAlert(getString(R.string.compare_error_title), getString(R.string.compare_error_message));
        }
        }
    }

    private void createJoinSignInAlert() {
        // The dialog is built once and reused on later calls.
        if (mJoinSignInAlert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.trip_planner_join_or_sign_in_title));

            builder.setNeutralButton(android.R.string.cancel, null);

            builder.setNegativeButton(getString(R.string.join_or_sign_in_sign_in), (dialog, whichButton) -> {
                // Both buttons record that join or sign-in started from the trip planner before
                // navigating.
                User.get(getActivity()).setJoinOrSignInFromTripPlanner(true);

                showSignIn();
            });

            builder.setPositiveButton(getString(R.string.join_or_sign_in_join), (dialog, whichButton) -> {
                User.get(getActivity()).setJoinOrSignInFromTripPlanner(true);

                showJoin();
            });

            mJoinSignInAlert = builder.create();
        }
    }

    public String distanceTextFromMiles(double distanceInMi) {
        String distance = "";

        // Negative distances return an empty string.
        if (distanceInMi >= 0) {
            // Distances from 0.1 mi get one digit under 10 mi and none from 10 mi up. For example,
            // 3.46 mi uses 1 digit and 12.4 mi uses 0.
            if (distanceInMi >= 0.1) {
                // distance is > 0.1 miles
                int numberOfSignificantDigits = 0;

                if (distanceInMi < 10) {
                    numberOfSignificantDigits = 1;
                }

                distance = getString(R.string.distance_mi, Format.get().numberWithSignificantDigits(distanceInMi, numberOfSignificantDigits));
            } else {
                // distance is < 0.1 miles, display feet
                double distanceInFt = distanceInMi * 5280;

                int numberOfSignificantDigits = 0;

                if (distanceInFt < 1) {
                    numberOfSignificantDigits = 1;
                }

                distance = getString(R.string.distance_ft, Format.get().numberWithSignificantDigits(distanceInFt, numberOfSignificantDigits));
            }
        }

        return distance;
    }

    private String distanceTextFromMeters(double distanceInM) {
        // Meters to miles. For example, 1000 m × 0.000621371 gives about 0.621 mi, which is then
        // formatted by distanceTextFromMiles.
        double distanceInMi = distanceInM * 0.000621371;

        return distanceTextFromMiles (distanceInMi);
    }

    private String durationText(double durationInSec) {
        String duration = "";

        // Zero or negative durations return an empty string rather than "0 mins".
        if (durationInSec > 0) {
            // Rounds to whole minutes with a floor of one minute, so any positive duration shows
            // at least "1 min". For example, 29 s gives 1 min and 90 s gives 2 min.
            double durationInMin = Math.round(Math.max(durationInSec / 60, 1));

            double durationInHour = 0;
            // Converts to hours plus leftover minutes. For example, 125 min becomes 2 hrs 5 mins,
            // and an exact 120 min becomes 2 hrs with the minute part dropped.
            if (durationInMin >= 60) {
                durationInHour = Math.floor(durationInMin / 60);
                durationInMin = Math.floor(durationInMin - (60 * durationInHour));
            }

            double durationInDay = 0;
            // Days are split off only above 24 hours, so exactly 24 hours stays "24 hrs". 25 hours
            // becomes 1 day 1 hr, and 48 hours becomes 2 days with the hour part dropped.
            if (durationInHour > 24) {
                durationInDay = Math.floor(durationInHour / 24);
                durationInHour = Math.floor(durationInHour - (24 * durationInDay));
            }

            if (durationInDay > 0) {
                duration = Format.get().numberWithSignificantDigits(durationInDay, 0) + " ";

                if (durationInDay == 1) {
                    duration += getString(R.string.duration_day);
                } else {
                    duration += getString(R.string.duration_days);
                }
            }

            if (durationInHour > 0) {
                if (!duration.isEmpty()) {
                    duration += " ";
                }

                duration += Format.get().numberWithSignificantDigits(durationInHour, 0) + " ";

                if (durationInHour == 1) {
                    duration += getString(R.string.duration_hour_abbr);
                } else {
                    duration += getString(R.string.duration_hours_abbr);
                }
            }

            if (durationInMin > 0) {
                if (!duration.isEmpty()) {
                    duration += " ";
                }

                duration += Format.get().numberWithSignificantDigits(durationInMin, 0) + " ";

                if (durationInMin == 1) {
                    duration += getString(R.string.duration_min_abbr);
                } else {
                    duration += getString(R.string.duration_mins_abbr);
                }
            }
        }

        return duration;
    }


    public void setGoToCarpoolers (boolean goToCarpoolers) {
        mGoToCarpoolers = goToCarpoolers;
    }

    public void setGoToVanpools (boolean goToVanpools) {
        mGoToVanpools = goToVanpools;
    }

    public void setGoToTransit (boolean goToTransit) {
        mGoToTransit = goToTransit;
    }

    public void setGoToBike (boolean goToBike) {
        mGoToBike = goToBike;
    }

    public void setGoToWalk (boolean goToWalk) {
        mGoToWalk = goToWalk;
    }

    public void setGoToVolunteerProviders (boolean goToVolunteerProviders) {
        mGoToVolunteerProviders = goToVolunteerProviders;
    }


    private class VolunteerProviderWebsiteURLSpan extends BaseURLSpan {
        public VolunteerProviderWebsiteURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);

            // Logging only happens when an informational provider exists, and it always uses the
            // first one in the list. Both a view and a website view are logged per click.
            if (!Matches.get().getVolunteerProvidersInformational().isEmpty()) {
                VolunteerProvider volunteerProvider = Matches.get().getVolunteerProvidersInformational().get(0);

                Matches.get().logVolunteerProviderViewed(getActivity(), volunteerProvider);
                Matches.get().logVolunteerProviderWebsiteViewed(getActivity(), volunteerProvider);
            }
        }
    }
}
