package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.EventDestination;
import com.peldaria.qummute.model.EventsDestinations;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.SpecialLocations;
import com.peldaria.qummute.model.TransitProviders;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Map-based trip planner screen. It forwards each lifecycle call to the MapView and rebuilds its
 * state from the shared Matches criteria and map options whenever their changed flags are set.
 */
public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {

    private int mSelectedCardItem;

    /**
     * Set when the trip type picker is opened. The next onResume reads it once and skips the
     * refresh, so the screen is not rebuilt while the user returns from the picker.
     */
    private boolean mDontRefreshTripPlanner = false;

    private ConstraintLayout mAddressEntryLayout;

    private TextView mTripTypeTextView;

    private ImageButton mRefineSearchButton;
    private ImageButton mSwitchODImageButton;
    private ImageButton mTripPostButton;

    private SystemActivityDialog mSystemActivityDialog;
    private AlertDialog mPrivacyAlertDialog;

    private ConstraintLayout mVanpoolLayout;
    private Space mVanpoolSpace;
    private ConstraintLayout mVolunteerProviderLayout;
    private Space mVolunteerProviderSpace;

    private GoogleMap mMap;
    private MapView mMapView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // All of the work below runs only when updateTripPlannerFragment returns true.
        if (updateTripPlannerFragment()) {
            hideActionBar();

            updateOptionsMenu();

            if (mMapView != null) {
                mMapView.onResume();
            }

            // The checks run in a fixed order: password expired, then profile expired, then email
            // verification. Only one non-cancelable dialog is shown per resume, and it leads to
            // the Me screen. When any of them is shown, the refresh branch below is skipped.
            if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isPasswordExpired()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setCancelable(false);
                builder.setTitle(getString(R.string.qummute_password_expiring_header));
                builder.setMessage(getString(R.string.qummute_password_expiring_text));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPassword();
                    }
                });
                builder.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isProfileExpired()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setCancelable(false);
                builder.setTitle(getString(R.string.qummute_profile_period_ending_header));
                builder.setMessage(getString(R.string.qummute_profile_period_ending_text));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProfile();
                    }
                });
                builder.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isVerifyEmail()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setCancelable(false);
                builder.setTitle(getString(R.string.qummute_notice_header));
                builder.setMessage(getString(R.string.qummute_new_email_text));
                builder.setPositiveButton(R.string.qummute_bottom_profile_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProfile();
                    }
                });
                builder.show();
            } else {
                if (mDontRefreshTripPlanner) {
                    // The flag is reset here so that only one resume is skipped.
                    mDontRefreshTripPlanner = false;
                } else {
                    // A reset clears every route, card and address control. It sets both changed
                    // flags so that checkForCriteriaChanges reloads the map overlays and the trip
                    // type.
                    if (Matches.get().isResetTripPlanner()) {
                        Matches.get().setResetTripPlanner(false);

                        if (mMap != null) {
                            mMap.setPadding(0, 0, 0, 0);
                        }

                        updateButtonTitle(mTripTypeTextView, getString(R.string.qummute_title_select_trip_type_caption), false);

                        mRefineSearchButton.setVisibility(View.GONE);
                        mTripPostButton.setVisibility(View.GONE);

                        mAddressEntryLayout.setVisibility(View.GONE);

                        updateAddressButtons();

                        hideUsersLocations();
                        hideUsersRoute();
                        hideMatchRoute();

                        hideCard();

                        hideEventsDestinations();

                        mSelectedCardItem = 0;

                        Matches.get().getMapOptions().setOptionsChanged(true);
                        Matches.get().getCriteria().setCriteriaChanged(true);
                    }

                    if (getActivity() != null) {
                        // The callback is empty, so a failed provider fetch is ignored and does
                        // not block the rest of the refresh.
                        TransitProviders.get().fetchProviders(getActivity(), new TransitProviders.FetchTransitProvidersCallbackInterface() {
                            @Override
                            public void doneFetchingProviders(Exception exception) {

                            }
                        });
                    }

                    // Logged-in users get fresh user info first. That path continues in
                    // onGotUserInfoMessage, which calls checkForCriteriaChanges.
                    if (getActivity() != null && User.get(getActivity()).isLoggedIn()) {
                        fetchUserInfo();
                    } else {
                        checkForCriteriaChanges();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.mMapView != null) {
            this.mMapView.onPause();
        }

        // The dialog is dismissed on pause so it is not left attached to a paused screen.
        this.mSystemActivityDialog.hide();
        this.mSystemActivityDialog.dismiss();

        this.mPrivacyAlertDialog = null;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.mMapView != null) {
            this.mMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (this.mMapView != null) {
            this.mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.mMapView != null) {
            this.mMapView.onDestroy();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        // After this the @Subscribe handlers stop receiving user info messages.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Info windows are closed on rotation and other configuration changes.
        hideInfoWindows(true);
    }

    private void fetchUserInfo() {
        // Hidden by doneLoading once nothing is pending, or by onFailedToGetUserInfoMessage.
        mSystemActivityDialog.showLoading(true);

        User.get(getActivity()).fetchInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserInfoMessage(User.GotUserInfoMessage message) {
        // Org details are fetched only for a positive org id. Otherwise criteria changes are
        // applied right away.
        if (User.get(getActivity()).getOrganization().getOrganizationId() > 0) {
            User.get(getActivity()).getOrganization().fetchDetails(getActivity(), new Organization.OrgDetailsCallbackInterface() {
                @Override
                public void doneFetchingDetails(Exception exception) {
                    if (getActivity() != null) {
                        // The details callback may arrive on another thread, so UI work is posted
                        // to the main thread. It is skipped when the fragment is no longer
                        // attached.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Closed org criteria are applied even when the details fetch
                                // failed.
                                updateMatchesCriteriaForClosedOrg();

                                if (exception == null) {
                                    checkForCriteriaChanges();
                                } else {
                                    // The handler does not read its message argument, so null is
                                    // passed.
                                    onFailedToGetUserInfoMessage(null);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            checkForCriteriaChanges();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserInfoMessage(User.FailedToGetUserInfoMessage message) {
        mSystemActivityDialog.hide();

        showOKAlert(getString(R.string.qummute_oops_hdr), getString(R.string.qummute_failed_to_get_user_info_text));
    }

    /**
     * Org settings are only ever turned on here and never cleared. An affiliation id is copied
     * only when it is positive.
     */
    public void updateMatchesCriteriaForClosedOrg() {
        if (User.get(getActivity()).getOrganization().closedOrg()) {
            Matches.get().getCriteria().setOrg(true);

            if (User.get(getActivity()).getOrganization().closedOrgAffiliation()) {
                if (User.get(getActivity()).getOrganization().getSelectedAffiliation().getAffiliationId() > 0) {
                    Matches.get().getCriteria().setOrgAffiliationId(User.get(getActivity()).getOrganization().getSelectedAffiliation().getAffiliationId());
                }
            }
        }
    }

    /**
     * Nothing runs until the map is available.
     */
    private void checkForCriteriaChanges() {
        if (mMap != null) {
            // Special locations are fetched only after the types fetch returns, even when it
            // failed, because its exception is not checked. The options flag is cleared only after
            // updateMap, so an earlier doneLoading cannot hide the dialog.
            if (Matches.get().getMapOptions().isOptionsChanged() && getActivity() != null) {
                SpecialLocations.get().fetchTypes(getActivity(), new SpecialLocations.FetchSpecialLocationTypesCallbackInterface() {
                    @Override
                    public void doneFetchingSpecialLocationTypes(Exception exception) {
                        SpecialLocations.get().fetchSpecialLocations(getActivity(), new SpecialLocations.FetchSpecialLocationsCallbackInterface() {
                            @Override
                            public void doneFetchingSpecialLocations(Exception exception) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateMap();

                                            Matches.get().getMapOptions().setOptionsChanged(false);

                                            doneLoading();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }

            // This branch runs alongside the map options fetch above. Each path ends in
            // doneLoading, and the loading dialog hides only after both changed flags are false,
            // so whichever path finishes last hides it.
            if (Matches.get().getCriteria().isCriteriaChanged()) {
                // Trip type 3 is events and destinations
                if (Matches.get().getCriteria().getTripType() == 3 && Matches.get().getCriteria().getEventDestinationId() > 0 && getActivity() != null) {
                    EventsDestinations.get().fetchEventsDestinations(getActivity(), new EventsDestinations.FetchEventsDestinationsCallbackInterface() {
                        @Override
                        public void doneFetchingEventsDestination(boolean downloaded, Exception exception) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (downloaded) {
                                            downloadedEventsAndDestinations();
                                        }

                                        // The destination is replaced only when the event has
                                        // coordinates; otherwise the existing one stays.
                                        // updateTripTypeWithCriteriaChanges still runs when the
                                        // event is not found and receives null.
                                        EventDestination eventDestination = EventsDestinations.get().eventDestination(Matches.get().getCriteria().getEventDestinationId());

                                        if (eventDestination != null) {
                                            Location destination = eventDestination.getLocation();

                                            if (destination.haveLatitudeAndLongitude()) {
                                                Matches.get().getCriteria().setDestination(destination);
                                            }
                                        }

                                        updateTripTypeWithCriteriaChanges(eventDestination);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    updateTripTypeWithCriteriaChanges(null);
                }
            } else {
                // This still waits for any pending map options change before hiding the dialog.
                doneLoading();
            }
        }
    }

    private void updateTripTypeWithCriteriaChanges(EventDestination eventDestination) {
        // The flag is cleared before updateTripType so the doneLoading call below can hide the
        // dialog.
        Matches.get().getCriteria().setCriteriaChanged(false);

        // Java evaluates these arguments before updateTripType runs. The current origin and
        // destination are therefore passed in before that method sets them to null.
        updateTripType(Matches.get().getCriteria().getTripType(), Matches.get().getCriteria().getOrigin(), Matches.get().getCriteria().getDestination(), eventDestination);

        doneLoading();
    }

    private void doneLoading() {
        if (!Matches.get().getMapOptions().isOptionsChanged() && !Matches.get().getCriteria().isCriteriaChanged()) {
            mSystemActivityDialog.hide();
        }
    }

    /**
     * The show* methods differ only in which boolean argument is true. Here it is the 9th; it is
     * the 11th for profile, 19th for org, 7th for join, 32nd for sign-in, 35th for transit passes
     * and the 42nd (last) for wallet. Moving the true to another position opens a different
     * section.
     */
    public void showPassword() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                true, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false);
        // getActivity is null when the fragment is detached. In that case the navigation is
        // dropped.
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showProfile() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                false, false, true,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showProfileOrg() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, true, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showWallet() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                true);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showJoin() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, true, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showSignIn() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, true,
                false, false, false,
                false, false, false,
                false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    public void showTransitPasses() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, false,
                false, false, true,
                false, false, false,
                false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    private void selectTripType() {
        hideInfoWindows(true);

        TripTypeFragment fragment = TripTypeFragment.newInstance();
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.changeFragment(fragment);

            // The flag is set only when the picker was actually shown, so a failed navigation does
            // not swallow the next refresh.
            mDontRefreshTripPlanner = true;
        }
    }

    public void updateTripType(int tripType, Location currentOrigin, Location currentDestination, EventDestination currentEventDestination) {
        // Origin, destination and updated date are cleared first. The trip type methods below then
        // set them again from the passed-in locations or from the user's profile.
        Matches.get().getCriteria().setOrigin(null);
        Matches.get().getCriteria().setDestination(null);

        Matches.get().setUpdatedDate(null);

        mRefineSearchButton.setVisibility(View.GONE);

        hideUsersLocations();
        hideMatchRoute();

        hideCard();

        // 1: commute, 2: one time, 3: events and destinations, 4: school pool
        switch (tripType) {
            case 1:
                showTripTypeCommute(currentOrigin, currentDestination);
                break;

            case 2:
                showTripTypeOneTime(currentOrigin, currentDestination);
                break;

            case 3:
                showTripTypeEventsAndDestinations(currentOrigin, currentEventDestination);
                break;

            case 4:
                showTripTypeSchoolPool();
                break;

            default:
                showTripTypeNone();
        }
    }

    private void showTripTypeNone() {
        // Any trip type other than 1–4 is stored as 0, which shows the default map.
        Matches.get().getCriteria().setTripType(0);

        updateCardPosition(0);

        showDefaultMap();
    }

    private void showTripTypeCommute(Location currentOrigin, Location currentDestination) {
        Matches.get().getCriteria().setTripType(1);

        updateButtonTitle(mTripTypeTextView, getString(R.string.qummute_trip_type_commute), true);

        hideEventsDestinations();

        mTripPostButton.setVisibility(View.GONE);

        // Commute trips always include vanpools and never show volunteer providers.
        Matches.get().getCriteria().setVanpools(true);
        mVanpoolLayout.setVisibility(View.VISIBLE);
        mVanpoolSpace.setVisibility(View.VISIBLE);

        mVolunteerProviderLayout.setVisibility(View.GONE);
        mVolunteerProviderSpace.setVisibility(View.GONE);

        mAddressEntryLayout.setVisibility(View.VISIBLE);
        mSwitchODImageButton.setVisibility(View.VISIBLE);

        // A passed-in origin with coordinates wins. Next comes the home location of a logged-in
        // user, otherwise the origin stays null. The destination follows the same rule using the
        // organization's selected location.
        if (currentOrigin != null && currentOrigin.haveLatitudeAndLongitude()) {
            Matches.get().getCriteria().setOrigin(currentOrigin);

            showUsersOrigin();
        } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).validHomeLocation()) {
            Matches.get().getCriteria().setOrigin(User.get(getActivity()).getHome());

            showUsersOrigin();
        }

        if (currentDestination != null && currentDestination.haveLatitudeAndLongitude()) {
            Matches.get().getCriteria().setDestination(currentDestination);

            showUsersDestination();
        } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).validOrgLocation()) {
            Matches.get().getCriteria().setDestination(User.get(getActivity()).getOrganization().getSelectedLocation());

            showUsersDestination();
        }

        updateAddressButtons();

        // A search starts only when both ends are known.
        if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getDestination() != null) {
            hideUsersRoute();
            showUsersLocations();

            conductSearch();
        } else {
            // Logged-out users get no prompt. The screen just waits for addresses to be entered.
            if (User.get(getActivity()).isLoggedIn()) {
                mSystemActivityDialog.hide();

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setNegativeButton(android.R.string.cancel, null);

                // A missing home is reported first. Otherwise the origin was set, so the missing
                // end is the work location.
                if (!User.get(getActivity()).validHomeLocation()) {
                    builder.setTitle(getString(R.string.qummute_missing_home_header));
                    builder.setMessage(getString(R.string.qummute_missing_home_text));
                    builder.setPositiveButton(getString(R.string.qummute_bottom_profile_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showProfile();
                        }
                    });
                } else {
                    builder.setTitle(getString(R.string.qummute_missing_work_header));
                    builder.setMessage(getString(R.string.qummute_missing_work_text));
                    builder.setPositiveButton(getString(R.string.qummute_bottom_profile_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showProfileOrg();
                        }
                    });
                }

                // The prompt is shown 300 ms later on the current thread's looper, after the
                // loading dialog has been hidden.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                }, 300);
            }
        }
    }


}
