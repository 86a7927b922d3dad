package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.EventDestination;
import com.peldaria.qummute.model.EventsDestinations;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.TripPosts;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Trip planner screen. Shows match counts per travel mode on a card over the map, and opens option
 * sheets or other screens for the selected mode.
 */
public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {
    private ImageView mCardItemModeImageButton;
    private ImageButton mCardItemInfoImageButton;
    private TextView mCardItemOptionTextView2;
    private ImageButton mCardItemOptionImageButton2;

    private BottomSheetDialog mCarpoolOptionsSheet;
    private BottomSheetDialog mTransitOptionsSheet;
    private BottomSheetDialog mBikeOptionsSheet;
    private BottomSheetDialog mWalkOptionsSheet;

    private MatchesAdapter mMatchesAdapter;

    private ConstraintLayout mMainConstraintLayout;

    private SystemActivityDialog mSystemActivityDialog;
    private AlertDialog mJoinSignInAlert;

    private TextView mCarpoolTextView;
    private TextView mVanpoolTextView;
    private TextView mVolunteerProviderTextView;
    private ProgressBar mCarpoolProgressBar;
    private ProgressBar mVanpoolProgressBar;
    private ProgressBar mVolunteerProviderProgressBar;

    // Card item modes: 1 carpool, 2 vanpool, 3 transit, 4 bike, 5 walk, 7 volunteer providers.
    private int mSelectedCardItem;

    /**
     * -1 means no row is selected.
     */
    private int mSelectedTransitRouteViewHolderPosition;
    private Route mSelectedTransitRoute;
    /**
     * -1 means no match row is selected.
     */
    private int mSelectedMatchViewHolderPosition;

    /**
     * Set to true every time this fragment hands the screen to another fragment through
     * changeFragment, and only when that hand-off actually happened.
     */
    private boolean mDontRefreshTripPlanner = false;
    private EventDestination mSelectedEventDestination;

    // Default to find all carpoolers.
    private int mCarpoolerFilter = 20;
    // 10 by default; 11 once buddies have been fetched.
    private int mTransitRoutesBuddies = 10;
    /**
     * Same codes as transit: 10 shows routes, 11 shows buddies after they have been fetched.
     */
    private int mBikeRoutesBuddies = 10;
    private int mWalkRoutesBuddies = 10;

    /**
     * This method checks if there are trip posts and brings up the trip posts view.
     */
    private void selectTripPosts() {
        // Signed-out users get the join/sign-in prompt and no trip post lookup.
        if (User.get(getActivity()).isLoggedIn()) {
            dismissCard();
            // A non-null error from the last trip posts download shows a generic error alert in
            // place of the empty-state guidance.
            if (TripPosts.get().getErrorGettingTripPosts() == null) {
                // Trip posts open when an origin and destination are both chosen, or when the user
                // already has posts. Otherwise the alert below explains which endpoint is missing.
                if (getActivity() != null && (Matches.get().getCriteria().haveOriginAndDestination() || !TripPosts.get().getPosts().isEmpty())) {
                    mSystemActivityDialog.showLoading(true);
                    // The callback can run on a background thread and after the fragment has left
                    // its activity. That is why the activity is checked before posting UI work to
                    // the main thread.
                    EventsDestinations.get().fetchEventsDestinations(getActivity(), new EventsDestinations.FetchEventsDestinationsCallbackInterface() {
                        @Override
                        public void doneFetchingEventsDestination(final boolean downloaded, final Exception e) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSystemActivityDialog.hide();
                                        if (e == null) {
                                            // Only refresh when new events and destinations were downloaded.
                                            if (downloaded) {
                                                downloadedEventsAndDestinations();
                                            }
                                            showTripPosts();
                                        } else {
                                            // When the fetch fails, the trip posts screen is not
                                            // opened; only the alert is shown.
                                            showOKAlert(getString(R.string.alert_title_all_done_exclaim), getString(R.string.error_fetching_events_destinations));
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    StringBuilder message = new StringBuilder();
                    message.append(getString(R.string.you_have_no_trip_posts));
                    message.append("\n\n");

                    // Trip type 3 gets its own instructions when a location is missing, rather
                    // than the generic pick-origin/destination text.
                    if (Matches.get().getCriteria().getOrigin() == null && Matches.get().getCriteria().getDestination() == null) {
                        if (Matches.get().getCriteria().getTripType() == 3) {
                            message.append(getString(R.string.post_type_dismiss_order_instructions));
                        } else {
                            message.append(getString(R.string.please_pick_origin_and_destination));
                        }
                    } else if (Matches.get().getCriteria().getOrigin() == null) {
                        message.append(getString(R.string.please_pick_origin));
                    } else if (Matches.get().getCriteria().getDestination() == null) {
                        if (Matches.get().getCriteria().getTripType() == 3) {
                            message.append(getString(R.string.post_type_dismiss_destination_instructions));
                        } else {
                            message.append(getString(R.string.please_pick_destination));
                        }
                    }
                    showOKAlert(getString(R.string.alert_title_almost_there), message.toString());
                }
            } else {
                showOKAlert(getString(R.string.alert_title_all_done_exclaim), getString(R.string.error_getting_trip_posts));
            }
        } else {
            createJoinSignInAlert();
            mJoinSignInAlert.setMessage(getString(R.string.sign_in_text));
            mJoinSignInAlert.show();
        }
    }

    /**
     * A new carpooler filter changes the list contents. The match and transit selections are
     * therefore reset to -1 (nothing selected), and the drawn match route is removed so it cannot
     * point at a row that has moved.
     */
    private void changedCarpoolDriversRiders() {
        hideMatchRoute();
        mSelectedMatchViewHolderPosition =  -1;
        mSelectedTransitRouteViewHolderPosition =  -1;
        updateCarpoolButton();
        showCollectionView();
    }

    /**
     * Buddies mode (11) shows the info button and hides the second option, which leads to transit
     * route options. Routes mode (10) does the reverse, and also clears any selected match and its
     * route, because the list contents change.
     */
    private void changedTransitRoutesBuddies() {
        updateTransitButtons();
        if (mTransitRoutesBuddies == 11) {
            mCardItemInfoImageButton.setVisibility(View.VISIBLE);
            mCardItemOptionTextView2.setVisibility(View.GONE);
            mCardItemOptionImageButton2.setVisibility(View.GONE);
        } else {
            mCardItemInfoImageButton.setVisibility(View.GONE);
            mCardItemOptionTextView2.setVisibility(View.VISIBLE);
            mCardItemOptionImageButton2.setVisibility(View.VISIBLE);
            hideMatchRoute();
            mSelectedMatchViewHolderPosition = -1;
        }
        // The table view is hidden before the collection view is shown, so only one list is
        // visible after a mode change.
        hideTableView();
        showCollectionView();
    }

    /**
     * Bike shares the routes/buddies display with walk; only the mode flag and the user's bike
     * route differ.
     */
    private void changedBikeRoutesBuddies() {
        updateBikeButtons();
        showRoutesOrBuddies(mBikeRoutesBuddies, Matches.get().getUsersBikeRoute());
    }

    /**
     * Walk uses the same display path as bike, with the walk mode flag and the user's walk route.
     */
    private void changedWalkRoutesBuddies() {
        updateWalkButtons();
        showRoutesOrBuddies(mWalkRoutesBuddies, Matches.get().getUsersWalkRoute());
    }

    private void showCarpoolers() {
        // The mode must be set before the buttons and card update, because the options and info
        // menus switch on it.
        mSelectedCardItem = 1;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_carpool_light_background);

        displayNumberOfMatches(Matches.get().getTotalCarpoolers(), mCarpoolTextView, mCarpoolProgressBar);
        updateCarpoolButton();
        showUsersRoute();
        showCard();
    }

    private void showVanpools() {
        mSelectedCardItem = 2;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_vanpool_light_background);

        displayNumberOfMatches(Matches.get().getTotalVanpools(), mVanpoolTextView, mVanpoolProgressBar);
        updateVanpoolButton();
        showUsersRoute();
        showCard();
    }

    private void showVolunteerProviders() {
        mSelectedCardItem = 7;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_volunteer_provider_light_background);

        // Volunteer providers are counted from the size of the fetched list, not from a separate
        // total.
        displayNumberOfMatches(Matches.get().getVolunteerProviders().size(), mVolunteerProviderTextView, mVolunteerProviderProgressBar);
        updateVolunteerProvidersButton();
        showUsersRoute();
        Matches.get().logVolunteerProvidersViewed(getActivity());
        showCard();
    }

    private void showTransit() {
        // Transit does not draw the user's route on the map, unlike the other modes.
        mSelectedCardItem = 3;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_transit_light_background);

        updateTransitButtons();
        Matches.get().logTransitRoutesViewed(getActivity());
        showCard();
    }

    private void showBike() {
        mSelectedCardItem = 4;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_bike_light_background);

        updateBikeButtons();
        showUsersRoute();
        Matches.get().logViewedBikeRoute(getActivity());
        showCard();
    }

    private void showWalk() {
        mSelectedCardItem = 5;
        mCardItemModeImageButton.setImageResource(R.drawable.qummute_type_walk_light_background);

        updateWalkButtons();
        showUsersRoute();
        Matches.get().logViewedWalkRoute(getActivity());
        showCard();
    }

    /**
     * This method opens the trip posts screen, passing the selected event destination for trip type 3.
     */
    private void showTripPosts() {
        hideInfoWindows(true);
        // The selected event destination is passed on only for trip type 3. Every other trip type
        // opens trip posts with null.
        TripPostsFragment fragment = TripPostsFragment.newInstance((Matches.get().getCriteria().getTripType() == 3) ? mSelectedEventDestination : null);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
            // The flag is set only when navigation happened. If the activity is gone, nothing
            // changes.
            mDontRefreshTripPlanner = true;
        }
    }

    /**
     * Each options sheet is built once, on first use, and then reused. The click listeners refer
     * to the sheet field, so it must be assigned before any option can be tapped. Vanpools (mode
     * 2) have no case here, so tapping does nothing for them.
     */
    private void showCardItemOptionsMenu() {
        switch (mSelectedCardItem) {
            case 1:
                if (mCarpoolOptionsSheet == null) {
                    // Inflated against the main layout so layout params resolve, but not attached
                    // to it, because the bottom sheet dialog becomes the parent.
                    View viewRootID = getLayoutInflater().inflate(R.layout.button_sheet, mMainConstraintLayout, false);

                    LinearLayout option1LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_1_linear_layout);
                    LinearLayout option2LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_2_linear_layout);
                    LinearLayout option3LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_3_linear_layout);

                    option1LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Filter codes: 20 is all carpoolers (drivers and riders), 21 is
                            // drivers only, 22 is riders only.
                            mCarpoolerFilter = 20;
                            changedCarpoolDriversRiders();
                            mCarpoolOptionsSheet.hide();
                        }
                    });

                    option2LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 21 selects carpool drivers only.
                            mCarpoolerFilter = 21;
                            changedCarpoolDriversRiders();
                            mCarpoolOptionsSheet.hide();
                        }
                    });

                    option3LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 22 selects carpool riders only.
                            mCarpoolerFilter = 22;
                            changedCarpoolDriversRiders();
                            mCarpoolOptionsSheet.hide();
                        }
                    });

                    TextView title = viewRootID.findViewById(R.id.button_sheet_title_text_view);
                    TextView option1TextView = viewRootID.findViewById(R.id.button_sheet_option_1_text_view);
                    TextView option2TextView = viewRootID.findViewById(R.id.button_sheet_option_2_text_view);
                    TextView option3TextView = viewRootID.findViewById(R.id.button_sheet_option_3_text_view);
                    ImageView option1ImageView = viewRootID.findViewById(R.id.button_sheet_option_1_image_view);
                    ImageView option2ImageView = viewRootID.findViewById(R.id.button_sheet_option_2_image_view);
                    ImageView option3ImageView = viewRootID.findViewById(R.id.button_sheet_option_3_image_view);

                    title.setText(getString(R.string.which_carpoolers_title));
                    option1TextView.setText(getString(R.string.all_carpoolers_drivers_and_riders));
                    option2TextView.setText(getString(R.string.carpool_drivers));
                    option3TextView.setText(getString(R.string.carpool_riders));

                    int textColor = ResourcesCompat.getColor(getResources(), R.color.colorGray2, null);

                    option1ImageView.setImageResource(R.drawable.qummute_type_carpool_light_background);
                    // SRC_IN paints the gray color into the icon's own shape, so each icon matches
                    // the option text color.
                    option1ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    option2ImageView.setImageResource(R.drawable.button_sheet_car);
                    option2ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    option3ImageView.setImageResource(R.drawable.button_sheet_bus);
                    option3ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    if (getActivity() != null) {
                        mCarpoolOptionsSheet = new BottomSheetDialog(getActivity());
                        mCarpoolOptionsSheet.setContentView(viewRootID);

                        // design_bottom_sheet is the container the material library gives the
                        // sheet's content. Forcing STATE_EXPANDED shows every option at once
                        // instead of a partial peek height.
                        FrameLayout bottomSheet = mCarpoolOptionsSheet.findViewById(R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                }
                mCarpoolOptionsSheet.show();
                break;

            case 3:
                if (mTransitOptionsSheet == null) {
                    View viewRootID = getLayoutInflater().inflate(R.layout.button_sheet, mMainConstraintLayout, false);

                    LinearLayout option1LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_1_linear_layout);
                    LinearLayout option2LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_2_linear_layout);
                    // Transit offers only two choices, so the third row of the shared layout is
                    // removed from the layout.
                    viewRootID.findViewById(R.id.button_sheet_option_3_linear_layout).setVisibility(View.GONE);

                    option1LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mTransitRoutesBuddies = 10;
                            changedTransitRoutesBuddies();
                            mTransitOptionsSheet.hide();
                        }
                    });

                    option2LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The sheet is hidden before the fetch starts, so that the loading
                            // dialog is the only thing on screen while buddies download.
                            mTransitOptionsSheet.hide();
                            mSystemActivityDialog.showLoading(true);
                            Matches.get().fetchTransitBuddies(getActivity(), new Matches.MatchesCallbackInterface() {
                                @Override
                                public void doneFetchingMatches(final Exception e) {
                                    if (getActivity() != null) {
                                        // The fetch callback can arrive off the main thread, so
                                        // view changes are posted to the UI thread. If the
                                        // fragment is no longer attached to an activity, the
                                        // update is skipped.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSystemActivityDialog.hide();
                                                // Buddies mode (11) is set only after the fetch
                                                // returns. Option 1 switches back to routes (10)
                                                // straight away, with no fetch.
                                                mTransitRoutesBuddies = 11;
                                                changedTransitRoutesBuddies();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });

                    TextView title = viewRootID.findViewById(R.id.button_sheet_title_text_view);
                    TextView option1TextView = viewRootID.findViewById(R.id.button_sheet_option_1_text_view);
                    TextView option2TextView = viewRootID.findViewById(R.id.button_sheet_option_2_text_view);
                    ImageView option1ImageView = viewRootID.findViewById(R.id.button_sheet_option_1_image_view);
                    ImageView option2ImageView = viewRootID.findViewById(R.id.button_sheet_option_2_image_view);

                    title.setText(getString(R.string.which_to_show_title));
                    option1TextView.setText(getString(R.string.transit_buddies));
                    option2TextView.setText(getString(R.string.qummute_friends_transit_buddies));

                    int textColor = ResourcesCompat.getColor(getResources(), R.color.colorGray2, null);

                    option1ImageView.setImageResource(R.drawable.button_sheet_route);
                    option1ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    option2ImageView.setImageResource(R.drawable.button_sheet_bus);
                    option2ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    if (getActivity() != null) {
                        mTransitOptionsSheet = new BottomSheetDialog(getActivity());
                        mTransitOptionsSheet.setContentView(viewRootID);

                        FrameLayout bottomSheet = mTransitOptionsSheet.findViewById(R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                }
                mTransitOptionsSheet.show();
                break;

            case 4:
                if (mBikeOptionsSheet == null) {
                    View viewRootID = getLayoutInflater().inflate(R.layout.button_sheet, mMainConstraintLayout, false);

                    LinearLayout option1LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_1_linear_layout);
                    LinearLayout option2LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_2_linear_layout);
                    // Bike offers only two choices, so the third row is removed.
                    viewRootID.findViewById(R.id.button_sheet_option_3_linear_layout).setVisibility(View.GONE);

                    option1LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mBikeRoutesBuddies = 10;
                            changedBikeRoutesBuddies();
                            mBikeOptionsSheet.hide();
                        }
                    });

                    option2LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hidden before the fetch, so the loading dialog is visible while bike
                            // buddies download.
                            mBikeOptionsSheet.hide();
                            mSystemActivityDialog.showLoading(true);
                            Matches.get().fetchBikeBuddies(getActivity(), new Matches.MatchesCallbackInterface() {
                                @Override
                                public void doneFetchingMatches(final Exception e) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSystemActivityDialog.hide();
                                                // Bike buddies mode (11) is set only once the fetch
                                                // has returned.
                                                mBikeRoutesBuddies = 11;
                                                changedBikeRoutesBuddies();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });

                    TextView title = viewRootID.findViewById(R.id.button_sheet_title_text_view);
                    TextView option1TextView = viewRootID.findViewById(R.id.button_sheet_option_1_text_view);
                    TextView option2TextView = viewRootID.findViewById(R.id.button_sheet_option_2_text_view);
                    ImageView option1ImageView = viewRootID.findViewById(R.id.button_sheet_option_1_image_view);
                    ImageView option2ImageView = viewRootID.findViewById(R.id.button_sheet_option_2_image_view);

                    title.setText(getString(R.string.which_to_show_title));
                    option1TextView.setText(getString(R.string.bike_buddies));
                    option2TextView.setText(getString(R.string.qummute_friends_bike_buddies));

                    int textColor = ResourcesCompat.getColor(getResources(), R.color.colorGray2, null);

                    option1ImageView.setImageResource(R.drawable.button_sheet_route);
                    option1ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    option2ImageView.setImageResource(R.drawable.button_sheet_bus);
                    option2ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    if (getActivity() != null) {
                        mBikeOptionsSheet = new BottomSheetDialog(getActivity());
                        mBikeOptionsSheet.setContentView(viewRootID);

                        FrameLayout bottomSheet = mBikeOptionsSheet.findViewById(R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                }
                mBikeOptionsSheet.show();
                break;

            case 5:
                if (mWalkOptionsSheet == null) {
                    View viewRootID = getLayoutInflater().inflate(R.layout.button_sheet, mMainConstraintLayout, false);

                    LinearLayout option1LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_1_linear_layout);
                    LinearLayout option2LinearLayout = viewRootID.findViewById(R.id.button_sheet_option_2_linear_layout);
                    // Walk offers only two choices, so the third row is removed.
                    viewRootID.findViewById(R.id.button_sheet_option_3_linear_layout).setVisibility(View.GONE);

                    option1LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mWalkRoutesBuddies = 10;
                            changedWalkRoutesBuddies();
                            mWalkOptionsSheet.hide();
                        }
                    });

                    option2LinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hidden before the fetch, so the loading dialog is visible while walk
                            // buddies download.
                            mWalkOptionsSheet.hide();
                            mSystemActivityDialog.showLoading(true);
                            Matches.get().fetchWalkBuddies(getActivity(), new Matches.MatchesCallbackInterface() {
                                @Override
                                public void doneFetchingMatches(final Exception e) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSystemActivityDialog.hide();
                                                // Walk buddies mode (11) is set only once the fetch
                                                // has returned.
                                                mWalkRoutesBuddies = 11;
                                                changedWalkRoutesBuddies();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });

                    TextView title = viewRootID.findViewById(R.id.button_sheet_title_text_view);
                    TextView option1TextView = viewRootID.findViewById(R.id.button_sheet_option_1_text_view);
                    TextView option2TextView = viewRootID.findViewById(R.id.button_sheet_option_2_text_view);
                    ImageView option1ImageView = viewRootID.findViewById(R.id.button_sheet_option_1_image_view);
                    ImageView option2ImageView = viewRootID.findViewById(R.id.button_sheet_option_2_image_view);

                    title.setText(getString(R.string.which_to_show_title));
                    option1TextView.setText(getString(R.string.walk_buddies));
                    option2TextView.setText(getString(R.string.qummute_friends_walk_buddies));

                    int textColor = ResourcesCompat.getColor(getResources(), R.color.colorGray2, null);

                    option1ImageView.setImageResource(R.drawable.button_sheet_route);
                    option1ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    option2ImageView.setImageResource(R.drawable.button_sheet_bus);
                    option2ImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    if (getActivity() != null) {
                        mWalkOptionsSheet = new BottomSheetDialog(getActivity());
                        mWalkOptionsSheet.setContentView(viewRootID);

                        FrameLayout bottomSheet = mWalkOptionsSheet.findViewById(R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                }
                mWalkOptionsSheet.show();
                break;

            case 7:
                // Volunteer providers have no sheet. The criteria screen opens only when branding
                // turns on provider filtering; otherwise the tap is ignored.
                if (getActivity() != null && Branding.get(getActivity()).isVolunteerProviderFiltering()) {
                    hideInfoWindows(true);
                    VolunteerProvidersCriteriaFragment fragment = VolunteerProvidersCriteriaFragment.newInstance();
                    BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
                    if (bottomNavActivity != null) {
                        bottomNavActivity.changeFragment(fragment);
                        mDontRefreshTripPlanner = true;
                    }
                }
                break;
        }
    }

    /**
     * Only transit (mode 3) has a second option, which leads to transit route options.
     */
    private void showCardItemOptions2Menu() {
        if (mSelectedCardItem == 3) {
            showTransitRouteOptions();
        }
    }

    /**
     * The info alert explains friends-only buddies. It appears only while the current mode is 11;
     * in any other mode or card item, the tap does nothing.
     */
    private void showCardItemInfo() {
        switch (mSelectedCardItem) {
            case 3:
                if (mTransitRoutesBuddies == 11) {
                    showOKAlert(getString(R.string.qummute_friends_transit_buddies), getString(R.string.qummute_friends_transit_buddies_info));
                }
                break;

            case 4:
                if (mBikeRoutesBuddies == 11) {
                    showOKAlert(getString(R.string.qummute_friends_bike_buddies), getString(R.string.qummute_friends_bike_buddies_info));
                }
                break;

            case 5:
                if (mWalkRoutesBuddies == 11) {
                    showOKAlert(getString(R.string.qummute_friends_walk_buddies), getString(R.string.qummute_friends_walk_buddies_info));
                }
                break;
        }
    }

    /**
     * This method clears the selected transit route and opens the transit criteria screen.
     */
    private void showTransitRouteOptions() {
        hideInfoWindows(true);
        TransitCriteriaFragment fragment = TransitCriteriaFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            hideUsersRoute();
            // The selection is cleared and the adapter refreshed before leaving, so that on return
            // no stale transit route is drawn or highlighted. The -1 position means no row is
            // selected.
            mSelectedTransitRouteViewHolderPosition = -1;
            mSelectedTransitRoute = null;
            mMatchesAdapter.notifyDataSetChanged();

            bottomNavActivity.changeFragment(fragment);
            mDontRefreshTripPlanner = true;
        }
    }


}
