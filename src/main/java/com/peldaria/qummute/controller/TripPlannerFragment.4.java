package com.peldaria.qummute.controller;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.SpecialLocations;
import com.peldaria.qummute.model.VanpoolProviders;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.concurrent.Executors;

public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {

    // card layout top margins (negative values make card's content peek up from bottom)
    // showSelectedItem is showing only selected item
    private static final int mCardLayoutTopMarginShowSelectedItem = (int) Device.scaledDimension(-200);
    // showMatches is showing all items
    private static final int mCardLayoutTopMarginShowMatches = (int) Device.scaledDimension(-75);

    // card layout
    private ConstraintLayout mCardLayout;

    // trip type and address entry layout
    private LinearLayout mTripTypeAddressEntryLayout;

    // layout of the selected card item
    private ConstraintLayout mCardItemLayout;

    // viewing matches
    private LinearLayout mMatchesLayout;

    // map paddings to keep markers from being under the bottom/top card
    private int mMapTopPadding;
    private int mMapBottomPadding;

    // map to use
    private GoogleMap mMap;

    // selected card item, 0 when viewing matches
    private int mSelectedCardItem;

    // matches menu item thread status views
    private ProgressBar mCarpoolProgressBar;
    private TextView mCarpoolTextView;
    private ProgressBar mVanpoolProgressBar;
    private TextView mVanpoolTextView;

    // what to show with the user's routes:
    //   - 10 shows the route
    //   - 11 shows buddies
    private int mTransitRoutesBuddies = 10;
    private int mBikeRoutesBuddies = 10;
    private int mWalkRoutesBuddies = 10;

    // when true, option 2 is hidden for transit routes
    private boolean mGettingUsersTransitRoutes;

    // Matches recycler views and adapter
    private RecyclerView mRecyclerViewMatches;
    private MatchesAdapter mMatchesAdapter;

    // the position of the selected match and
    // transit route viewHolder, the default of
    // -1 means to clear any earlier selection
    private int mSelectedMatchViewHolderPosition;
    private int mSelectedTransitRouteViewHolderPosition;

    // Directions addresses' list
    private RecyclerView mRecyclerViewDirections;
    private DirectionsAdapter mDirectionsAdapter;

    // card item buttons
    private ImageButton mDismissCardImageButton;
    private ImageView mCardItemModeImageButton;
    private ImageButton mCardItemInfoImageButton;
    private ImageButton mCardItemOptionImageButton1;
    private TextView mCardItemOptionTextView2;
    private ImageButton mCardItemOptionImageButton2;

    // when true, park and ride lots are left as the user set them
    private boolean mUserSelectedParkAndRideLots = false;

    // margins for collection view (use to put padding between views)
    private final int mMargin8dp = (int) Device.scaledDimension(8);
    /**
     * Twice the 8dp margin, used for the outer edges of the first and last cards.
     */
    private final int mMargin16dp = mMargin8dp * 2;

    private static class MatchesLayoutManager extends LinearLayoutManager {

        public MatchesLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {

            // smooth scroll the matches list
            RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {

                // change scroll speed (milliseconds per inch)
                private static final float MILLISECONDS_PER_INCH = 50f;

                // With SNAP_TO_START the target would land flush with the list's start edge. The
                // extra 32dp leaves it 32dp inside that edge.
                @Override
                public int calculateDxToMakeVisible(View view, int snapPreference) {
                    // scroll items into view with an extra 32dp
                    return super.calculateDxToMakeVisible(view, snapPreference) + (int) Device.scaledDimension(32);
                }

                @Override
                protected int getHorizontalSnapPreference() {
                    // snap the target to the start
                    return LinearSmoothScroller.SNAP_TO_START;
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Milliseconds per pixel. At 320 dpi this is 50 / 320 ≈ 0.156 ms, so a 1000 px
                    // scroll takes about 156 ms.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }
            };

            // start moving to target position immediately
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }
    }

    /**
     * Base holder for the match cards. Its constructor is private, so only classes nested in this
     * fragment can extend it. The "more" views may be left null, which is why the loading helpers
     * check them.
     */
    private abstract static class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView mMoreTextView;
        public ProgressBar mMoreProgressBar;

        public MatchHolder mMatchHolder;

        public TextView getMoreTextView() {
            return mMoreTextView;
        }

        public ProgressBar getMoreProgressBar() {
            return mMoreProgressBar;
        }

        /**
         * attachToRoot is false because the RecyclerView attaches item views itself.
         */
        private MatchHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {

            // super class constructor
            super(inflater.inflate(layoutId, parent, false));

            // get click listening
            itemView.setOnClickListener(this);

            // Holds the holder itself.
            mMatchHolder = this;
        }

        /**
         * Intentionally empty. Subclasses override it to react to taps on the whole item view.
         */
        @Override
        public void onClick(View v) {
            // required by interface
        }
    }

    /* ************** map ************** */

    private void updateBoundingBox() {

        // Both boundaries are needed for the four corners. Without them the camera stays where it
        // is.
        if (Matches.get().getCriteria().getOriginBoundary() == null || Matches.get().getCriteria().getDestinationBoundary() == null) {
            // cannot update view without these
            return;
        }

        // calculate bounding box
        LatLngBounds.Builder bld = new LatLngBounds.Builder();
        bld.include(Matches.get().getCriteria().getOriginBoundary().getNortheastOuter());
        bld.include(Matches.get().getCriteria().getOriginBoundary().getSouthwestOuter());
        bld.include(Matches.get().getCriteria().getDestinationBoundary().getNortheastOuter());
        bld.include(Matches.get().getCriteria().getDestinationBoundary().getSouthwestOuter());
        LatLngBounds bounds = bld.build();

        // The bounds cover all four outer corners of both the origin and destination boundaries.
        if (mMap != null) {

            // adjust map for top/bottom card
            mMap.setPadding(0, mMapTopPadding, 0, mMapBottomPadding);

            // move camera
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            // Padding 0 here relies on the map padding set just above to keep the bounds clear of
            // the trip type layout and the card. newLatLngBounds without a size needs the map view
            // to have been laid out already.
            mMap.animateCamera(cameraUpdate);
        }
    }

    /* ************** top card ************** */

    private void showCard() {

        // show the card
        mCardLayout.setVisibility(View.VISIBLE);

        // update peek at top display (-1 will resolve to default
        // animation of 250 milliseconds for both layouts)
        updateCardPosition(-1.0);

        // set bounding box for new location
        updateBoundingBox();
    }

    /**
     * mSelectedCardItem must be reset before updateCardPosition, which reads it both to pick the
     * margins and, on every animation frame, to choose the matches layout over the card item
     * layout.
     */
    public void dismissCard() {

        // clear previous card selection
        mSelectedCardItem = 0;

        // clear any buddies or routes
        hideUsersRoute();
        hideMatchRoute();

        // remove any info windows
        hideInfoWindows(true);

        // also turn off showing Park and Ride lots
        turnOffParkAndRideLots();

        // refresh display peek
        updateCardPosition(-1.0);

        // fix map zooming
        updateBoundingBox();
    }

    /**
     * Unlike dismissCard, this hides the card at once: no animation, and no margin or map update.
     */
    private void hideCard() {

        // hide display
        mSelectedCardItem = 0;
        mCardLayout.setVisibility(View.GONE);
    }

    private void updateCardPosition(double animationDurationTimeSeconds) {

        // animate display peek
        final ViewGroup.MarginLayoutParams cardLayoutParams;
        final ViewGroup.MarginLayoutParams tripTypeAddressEntryLayoutLayoutParams;
        int targetCardLayoutTopMargin;
        int startTripTypeAddressEntryLayoutTopMargin;

        // address layout moves out of sight unless reset below
        startTripTypeAddressEntryLayoutTopMargin = (int) Device.scaledDimension(-200);

        // set durationMilliseconds to time received or default 250 if invalid time is given
        long durationMilliseconds = (long) animationDurationTimeSeconds * 1000;
        // The cast binds to the seconds value before the multiply, so only whole seconds count:
        // 2.0 gives 2000 ms, and the -1.0 passed by callers gives -1000, which falls back to 250
        // ms.
        if (durationMilliseconds < 0) {
            durationMilliseconds = 250;
        }

        // set top margins
        cardLayoutParams = (ViewGroup.MarginLayoutParams) mCardLayout.getLayoutParams();
        tripTypeAddressEntryLayoutLayoutParams = (ViewGroup.MarginLayoutParams) mTripTypeAddressEntryLayout.getLayoutParams();

        // Until a trip type is chosen and matches have been updated, the card sits at margin 0.
        // Only the address layout pads the map.
        if (Matches.get().getCriteria().getTripType() == 0 || Matches.get().getUpdatedDate() == null) {

            // criteria must be complete and updated to show any matches
            startTripTypeAddressEntryLayoutTopMargin = 0;
            targetCardLayoutTopMargin = 0;

            // padding for trip type display height
            mMapTopPadding = mTripTypeAddressEntryLayout.getHeight();
            mMapBottomPadding = 0;

        } else {
            // A selected card leaves the address layout at the -200dp set above, so it slides out
            // of sight and the map needs no top padding.
            if (mSelectedCardItem == 0) {

                // showing matches in card
                startTripTypeAddressEntryLayoutTopMargin = 0;
                targetCardLayoutTopMargin = mCardLayoutTopMarginShowMatches;

                // padding to cover visible layouts
                mMapTopPadding = mTripTypeAddressEntryLayout.getHeight();

                // absolute value needed
                mMapBottomPadding = Math.abs(targetCardLayoutTopMargin);

            } else {

                // showing selected card
                targetCardLayoutTopMargin = mCardLayoutTopMarginShowSelectedItem;

                // paddings
                mMapTopPadding = 0;

                // absolute value needed
                mMapBottomPadding = Math.abs(targetCardLayoutTopMargin);
            }
        }

        // move trip type display into or out of sight
        ValueAnimator addressAnimator = ValueAnimator.ofInt(tripTypeAddressEntryLayoutLayoutParams.topMargin, startTripTypeAddressEntryLayoutTopMargin);
        addressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tripTypeAddressEntryLayoutLayoutParams.topMargin = (int) animation.getAnimatedValue();
                mTripTypeAddressEntryLayout.requestLayout();
            }
        });

        // move display peek
        ValueAnimator cardAnimator = ValueAnimator.ofInt(cardLayoutParams.topMargin, targetCardLayoutTopMargin);
        cardAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Visibility is re-applied on every animation frame from the current
                // mSelectedCardItem, so a selection change during the animation is picked up on
                // the next frame.
                cardLayoutParams.topMargin = (int) animation.getAnimatedValue();
                mCardLayout.requestLayout();

                if (mSelectedCardItem == 0) {

                    // top card
                    mMatchesLayout.setVisibility(View.VISIBLE);
                    mCardItemLayout.setVisibility(View.GONE);

                    // hide the card item buttons when viewing matches
                    mDismissCardImageButton.setVisibility(View.GONE);
                    mCardItemInfoImageButton.setVisibility(View.GONE);
                    mCardItemOptionImageButton1.setVisibility(View.GONE);
                    mCardItemOptionTextView2.setVisibility(View.GONE);
                    mCardItemOptionImageButton2.setVisibility(View.GONE);

                    // hide the card item lists
                    hideCollectionView();
                    hideTableView();

                } else {

                    // action overlay
                    mMatchesLayout.setVisibility(View.GONE);
                    mCardItemLayout.setVisibility(View.VISIBLE);

                    // dismiss at all times (removes cards)
                    mDismissCardImageButton.setVisibility(View.VISIBLE);

                    // mode setter always available
                    mCardItemModeImageButton.setVisibility(View.VISIBLE);
                    // Option 1 is shown for every selected item.
                    mCardItemOptionImageButton1.setVisibility(View.VISIBLE);

                    // Item values not listed here leave both lists as they were.
                    switch (mSelectedCardItem) {

                        case 1:
                        case 2: {

                            hideTableView();
                            showCollectionView();
                        }
                        break;
                        // When mTransitRoutesBuddies is neither 10 nor 11, the info and option 2
                        // buttons keep their previous state.
                        case 3: {

                            // transit routes
                            if (mTransitRoutesBuddies == 11) {

                                // showing buddies: info button available
                                mCardItemInfoImageButton.setVisibility(View.VISIBLE);
                                mCardItemOptionImageButton1.setVisibility(View.VISIBLE);

                            } else if (mTransitRoutesBuddies == 10) {

                                // showing routes: no info button
                                mCardItemInfoImageButton.setVisibility(View.GONE);

                                // option 2 is hidden while getting the user's transit routes
                                if (mGettingUsersTransitRoutes) {
                                    mCardItemOptionImageButton2.setVisibility(View.GONE);
                                } else {
                                    mCardItemOptionImageButton2.setVisibility(View.VISIBLE);
                                }
                            }

                            hideTableView();
                            showCollectionView();
                        }
                        break;

                        case 4: {

                            // bike route or buddies
                            showRoutesOrBuddies(mBikeRoutesBuddies, Matches.get().getUsersBikeRoute());
                        }
                        break;
                        case 5: {

                            // walk route or buddies
                            showRoutesOrBuddies(mWalkRoutesBuddies, Matches.get().getUsersWalkRoute());
                        }
                        break;

                        case 7: {

                            hideTableView();
                            showCollectionView();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        });

        // set and start animation
        addressAnimator.setDuration(durationMilliseconds);
        cardAnimator.setDuration(durationMilliseconds);

        addressAnimator.start();
        cardAnimator.start();
    }

    /* ************** card item ************** */

    private void showCollectionView() {

        // The layout manager is created once, and the adapter only on that first setup. Later
        // calls reuse both.
        if (mRecyclerViewMatches.getLayoutManager() == null) {

            MatchesLayoutManager layoutManager = new MatchesLayoutManager(getActivity());
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);

            mRecyclerViewMatches.setLayoutManager(layoutManager);

            // create the adapter if previously is null
            if (isAdded() && mMatchesAdapter == null) {
                mMatchesAdapter = new MatchesAdapter();
            }
        }

        // Reattached on every show because hideCollectionView detaches it. This is skipped when
        // the fragment is not attached to an activity.
        if (isAdded()) {
            mRecyclerViewMatches.setAdapter(mMatchesAdapter);
        }
        mRecyclerViewMatches.setVisibility(View.VISIBLE);
    }

    private void hideCollectionView() {

        // clear selections
        mSelectedMatchViewHolderPosition = -1;
        mSelectedTransitRouteViewHolderPosition = -1;

        // hide the list and release its adapter
        mRecyclerViewMatches.setVisibility(View.GONE);
        mRecyclerViewMatches.setAdapter(null);
    }

    private void showTableView() {

        // Same pattern as the matches list: create once, reattach the adapter on each show, since
        // hideTableView clears it.
        if (mRecyclerViewDirections.getLayoutManager() == null) {
            mRecyclerViewDirections.setLayoutManager(new LinearLayoutManager(getActivity()));

            // create the adapter if previously is null
            if (isAdded() && mDirectionsAdapter == null) {
                mDirectionsAdapter = new DirectionsAdapter();
            }
        }

        if (isAdded()) {
            mRecyclerViewDirections.setAdapter(mDirectionsAdapter);
        }
        mRecyclerViewDirections.setVisibility(View.VISIBLE);
    }

    private void hideTableView() {

        // hide the list and release its adapter
        mRecyclerViewDirections.setVisibility(View.GONE);
        mRecyclerViewDirections.setAdapter(null);
    }

    /* match holder activity indicator */

    private void startLoadingInMatchHolder(MatchHolder matchHolder) {

        if (matchHolder != null) {

            if (matchHolder.getMoreTextView() != null) {
                matchHolder.getMoreTextView().setVisibility(View.INVISIBLE);
            }
            if (matchHolder.getMoreProgressBar() != null) {
                matchHolder.getMoreProgressBar().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The progress bar is always removed. On failure the "more" text is removed too, so no further
     * loading is offered.
     */
    private void stopLoadingInMatchHolder(MatchHolder matchHolder, boolean hadCompletedSuccessfully) {

        // if hadCompletedSuccessfully is false, hide textView, else show

        if (matchHolder != null) {

            if (matchHolder.getMoreTextView() != null) {
                if (hadCompletedSuccessfully) {
                    matchHolder.getMoreTextView().setVisibility(View.VISIBLE);
                } else {
                    matchHolder.getMoreTextView().setVisibility(View.GONE);
                }
            }
            if (matchHolder.getMoreProgressBar() != null) {
                matchHolder.getMoreProgressBar().setVisibility(View.GONE);
            }
        }
    }

    private void adjustConstraintLayoutMarginsForPosition(ConstraintLayout constraintLayout, int position) {

        // the first card gets a 16dp start margin, the last card a 16dp
        // end margin, and all cards are spaced by 8dp end margins
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) constraintLayout.getLayoutParams();

        // Position 0 is checked first, so with a single card that card gets the 16dp start margin
        // and only an 8dp end margin.
        if (position == 0) {
            // first card
            layoutParams.setMarginStart(mMargin16dp);
            layoutParams.setMarginEnd(mMargin8dp);
        } else if (position == (mMatchesAdapter.getItemCount() - 1)) {
            // last card
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(mMargin16dp);
        } else {
            // all the other cards
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(mMargin8dp);
        }

        // apply changes
        constraintLayout.setLayoutParams(layoutParams);
    }

    private void showRoutesOrBuddies(int showRoutesOption, Route route) {

        // 11 shows buddies and 10 shows routes. Any other value leaves the buttons and lists as
        // they were.
        if (showRoutesOption == 11) {

            // showing buddies, with info button
            mCardItemInfoImageButton.setVisibility(View.VISIBLE);
            mCardItemOptionImageButton2.setVisibility(View.GONE);

            // hide table view,
            hideTableView();
            showCollectionView();
        } else {
            // show routes only
            if (showRoutesOption == 10) {

                // hide the selected match's route
                hideMatchRoute();

                // no info button for routes
                mCardItemInfoImageButton.setVisibility(View.GONE);

                // Without a route there are no directions to list, so buddies are shown instead.
                if (route != null) {
                    // has directions
                    mCardItemOptionImageButton2.setVisibility(View.VISIBLE);
                    showTableView();
                    hideCollectionView();
                } else {
                    // has no directions table items
                    mCardItemOptionImageButton2.setVisibility(View.GONE);
                    hideTableView();
                    showCollectionView();
                }
            }
        }
    }

    /* ************** menu selections ************** */

    private void selectCarpoolers() {

        // Polls every 300 ms until the matches fetch ends, with no limit on retries. The
        // no-argument Handler posts to the calling thread's looper, so this must run on a thread
        // that has one.
        if (Matches.get().isGettingMatches()) {
            // check back in 1/3 second
            new Handler().postDelayed(this::selectCarpoolers, 300);
            return;
        }

        // remove the user's route from the map
        hideUsersRoute();

        // setup menu item's activity indicator
        mCarpoolProgressBar.setVisibility(View.VISIBLE);
        mCarpoolTextView.setVisibility(View.GONE);

        Matches.get().fetchCarpoolers(getActivity(), new Matches.MatchesCallbackInterface() {
            @Override
            public void doneFetchingMatches(Exception exception) {

                // Once the fragment is detached the result is dropped. Otherwise it is moved to
                // the UI thread because views are updated.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // turn off activity indicator
                            mCarpoolProgressBar.setVisibility(View.GONE);
                            mCarpoolTextView.setVisibility(View.VISIBLE);

                            if (exception == null) {
                                showCarpoolers();
                                turnOnParkAndRideLots();
                            } else {
                                showOKAlert(getString(R.string.trip_planner_matches_error_alert_title), getString(R.string.trip_planner_matches_error_alert_message));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Does nothing if the user chose the lots setting or it is already on. The option is set
     * before the fetch, so a second call during the fetch does not start another one.
     */
    private void turnOnParkAndRideLots() {

        // turn on park and rides unless the user set them

        Runnable runnable = () -> {

            if (!mUserSelectedParkAndRideLots) {
                if (!Matches.get().getMapOptions().isParkRideLots()) {

                    Matches.get().getMapOptions().setParkRideLots(true);

                    SpecialLocations.get().fetchSpecialLocations(getActivity(), new SpecialLocations.FetchSpecialLocationsCallbackInterface() {
                        @Override
                        public void doneFetchingSpecialLocations(Exception exception) {

                            // The map is redrawn whether or not the fetch failed.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateMap();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };

        // run fetch in background
        Executors.newSingleThreadExecutor().execute(runnable);
    }

    /**
     * Counterpart of turnOnParkAndRideLots. It needs no fetch, only a redraw, and also leaves a
     * user-chosen setting alone.
     */
    private void turnOffParkAndRideLots() {

        // turn off Park and Rides unless the user set them

        Runnable runnable = () -> {

            if (!mUserSelectedParkAndRideLots) {
                if (Matches.get().getMapOptions().isParkRideLots()) {

                    Matches.get().getMapOptions().setParkRideLots(false);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // update the map on the UI thread
                                updateMap();
                            }
                        });
                    }
                }
            }
        };

        // run in background
        Executors.newSingleThreadExecutor().execute(runnable);
    }

    private void selectVanpools() {

        if (Matches.get().isGettingMatches()) {

            // still fetching matches, check again in 1/3 second
            new Handler().postDelayed(this::selectVanpools, 300);
            return;
        }

        // remove the user's route from the map
        hideUsersRoute();
        // setup activity indicator
        mVanpoolProgressBar.setVisibility(View.VISIBLE);
        mVanpoolTextView.setVisibility(View.GONE);

        // fetch providers first, then vanpools
        if (getActivity() != null) {
            // Vanpools are fetched only after providers load successfully. Either failure resets
            // the indicator and shows the same alert.
            VanpoolProviders.get().fetchProviders(getActivity(), new VanpoolProviders.VanpoolProvidersCallbackInterface() {
                @Override
                public void doneFetchingProviders(Exception exception) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (exception == null) {

                                    Matches.get().fetchVanpools(getActivity(), new Matches.MatchesCallbackInterface() {
                                        @Override
                                        public void doneFetchingMatches(Exception exception1) {

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // turn off activity indicator
                                                        mVanpoolProgressBar.setVisibility(View.GONE);
                                                        mVanpoolTextView.setVisibility(View.VISIBLE);

                                                        if (exception1 == null) {
                                                            showVanpools();

                                                            // turn on park/ride lots map option
                                                            turnOnParkAndRideLots();
                                                        } else {

                                                            // show alert box
                                                            showOKAlert(getString(R.string.trip_planner_matches_error_alert_title), getString(R.string.trip_planner_vanpool_matches_error_alert_message));
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });

                                } else {

                                    // turn off activity indicator
                                    mVanpoolProgressBar.setVisibility(View.GONE);
                                    mVanpoolTextView.setVisibility(View.VISIBLE);

                                    // show alert box
                                    showOKAlert(getString(R.string.trip_planner_matches_error_alert_title), getString(R.string.trip_planner_vanpool_matches_error_alert_message));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void selectVolunteerProviders() {

        // Waits on the volunteer provider fetch, not on the matches fetch the other selections
        // wait for.
        if (Matches.get().isGettingVolunteerProviders()) {
            // check back in 1/3 second
            new Handler().postDelayed(this::selectVolunteerProviders, 300);
            return;
        }

        showVolunteerProviders();
    }

    private void selectTransit() {

        if (Matches.get().isGettingMatches()) {
            // check back in 1/3 second
            new Handler().postDelayed(this::selectTransit, 300);
            return;
        }

        // remove the user's route from the map
        // and turn off park/ride lots
        hideUsersRoute();
        turnOffParkAndRideLots();
        showTransit();
    }

    private void selectBike() {

        if (Matches.get().isGettingMatches()) {
            // check back in 1/3 second
            new Handler().postDelayed(this::selectBike, 300);
            return;
        }

        // remove the user's route from the map
        // and turn off park/ride lots
        hideUsersRoute();
        turnOffParkAndRideLots();
        showBike();
    }

    private void selectWalk() {

        if (Matches.get().isGettingMatches()) {
            // check back in 1/3 second
            new Handler().postDelayed(this::selectWalk, 300);
            return;
        }

        // remove the user's route from the map
        // and turn off park/ride lots
        hideUsersRoute();
        turnOffParkAndRideLots();
        showWalk();
    }
}
