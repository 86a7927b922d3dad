package com.peldaria.qummute.controller;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.EventDestination;
import com.peldaria.qummute.model.EventsDestinations;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.OnMapReadyCallback;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Trip planner screen. The criteria's trip type is kept as a number: 2 is one-time, 3 is events
 * and destinations, 4 is school pool, and vanpool results are opened only when it is 1. Search
 * results arrive partly through callbacks and partly through event bus messages.
 */
public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Set to true whenever this fragment hands over to a picker screen.
     */
    private boolean mDontRefreshTripPlanner = false;

    private EventDestination mSelectedEventDestination;

    /**
     * Set only by the matches result handler.
     */
    private boolean mGotUsersMatches;      // got user's carpoolers and pools
    private boolean mGotUsersDrivingRoute; // got user's driving route
    private boolean mGettingUsersTransitRoutes;
    private boolean mGotUsersTransitRoutes; // got user's transit route
    private boolean mGotUsersBikeRoute;    // got user's bike route
    private boolean mGotUsersWalkRoute;    // got user's walk route

    private TextView mTripTypeTextView;
    private ConstraintLayout mAddressEntryLayout;

    private int mSelectedCardItem;
    private int mCarpoolerFilter = 20;
    private int mTransitRoutesBuddies = 10;
    private int mBikeRoutesBuddies = 10;
    private int mWalkRoutesBuddies = 10;
    private boolean mChangeOrigin;
    private boolean mChangeDestination;

    private TextView mOriginTextView;
    private TextView mDestinationTextView;

    private TextView mCarpoolTextView;

    private TextView mVanpoolTextView;
    private ProgressBar mVanpoolProgressBar;

    private TextView mTransitTextView;

    private TextView mCompareTextView;
    private ProgressBar mCompareProgressBar;

    private TextView mBikeTextView;

    private TextView mWalkTextView;

    private ConstraintLayout mVolunteerProviderLayout;
    private Space mVolunteerProviderSpace;
    private TextView mVolunteerProviderTextView;
    private ProgressBar mVolunteerProviderProgressBar;

    private ProgressBar mCarpoolProgressBar;
    private ConstraintLayout mVanpoolLayout;
    private Space mVanpoolSpace;

    private ProgressBar mTransitProgressBar;
    private ProgressBar mBikeProgressBar;

    private ProgressBar mWalkProgressBar;

    private ImageButton mTripPostButton;

    private ImageButton mSwitchODImageButton;

    private ImageButton mRefineSearchButton;

    /**
     * Pending jumps to a result card, each consumed by the callback that delivers that result.
     */
    private boolean mGoToCarpoolers;
    private boolean mGoToVanpools;
    private boolean mGoToVolunteerProviders;
    private boolean mGoToTransit;
    private boolean mGoToBike;
    private boolean mGoToWalk;
    private void showTripTypeEventsAndDestinations(Location newOrigin, EventDestination newDestination) {
        // The type and title are set before the download, so they stay at events and destinations
        // even when the download fails.
        Matches.get().getCriteria().setTripType(3);

        updateButtonTitle(mTripTypeTextView, getString(R.string.events_and_destinations), true);

        mSystemActivityDialog.showLoading(true);
        if (getActivity() != null) {
            EventsDestinations.get().fetchEventsDestinations(getActivity(), new EventsDestinations.FetchEventsDestinationsCallbackInterface() {
                public void doneFetchingEventsDestination(boolean downloaded, Exception e) {
                    // The fragment may have been detached while the fetch ran. UI work is posted
                    // to the main thread because the callback thread is not guaranteed.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mSystemActivityDialog.hide();
                                if (e == null) {
                                    if (downloaded) {
                                        downloadedEventsAndDestinations();
                                    }
                                    Matches.get().getCriteria().setVanpools(false);
                                    mVanpoolLayout.setVisibility(View.GONE);
                                    mVanpoolSpace.setVisibility(View.GONE);
                                    mVolunteerProviderLayout.setVisibility(View.GONE);
                                    mVolunteerProviderSpace.setVisibility(View.GONE);
                                    mAddressEntryLayout.setVisibility(View.VISIBLE);
                                    mSwitchODImageButton.setVisibility(View.GONE);
                                    // The previous event is forgotten first, so the destination
                                    // button shows an event name only if a new one is selected
                                    // below.
                                    mSelectedEventDestination = null;
                                    // The origin comes from newOrigin when it has coordinates,
                                    // otherwise from a logged-in user's valid home. If neither
                                    // applies, any existing origin is kept.
                                    if (newOrigin != null && newOrigin.haveLatitudeAndLongitude()) {
                                        Matches.get().getCriteria().setOrigin(newOrigin);
                                        showUsersOrigin();
                                    } else if (User.get(getActivity()).isLoggedIn()) {
                                        if (User.get(getActivity()).validHomeLocation()) {
                                            Matches.get().getCriteria().setOrigin(User.get(getActivity()).getHome());
                                            showUsersOrigin();
                                        }
                                    }
                                    if (newDestination != null && newDestination.getLocation() != null && newDestination.getLocation().haveLatitudeAndLongitude()) {
                                        // Must run before updateAddressButtons so the destination
                                        // button can show the event's name.
                                        selectEventDestination(newDestination);
                                        Matches.get().getCriteria().setDestination(newDestination.getLocation());
                                        showUsersDestination();
                                    }
                                    updateAddressButtons();
                                    if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getDestination() != null) {
                                        hideUsersRoute();
                                        showUsersLocations();
                                        conductSearch();
                                    }
                                    // The event list and trip posts are shown whether or not a
                                    // search started.
                                    showEventsDestinations();
                                    fetchTripPosts();
                                } else {
                                    showOKAlert(getString(R.string.error), getString(R.string.could_not_download_events_and_destinations));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * One-time trips hide vanpools but show volunteer providers and the origin/destination switch.
     */
    private void showTripTypeOneTime(Location newOrigin, Location newDestination) {
        Matches.get().getCriteria().setTripType(2);

        updateButtonTitle(mTripTypeTextView, getString(R.string.one_time), true);

        hideEventsDestinations();

        Matches.get().getCriteria().setVanpools(false);
        mVanpoolLayout.setVisibility(View.GONE);
        mVanpoolSpace.setVisibility(View.GONE);
        mVolunteerProviderLayout.setVisibility(View.VISIBLE);
        mVolunteerProviderSpace.setVisibility(View.VISIBLE);
        mAddressEntryLayout.setVisibility(View.VISIBLE);
        mSwitchODImageButton.setVisibility(View.VISIBLE);

        if (newOrigin != null && newOrigin.haveLatitudeAndLongitude()) {
            Matches.get().getCriteria().setOrigin(newOrigin);
            showUsersOrigin();
        } else if (User.get(getActivity()).isLoggedIn()) {
            if (User.get(getActivity()).validHomeLocation()) {
                Matches.get().getCriteria().setOrigin(User.get(getActivity()).getHome());
                showUsersOrigin();
            }
        }

        if (newDestination != null && newDestination.haveLatitudeAndLongitude()) {
            Matches.get().getCriteria().setDestination(newDestination);
            showUsersDestination();
        }
        updateAddressButtons();

        if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getDestination() != null) {
            hideUsersRoute();
            showUsersLocations();
            conductSearch();
        } else {
            mSystemActivityDialog.hide();
        }

        fetchTripPosts();
    }

    /**
     * No search is run and the address buttons are not refreshed here. Only the layout changes.
     */
    private void showTripTypeSchoolPool() {
        Matches.get().getCriteria().setTripType(4);

        updateButtonTitle(mTripTypeTextView, getString(R.string.school_pool), true);

        hideEventsDestinations();
        mTripPostButton.setVisibility(View.GONE);

        Matches.get().getCriteria().setVanpools(false);
        mVanpoolLayout.setVisibility(View.GONE);
        mVanpoolSpace.setVisibility(View.GONE);
        mVolunteerProviderLayout.setVisibility(View.GONE);
        mVolunteerProviderSpace.setVisibility(View.GONE);

        mAddressEntryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Exactly one of the two flags is set, so updateLocation knows which end the picked location
     * replaces.
     */
    private void showOriginEntry() {
        mChangeOrigin = true;
        mChangeDestination = false;
        showLocationEntry();
    }

    private void showDestinationEntry() {
        mChangeOrigin = false;
        mChangeDestination = true;
        if (Matches.get().getCriteria().getTripType() == 3) { // Events and Destinations
            // The flags are already set when this returns early, so a later updateLocation still
            // targets the destination.
            if (EventsDestinations.get().getEvents().isEmpty() && EventsDestinations.get().getDestinations().isEmpty()) {
                showOKAlert(getString(R.string.no_destinations), getString(R.string.there_are_currently_no_events_and_destinations_to_select));
                return;
            }
            hideInfoWindows(true);
            EventsDestinationsFragment eventsDestinationsFragment = EventsDestinationsFragment.newInstance();
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            if (bottomNavActivity != null) {
                bottomNavActivity.changeFragment(eventsDestinationsFragment);
                // Set only when the fragment switch actually happened.
                mDontRefreshTripPlanner = true;
            }
        } else {
            showLocationEntry();
        }
    }

    private void showLocationEntry() {
        hideInfoWindows(true);
        SelectLocationFragment selectLocationFragment = SelectLocationFragment.newInstance(User.get(getActivity()).isLoggedIn(), true, false, false, null, null);

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(selectLocationFragment);
            mDontRefreshTripPlanner = true;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void updateLocation(Location newLocation) {
        if (mChangeOrigin) {
            mChangeOrigin = false;
            // A null origin is ignored, unlike a null destination.
            if (newLocation != null && !newLocation.isEqualToLocation(Matches.get().getCriteria().getOrigin())) {
                Matches.get().getCriteria().setOrigin(newLocation);
                updateOriginButton();
                showUsersOrigin();
                hideUsersRoute();
                hideMatchRoute();
                conductSearch();
            }
        } else if (mChangeDestination) {
            mChangeDestination = false;
            if (newLocation != null) {
                if (!newLocation.isEqualToLocation(Matches.get().getCriteria().getDestination())) {
                    Matches.get().getCriteria().setDestination(newLocation);
                    updateDestinationButton();
                    showUsersDestination();
                    hideUsersRoute();
                    hideMatchRoute();
                    conductSearch();
                }
            } else { // Clear out destination by setting destination to null
                Matches.get().getCriteria().setDestination(null);
                updateDestinationButton();
                hideUsersDestination();
                hideMatchRoute();
            }
        }
    }

    @SuppressWarnings({"ConstantConditions", "StringConcatenationInLoop"})
    private void updateOriginButton() {
        updateAddressButton(mOriginTextView, Matches.get().getCriteria().getOrigin(), null, getString(R.string.select_a_location));
    }

    @SuppressWarnings({"ConstantConditions", "StringConcatenationInLoop"})
    private void updateDestinationButton() {
        String selectedEventDestinationName = null;
        String nothingSelectedTitle = getString(R.string.select_a_destination);
        // In events and destinations mode, the placeholder asks for an event and the selected
        // event's name replaces the address.
        if (Matches.get().getCriteria().getTripType() == 3) { // Events and Destinations
            nothingSelectedTitle = getString(R.string.select_an_event);
            if (mSelectedEventDestination != null) {
                selectedEventDestinationName = mSelectedEventDestination.getName();
            }
        }

        updateAddressButton(mDestinationTextView, Matches.get().getCriteria().getDestination(), selectedEventDestinationName, nothingSelectedTitle);
    }

    @SuppressWarnings("ConstantConditions")
    private void updateAddressButton(TextView textView, Location selectedLocation, String selectedEventDestinationName, String nothingSelectedTitle) {
        String title = nothingSelectedTitle;
        boolean locationSelected = false;
        // With trip type 0, or a location without coordinates, the placeholder is shown and the
        // button is drawn inactive.
        if (selectedLocation != null && Matches.get().getCriteria().getTripType() != 0 && selectedLocation.haveLatitudeAndLongitude()) {
            // Location was selected and trip type is not 0
            locationSelected = true;

            // The event name wins unless it is null or empty.
            if (selectedEventDestinationName == null || selectedEventDestinationName.isEmpty()) {
                title = selectedLocation.displayName();
            } else {
                title = selectedEventDestinationName;
            }
        }

        updateButtonTitle(textView, title, locationSelected);

        textView.invalidate();
        textView.requestLayout();
    }

    @SuppressWarnings("ConstantConditions")
    private void updateAddressButtons() {
        updateOriginButton();
        updateDestinationButton();
    }

    /**
     * Active titles use the secondary colour, inactive ones white. When detached, the colour is
     * left alone but the text is still set.
     */
    private void updateButtonTitle(TextView button, String title, boolean active) {
        if (getActivity() != null) {
            if (active) {
                button.setTextColor(getActivity().getColor(R.color.colorSecondary));
            } else {
                button.setTextColor(getActivity().getColor(R.color.colorWhite));
            }
        }
        button.setText(title);
    }

    /**
     * Does nothing unless both ends exist and have coordinates. In that case no loading dialog is
     * shown.
     */
    public void conductSearch() {
        if (getActivity() != null) {
            if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getDestination() != null) {
                if (Matches.get().getCriteria().getOrigin().haveLatitudeAndLongitude() && Matches.get().getCriteria().getDestination().haveLatitudeAndLongitude()) {
                    mGotUsersDrivingRoute = false;
                    mGotUsersTransitRoutes = false;
                    mGotUsersBikeRoute = false;
                    mGotUsersWalkRoute = false;

                    // Restores the default result limits of 20 and 10 that each fresh search
                    // starts from.
                    mCarpoolerFilter = 20;
                    mTransitRoutesBuddies = 10;
                    mBikeRoutesBuddies = 10;
                    mWalkRoutesBuddies = 10;

                    mSystemActivityDialog.showLoading(true);
                    mRefineSearchButton.setVisibility(View.GONE);
                    hideCard();
                    showMatchSpinners();

                    // The route fetches start inside this callback even when e is set. Each of
                    // them checks for the activity itself.
                    Matches.get().fetchSearchId(getActivity(), new Matches.MatchesCallbackInterface() {
                        public void doneFetchingMatches(Exception e) {
                            if (getActivity() != null) {
                                Matches.get().fetchMatches(getActivity(), null, null);

                            }
                            getDrivingRouteForUser();
                            getTransitRoutesForUser();
                            getBikeRouteForUser();
                            getWalkRouteForUser();
                        }
                    });
                }
            }
        }
    }

    private void getDrivingRouteForUser() {
        if (getActivity() != null) {
            Matches.get().fetchUsersDrivingRoute(getActivity(), new Matches.MatchesCallbackInterface() {
                public void doneFetchingMatches(final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mGotUsersDrivingRoute = true;
                                updateCompareButton();
                            }
                        });
                    }
                }
            });
        }
    }

    public void getTransitRoutesForUser() {
        mGettingUsersTransitRoutes = true;
        mGotUsersTransitRoutes = false;

        // Only when the transit card (item 3) is selected and the buddy count is at its default of
        // 10. The old routes are cleared and the spinners shown first, so the card never lists the
        // previous search's routes while the new fetch runs.
        if (mSelectedCardItem == 3 && mTransitRoutesBuddies == 10) {
            if (!Matches.get().getUsersTransitRoutes().isEmpty()) {
                Matches.get().getUsersTransitRoutes().clear();
            }
            showMatchSpinner(mTransitTextView, mTransitProgressBar);

            // Compare
            showMatchSpinner(mCompareTextView, mCompareProgressBar);

            showTransit();
        }

        if (getActivity() != null) {
            Matches.get().fetchUsersTransitRoutes(getActivity(), new Matches.MatchesCallbackInterface() {
                public void doneFetchingMatches(final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mGettingUsersTransitRoutes = false;
                                mGotUsersTransitRoutes = true;

                                // The count is the list size whatever e holds, so a failed fetch
                                // shows the number of routes left in the list.
                                int totalTransitRoutes = Matches.get().getUsersTransitRoutes().size();
                                displayNumberOfMatches(totalTransitRoutes, mTransitTextView, mTransitProgressBar);
                                if (mSelectedCardItem == 3) {
                                    showTransit();
                                }

                                // Compare
                                updateCompareButton();

                                // A deferred request to open this card, kept until the routes
                                // arrive. The flag is cleared before selecting so it fires only
                                // once.
                                if (mGoToTransit) {
                                    mGoToTransit = false;
                                    selectTransit();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void getBikeRouteForUser() {
        if (getActivity() != null) {
            Matches.get().fetchUsersBikeRoute(getActivity(), new Matches.MatchesCallbackInterface() {
                public void doneFetchingMatches(final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mGotUsersBikeRoute = true;
                                // Only one bike route exists, so the count is 0 on error or when
                                // no route came back, and 1 otherwise.
                                int totalBikeRoutes = (e != null || Matches.get().getUsersBikeRoute() == null) ? 0 : 1;
                                displayNumberOfMatches(totalBikeRoutes, mBikeTextView, mBikeProgressBar);

                                // Compare
                                updateCompareButton();

                                if (mGoToBike) {
                                    mGoToBike = false;
                                    selectBike();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void getWalkRouteForUser() {
        if (getActivity() != null) {
            Matches.get().fetchUsersWalkRoute(getActivity(), new Matches.MatchesCallbackInterface() {
                public void doneFetchingMatches(final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mGotUsersWalkRoute = true;
                                // Same rule as the bike route: 0 on error or when no route came
                                // back, otherwise 1.
                                int totalWalkRoutes = (e != null || Matches.get().getUsersWalkRoute() == null) ? 0 : 1;
                                displayNumberOfMatches(totalWalkRoutes, mWalkTextView, mWalkProgressBar);

                                // Compare
                                updateCompareButton();

                                if (mGoToWalk) {
                                    mGoToWalk = false;
                                    selectWalk();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Delivered on the main thread after fetchMatches, which conductSearch starts with null
     * callbacks. The volunteer providers are fetched next, and the results are shown only after
     * that.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMatchesMessage(Matches.GotMatchesMessage ignored) {
        if (getActivity() != null) {
            Matches.get().fetchVolunteerProviders(getActivity(), new Matches.MatchesCallbackInterface() {
                public void doneFetchingMatches(Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mGotUsersMatches = true;

                                // Hides the loading dialog that conductSearch opened.
                                mSystemActivityDialog.hide();
                                int totalCarpoolers = Matches.get().getTotalCarpoolers();
                                displayNumberOfMatches(totalCarpoolers, mCarpoolTextView, mCarpoolProgressBar);
                                int totalVanpools = Matches.get().getTotalVanpools();
                                displayNumberOfMatches(totalVanpools, mVanpoolTextView, mVanpoolProgressBar);
                                int totalVolunteerProviders = Matches.get().getVolunteerProviders().size();
                                displayNumberOfMatches(totalVolunteerProviders, mVolunteerProviderTextView, mVolunteerProviderProgressBar);
                                mRefineSearchButton.setVisibility(View.VISIBLE);

                                updateTripPostsButton();

                                showCard();

                                // Compare
                                updateCompareButton();

                                // At most one pending jump is honoured per result, in this order.
                                // A vanpool or volunteer provider flag is cleared even when the
                                // trip type does not allow that list, so it cannot fire on a later
                                // search.
                                if (mGoToCarpoolers) {
                                    mGoToCarpoolers = false;
                                    selectCarpoolers();
                                } else if (mGoToVanpools) {
                                    mGoToVanpools = false;
                                    if (Matches.get().getCriteria().getTripType() == 1) {
                                        selectVanpools();
                                    }
                                } else if (mGoToVolunteerProviders) {
                                    mGoToVolunteerProviders = false;
                                    if (Matches.get().getCriteria().getTripType() == 2) { // if user selected one-time trip, show volunteer providers
                                        selectVolunteerProviders();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMatchesMessage(Matches.FailedToGetMatchesMessage ignored) {
        showOKAlert(getString(R.string.error), getString(R.string.error_get_matches));
    }

    /**
     * True only once the driving, transit, bike and walk routes and the matches have all come
     * back. The first four flags are cleared at the start of every conductSearch.
     */
    private boolean searchingComplete() {
        return mGotUsersDrivingRoute && mGotUsersTransitRoutes && mGotUsersBikeRoute && mGotUsersWalkRoute && mGotUsersMatches;
    }

    private void displayNumberOfMatches(int totalMatches, TextView matchesTextView, ProgressBar matchProgressView) {
        // INVISIBLE rather than GONE keeps the bar's space, so the count text does not shift the
        // layout.
        matchProgressView.setVisibility(View.INVISIBLE);
        matchesTextView.setText(numberOfMatchesString(totalMatches));
    }

    private String numberOfMatchesString(int totalMatches) {
        String matches;
        // Caps the display. For example, 100 shows as "100" and 101 as "100+".
        if (totalMatches <= 100) {
            matches = Format.get().integer(totalMatches);
        } else {
            matches = "100+";
        }
        return matches;
    }

    private void showMatchSpinner(TextView matchesTextView, ProgressBar matchProgressView) {
        // The count is emptied so only the spinner shows while loading.
        matchesTextView.setText("");
        matchProgressView.setVisibility(View.VISIBLE);
    }

    private void showMatchSpinners() {
        showMatchSpinner(mCarpoolTextView, mCarpoolProgressBar);
        showMatchSpinner(mVanpoolTextView, mVanpoolProgressBar);
        showMatchSpinner(mTransitTextView, mTransitProgressBar);
        showMatchSpinner(mBikeTextView, mBikeProgressBar);
        showMatchSpinner(mWalkTextView, mWalkProgressBar);

        // Compare
        showMatchSpinner(mCompareTextView, mCompareProgressBar);
    }

    /**
     * Swaps the ends only when both have coordinates, then recentres and searches again.
     */
    private void switchOD() {
        if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getOrigin().haveLatitudeAndLongitude()) {
            if (Matches.get().getCriteria().getDestination() != null && Matches.get().getCriteria().getDestination().haveLatitudeAndLongitude()) {
                // A new Location is built from the origin before setOrigin replaces it. The
                // destination object itself becomes the new origin.
                Location origin = new Location(Matches.get().getCriteria().getOrigin());
                Matches.get().getCriteria().setOrigin(Matches.get().getCriteria().getDestination());
                Matches.get().getCriteria().setDestination(origin);
                updateAddressButtons();
                showUsersLocations();
                hideUsersRoute();
                updateBoundingBox();
                conductSearch();
            }
        }
    }

}
