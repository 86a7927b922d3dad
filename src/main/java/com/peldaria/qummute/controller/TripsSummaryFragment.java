/*
 * Shows the user's completed-trip summary from the TripsSummary singleton as a list with one row
 * per trip mode, then a total row and a footer with a multimode switch. onResume starts a summary
 * fetch and shows a loading dialog. The EventBus result handlers then rebuild mListItems through
 * updateSectionsAndTitle and refresh the menu and the adapter. The options menu switches the
 * figure shown in every row between trips, miles and calories. Tapping a row that has trips opens
 * TripsCompletedFragment for that mode. Adapter creation waits while a fragment animation runs and
 * resumes when it ends.
 */
package com.peldaria.qummute.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.TripsModeSummary;
import com.peldaria.qummute.model.TripsSummary;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Some state lasts as long as the fragment: arguments, metric, multimode flag, row list and
 * adapter. The rest is tied to the view: recycler, dialog and cached holders, which onCreateView
 * sets and onDestroyView partly clears.
 */
public class TripsSummaryFragment extends BaseFragment {

    private static final String TAG = "QM_TripsSummaryFragment";
    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String ARGUMENT_GOTO_COMPLETED_TRIPS = "go_to_completed_trips";
    private static final String ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE = "preselected_completed_trips_mode";

    // Summary metric to show (trips, miles, or calories)
    private final static int SHOW_TRIPS = 1; // trips
    /**
     * mMetricToShow holds one of these three values; setTitle and TitleIconDetailViewHolder.bind
     * switch on them, so any other value leaves the title and the detail text unchanged.
     */
    private final static int SHOW_MILES = 2; // miles
    private final static int SHOW_CALORIES = 3; // calories

    // List items
    private final static int LIST_ITEM_RIDESHARE_DRIVER= 2;
    /**
     * Like LIST_ITEM_RIDESHARE_DRIVER above, these values are what mListItems stores in row order;
     * each maps to one view type in getItemViewType and to one cached holder field in
     * onCreateViewHolder and onBindViewHolder.
     */
    private final static int LIST_ITEM_RIDESHARE_RIDER = 3;
    private final static int LIST_ITEM_TRANSIT = 4;
    private final static int LIST_ITEM_WALK = 5;
    private final static int LIST_ITEM_BIKE = 6;
    private final static int LIST_ITEM_TELECOMMUTE = 7;
    private final static int LIST_ITEM_BROWN_BAG = 8;
    private final static int LIST_ITEM_COMP_WORK_WEEK = 9;
    private final static int LIST_ITEM_MULTI_MODE = 10;
    private final static int LIST_ITEM_DRIVE_ALONE = 11;
    private final static int LIST_ITEM_SCOOTER = 12;
    private final static int LIST_ITEM_TOTAL = 13;
    private final static int LIST_ITEM_FOOTER = 14;

    // Recycler view types
    private final static int RECYCLER_VIEW_TYPE_RIDESHARE_DRIVER= 52;
    /**
     * Each view type equals its list item value plus 50, but getItemViewType maps them through an
     * explicit switch, so nothing depends on that offset.
     */
    private final static int RECYCLER_VIEW_TYPE_RIDESHARE_RIDER = 53;
    private final static int RECYCLER_VIEW_TYPE_TRANSIT = 54;
    private final static int RECYCLER_VIEW_TYPE_WALK = 55;
    private final static int RECYCLER_VIEW_TYPE_BIKE = 56;
    private final static int RECYCLER_VIEW_TYPE_TELECOMMUTE = 57;
    private final static int RECYCLER_VIEW_TYPE_BROWN_BAG = 58;
    private final static int RECYCLER_VIEW_TYPE_COMP_WORK_WEEK = 59;
    private final static int RECYCLER_VIEW_TYPE_MULTI_MODE = 60;
    private final static int RECYCLER_VIEW_TYPE_DRIVE_ALONE = 61;
    private final static int RECYCLER_VIEW_TYPE_SCOOTER = 62;
    private final static int RECYCLER_VIEW_TYPE_TOTAL = 63;
    private final static int RECYCLER_VIEW_TYPE_FOOTER = 64;

    /**
     * Read from the arguments in onCreate; showCompletedTrips clears it, so the jump to completed
     * trips happens at most once.
     */
    private boolean mGotoCompletedTrips;
    /**
     * True between the start and end of the fragment's transition animation; while it is set,
     * updateAdapter does not create the adapter.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when adapter creation was deferred during an animation; onAnimationEnd checks it and
     * calls updateAdapter again.
     */
    private boolean mRefreshAdapter;
    /**
     * Controls whether mode 14 summaries get their own row and is passed to fetchSummary. It is
     * persisted under the multimode preference key and toggled by the footer switch.
     */
    private boolean mShowMultiMode;
    /**
     * Read from the arguments in onCreate, or 0 when no arguments exist. onResume sets it to -1
     * after using it, so later resumes skip the jump.
     */
    private int mPreselectedCompletedTripsMode;
    /**
     * Starts at SHOW_TRIPS in every onCreate and changes only through the options menu.
     */
    private int mMetricToShow;
    /**
     * Trip mode passed to TripsCompletedFragment: the tapped summary's mode, the preselected mode,
     * or 0 for the total row.
     */
    private int mSelectedTripsMode;

    /**
     * Row order as list item values. updateAdapter passes this same list object to the adapter,
     * and updateSectionsAndTitle refills it in place, so both always see the same contents.
     */
    private List<Integer> mListItems;
    /**
     * Menu received in onCreateMenu; updateOptionsMenu clears and reinflates it, which is why the
     * three item fields below are looked up again each time.
     */
    private Menu mOptionsMenu;
    /**
     * These three items are compared by identity in onMenuItemSelected and stay null until the
     * menu has been inflated.
     */
    private MenuItem mMilesMenuItem;
    private MenuItem mTripsMenuItem;
    private MenuItem mCaloriesMenuItem;
    private RecyclerView mRecyclerView;
    private SummaryAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Loading dialog shown by fetchCompletedTrips and hidden by both result handlers and by
     * onPause; onDestroyView dismisses it.
     */
    private SystemActivityDialog mSystemActivityDialog;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;

    // View holders
    private TitleIconDetailViewHolder mRideshareDriverView;
    /**
     * Like mRideshareDriverView, each field caches the single holder for one row kind.
     * onCreateViewHolder builds it once and onBindViewHolder binds through it, and onDestroyView
     * nulls it so a new view gets fresh holders.
     */
    private TitleIconDetailViewHolder mRideshareRiderView;
    private TitleIconDetailViewHolder mTransitView;
    private TitleIconDetailViewHolder mWalkView;
    private TitleIconDetailViewHolder mBikeView;
    private TitleIconDetailViewHolder mTelecommuteView;
    private TitleIconDetailViewHolder mBrownBagView;
    private TitleIconDetailViewHolder mCompWorkWeekView;
    private TitleIconDetailViewHolder mMultiModeView;
    private TitleIconDetailViewHolder mDriveAloneView;
    private TitleIconDetailViewHolder mScooterView;
    private TitleIconDetailViewHolder mTotalView;
    /**
     * Single cached footer holder, created by the default branch of onCreateViewHolder.
     */
    private FooterViewHolder mFooterView;

    /**
     * With gotoCompletedTrips true and a mode of 0 or more, the first onResume opens completed
     * trips for that mode. For example, newInstance(true, 7) opens mode 7.
     */
    public static TripsSummaryFragment newInstance(boolean gotoCompletedTrips, int preselectedMode) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_GOTO_COMPLETED_TRIPS, gotoCompletedTrips);
        args.putInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE, preselectedMode);
        TripsSummaryFragment tripsFragment = new TripsSummaryFragment();
        tripsFragment.setArguments(args);
        return tripsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is created without newInstance; the fields then
        // keep false and 0, so no jump happens.
        Bundle args = getArguments();
        if (args != null) {
            mGotoCompletedTrips = args.getBoolean(ARGUMENT_GOTO_COMPLETED_TRIPS);
            mPreselectedCompletedTripsMode = args.getInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE);
        }
        mMetricToShow = SHOW_TRIPS;
        mListItems = new ArrayList<>();

        // Trip mode 14 is the multimode trip mode.
        if (mGotoCompletedTrips && mPreselectedCompletedTripsMode == 14) {
            mShowMultiMode = true;
            // apply() updates the in-memory preferences at once, so the read just below sees true
            // when a user id is stored.
            saveMultimodeSummaryPreference(mShowMultiMode);
        }

        if (getActivity() != null) {
            SharedPreferences userInfo = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // When a user id key is stored, the persisted flag overrides the value set above.
            // Otherwise mShowMultiMode stays false unless the preselected-multimode case set it.
            if (userInfo.contains("User Default Key User Id")) mShowMultiMode = userInfo.getBoolean("User Default Key Show Completed Multimode Trips", false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // EventBus throws if the same subscriber registers twice, so this call must stay paired
        // with the unregister in onDestroyView.
        EventBus.getDefault().register(this);

        // Inflate the list fragment view
        View v = inflater.inflate(R.layout.fragment_list_recycler_view, container, false);

        // Match the activity background color.
        matchActivityBackgroundColor(v);

        // Configure the recycler view.
        mRecyclerView = v.findViewById(R.id.list_fragment_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Configure the refresh layout and set the listener.
        mSwipeRefreshLayout = v.findViewById(R.id.list_swipe_refresh_layout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe starts a refresh only when no summary request is running; the spinner is
                // then stopped by the result handlers.
                if (!TripsSummary.get().isGettingSummary()) {
                    refreshCompletedTrips();
                } else {
                    // A request is already running here. The spinner is stopped only while the
                    // progress bar is visible; otherwise it keeps spinning until a result message
                    // arrives.
                    if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        // Set the empty list text.
        mEmptyListTextView = v.findViewById(R.id.list_fragment_empty_text_view);

        // Configure the progress bar.
        mRecyclerProgressBar = v.findViewById(R.id.list_recycler_progress_bar);
        // Starts visible; updateProgressBar sets the real state on the first updateUI.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Set up the system dialog.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Setup the menu
        requireActivity().addMenuProvider(new MenuProvider() {
            /**
             * Stores the menu and fills it with the summary menu items.
             *
             * @param menu menu spec
             * @param menuInflater inflater
             */
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                // Runs whenever the host rebuilds the menu, so the items and their visibility
                // follow the current summary.
                updateOptionsMenu();
            }

            /**
             * Switches the metric shown when one of the summary menu items is selected.
             *
             * @param menuItem the menu item that was selected
             * @return <code>true</code> if the given menu item is handled here,
             * <code>false</code> otherwise.
             */
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Each branch changes the metric, then retitles and rebinds every row; any other
                // item returns false so other menu providers can handle it.
                if (menuItem == mTripsMenuItem) {
                    mMetricToShow = SHOW_TRIPS;
                    setTitle();
                    updateUI();
                    return true;
                } else if (menuItem == mMilesMenuItem) {
                    mMetricToShow = SHOW_MILES;
                    setTitle();
                    updateUI();
                    return true;
                } else if (menuItem == mCaloriesMenuItem) {
                    mMetricToShow = SHOW_CALORIES;
                    setTitle();
                    updateUI();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        // The menu provider is bound to the view lifecycle owner, so it is removed when this view
        // is destroyed and is not added twice when the view is recreated.
        return v;
    }

    /**
     * Called from onCreateMenu and onResume. Clearing before inflating keeps the summary items
     * from being added twice, and the item fields are then refreshed from the new menu.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
            getActivity().getMenuInflater().inflate(R.menu.menu_summary_view, mOptionsMenu);
            mMilesMenuItem = mOptionsMenu.findItem(R.id.action_summary_menu_show_miles);
            mTripsMenuItem = mOptionsMenu.findItem(R.id.action_summary_menu_show_trips);
            mCaloriesMenuItem = mOptionsMenu.findItem(R.id.action_summary_menu_show_calories);
            updateOptionMenuItems();
        }
    }

    private void updateOptionMenuItems() {
        // Nothing to update until all three items exist, for example before onCreateMenu has run.
        if (mTripsMenuItem == null || mMilesMenuItem == null || mCaloriesMenuItem == null) return;
        // Until the summary has an updated date, all three metric items are hidden and disabled;
        // once a result sets the date, onGotTripsSummaryMessage shows them.
        if (TripsSummary.get().getUpdatedDate() == null) {
            mTripsMenuItem.setVisible(false);
            mTripsMenuItem.setEnabled(false);
            mMilesMenuItem.setVisible(false);
            mMilesMenuItem.setEnabled(false);
            mCaloriesMenuItem.setVisible(false);
            mCaloriesMenuItem.setEnabled(false);
        } else {
            mTripsMenuItem.setVisible(true);
            mTripsMenuItem.setEnabled(true);
            mMilesMenuItem.setVisible(true);
            mMilesMenuItem.setEnabled(true);
            mCaloriesMenuItem.setVisible(true);
            mCaloriesMenuItem.setEnabled(true);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only a real animation resource gets the listener that tracks mFragmentAnimating; a value
        // of 0 or less uses the default, which leaves the flag untouched.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Replays the adapter setup that updateAdapter deferred while the animation
                    // ran.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return anim;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything in onResume after the super call runs only when updateTripsFragment() returns
        // true.
        if (updateTripsFragment()) {
            showActionBar();
            updateOptionsMenu();

            // If we should go straight to the completed trips for a specific mode
            if (mGotoCompletedTrips && mPreselectedCompletedTripsMode >= 0) {
                // The mode is copied before the field is reset to -1, and showCompletedTrips
                // clears mGotoCompletedTrips, so returning to this screen does not reopen
                // completed trips.
                mSelectedTripsMode = mPreselectedCompletedTripsMode;
                mPreselectedCompletedTripsMode = -1;
                showCompletedTrips();
            }

            // These steps still run after showCompletedTrips, so the title, rows and summary fetch
            // are prepared for when the user comes back.
            setTitle();
            updateSectionsAndTitle();
            updateUI();
            // Shows the loading dialog and starts the request; the outcome arrives later through
            // one of the two EventBus handlers below.
            fetchCompletedTrips();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the dialog on pause; if a result arrives later, its handler calls hide again.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These holders wrap views of the destroyed hierarchy. Nulling them makes
        // onCreateViewHolder inflate new ones for the next view instead of returning stale rows.
        mRideshareDriverView = null;
        mRideshareRiderView = null;
        mTransitView = null;
        mWalkView = null;
        mBikeView = null;
        mMultiModeView = null;
        mTelecommuteView = null;
        mBrownBagView = null;
        mCompWorkWeekView = null;
        mDriveAloneView = null;
        mScooterView = null;
        mTotalView = null;
        mFooterView = null;
        // Dismissed rather than hidden because the dialog is built again in the next onCreateView.
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns without an activity. Passing mShowMultiMode makes the fetched summary match the
     * current switch state.
     */
    private void fetchCompletedTrips() {
        if (getActivity() == null) return;
        mSystemActivityDialog.showLoading(false);
        TripsSummary.get().fetchSummary(getActivity(), mShowMultiMode);
    }

    private void refreshCompletedTrips() {
        // Shows no loading dialog, since the swipe spinner already shows progress; the result
        // handlers stop that spinner.
        TripsSummary.get().refreshSummary(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripsSummaryMessage(TripsSummary.GotTripsSummaryMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        updateSectionsAndTitle();
        updateOptionMenuItems();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripsSummaryMessage(TripsSummary.FailedToGetTripsSummaryMessage message) {
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.trips_failed_to_get_summary_title));
        builder.setMessage(getString(R.string.trips_failed_to_get_summary_message));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismissFragment();
            }
        });
        builder.show();
    }

    /**
     * Writes with apply(), which updates memory at once and saves to disk later; does nothing
     * without an activity.
     */
    private void saveMultimodeSummaryPreference(boolean showMultimodeTrips) {
        if (getActivity() == null) return;
        SharedPreferences.Editor userInfo = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
        if (userInfo != null) {
            userInfo.putBoolean("User Default Key Show Completed Multimode Trips", showMultimodeTrips);
            userInfo.apply();
        }
    }

    /**
     * Builds one row per distinct list item, in the order the summary's entries first map to it,
     * then adds the total and footer rows. For example, modes [7, 5, 18, 14] with multimode hidden
     * give [WALK, RIDESHARE_RIDER, TOTAL, FOOTER].
     */
    private void updateSectionsAndTitle() {
        List<Integer> sections = new ArrayList<>();

        // Without an updated date the list ends up empty, and updateAdapter then returns early.
        if (TripsSummary.get().getUpdatedDate() != null) {
            for (int i = 0; i < TripsSummary.get().getSummary().size(); i++) {
                int item = listItemForPosition(i);
                // Skips -1 for unmapped entries and drops duplicates, since modes 5 and 18 share
                // one row. This keeps each row kind at most once, which the single cached holder
                // per kind requires.
                if (item >= 0 && !sections.contains(item)) {
                    sections.add(item);
                }
            }
            sections.add(LIST_ITEM_TOTAL);
            sections.add(LIST_ITEM_FOOTER);
        }

        // Cleared and refilled in place rather than replaced, so the adapter's reference stays
        // valid.
        mListItems.clear();
        mListItems.addAll(sections);
    }

    /**
     * Maps the summary entry at position to its row kind. It returns -1 when position is past the
     * end, when the mode is not listed, or for mode 14 while multimode is hidden.
     */
    private int listItemForPosition(int position) {
        if (position < TripsSummary.get().getSummary().size()) {
            TripsModeSummary summary = TripsSummary.get().getSummary().get(position);
            // Map the summary's trip mode to its list item.
            switch (summary.getMode()) {
                case 7:
                    return LIST_ITEM_WALK;
                case 6:
                    return LIST_ITEM_BIKE;
                case 4:
                    return LIST_ITEM_RIDESHARE_DRIVER;
                case 5:
                case 18:
                    return LIST_ITEM_RIDESHARE_RIDER;
                case 13:
                    return LIST_ITEM_TRANSIT;
                case 8:
                    return LIST_ITEM_TELECOMMUTE;
                case 15:
                    return LIST_ITEM_BROWN_BAG;
                case 12:
                    return LIST_ITEM_COMP_WORK_WEEK;
                case 14:
                    if (mShowMultiMode) return LIST_ITEM_MULTI_MODE;
                    else return -1;
                case 16:
                    return LIST_ITEM_DRIVE_ALONE;
                case 17:
                    return LIST_ITEM_SCOOTER;
            }
        }

        return -1;
    }

    /**
     * Returns the index of the first summary entry shown in listItem's row, or the summary's size
     * when no entry maps to it, as for the total row.
     */
    private int summaryIndexForListItem(int listItem) {
        // Scans in summary order, for example modes [6, 5, 18]. RIDESHARE_RIDER gives 1, so only
        // the mode 5 entry's numbers show in that row, and TOTAL gives 3.
        for (int i = 0; i < TripsSummary.get().getSummary().size(); i++) {
            if (listItemForPosition(i) == listItem) return i;
        }
        return TripsSummary.get().getSummary().size();
    }

    /**
     * Does nothing unless updateTripsFragment() returns true and an activity exists; a metric
     * value outside the three constants leaves the title as it was.
     */
    private void setTitle() {
        if (updateTripsFragment() && getActivity() != null) {
            switch(mMetricToShow) {
                case SHOW_TRIPS:
                    getActivity().setTitle(getString(R.string.trips_fragment_title_trips));
                    break;
                case SHOW_MILES:
                    getActivity().setTitle(getString(R.string.trips_fragment_title_miles));
                    break;
                case SHOW_CALORIES:
                    getActivity().setTitle(getString(R.string.trips_fragment_title_calories));
                    break;
            }
        }
    }

    /**
     * Progress bar first, then adapter. Both read the current mListItems and mMetricToShow, so
     * callers set those before calling this.
     */
    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // The bar follows the user profile request, not the summary request, and the empty-list
        // text is cleared in both branches.
        if (User.get(getActivity()).isGettingProfile()) {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        } else {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * There are four outcomes. With no attachment or no rows, nothing changes. With no adapter,
     * one is created, or creation is deferred while animating. With an adapter but a new recycler
     * from a recreated view, it is reattached. Otherwise all rows are rebound.
     */
    private void updateAdapter() {
        if (!isAdded() || mListItems == null || mListItems.isEmpty()) return;

        if (mAdapter == null) {
            if (!mFragmentAnimating) {
                mAdapter = new SummaryAdapter(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        } else {
            // mAdapter outlives onDestroyView, so a new recycler view has no adapter until this
            // branch attaches the existing one.
            if (mRecyclerView.getAdapter() == null) {
                mAdapter.setListItems(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.setListItems(mListItems);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The flag is cleared before navigating so that later onResume calls do not repeat the jump.
     */
    private void showCompletedTrips() {
        mGotoCompletedTrips = false;
        showFragment(TripsCompletedFragment.newInstance(mSelectedTripsMode), false);
    }

    /**
     * Base holder that inflates the given layout and registers itself as its item's click
     * listener; its default onClick does nothing.
     */
    private static abstract class SummaryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SummaryViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int layout) {
            super(inflater.inflate(layout, viewGroup, false));
            itemView.setOnClickListener(this);
        }

        /**
         * Because this bind is private, the subclass bind methods hide it rather than override it.
         * onBindViewHolder calls bind on the typed holder fields, so the subclass version is the
         * one that runs.
         */
        private void bind(int listItem) {
            // Subclasses may overwrite this tag; TitleIconDetailViewHolder replaces it with the
            // summary index of its row.
            itemView.setTag(listItem);
        }

        /**
         * The footer keeps this no-op; only TitleIconDetailViewHolder reacts to taps.
         */
        public void onClick(View view) { }
    }

    /**
     * Row with an icon, title and detail number. Icon and title are set once in the constructor
     * because each holder is cached for one list item, while bind refreshes only the number.
     */
    private class TitleIconDetailViewHolder extends SummaryViewHolder {
        private final TextView mDetailTextView;

        private TitleIconDetailViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem) {
            super(inflater, viewGroup, R.layout.template_title_icon_detail);
            itemView.setOnClickListener(this);

            ImageView icon = itemView.findViewById(R.id.title_icon_detail_icon_image_view);
            TextView titleTextView = itemView.findViewById(R.id.title_icon_detail_title_text_view);
            mDetailTextView = itemView.findViewById(R.id.title_icon_detail_detail_text_view);
            ConstraintLayout layout = itemView.findViewById(R.id.title_icon_detail_constraint_layout);
            // Default row background; the total row replaces it below with the title bar color.
            if (getActivity() != null) layout.setBackgroundColor(getActivity().getColor(R.color.color_button_up_bg));

            switch (listItem) {
                case LIST_ITEM_WALK:
                    icon.setImageResource(R.drawable.mode_icon_walking);
                    titleTextView.setText(getString(R.string.trip_mode_walking));
                    break;
                case LIST_ITEM_BIKE:
                    icon.setImageResource(R.drawable.mode_icon_bike);
                    titleTextView.setText(getString(R.string.trip_mode_bike));
                    break;
                // Driver and rider rows share the same icon and title, so they look alike even
                // though they come from different modes.
                case LIST_ITEM_RIDESHARE_DRIVER:
                case LIST_ITEM_RIDESHARE_RIDER:
                    icon.setImageResource(R.drawable.mode_icon_carpool);
                    titleTextView.setText(getString(R.string.trip_mode_rideshare));
                    break;
                case LIST_ITEM_TRANSIT:
                    icon.setImageResource(R.drawable.mode_icon_public_transit);
                    titleTextView.setText(getString(R.string.trip_mode_transit));
                    break;
                case LIST_ITEM_TELECOMMUTE:
                    icon.setImageResource(R.drawable.mode_icon_telecommute);
                    titleTextView.setText(getString(R.string.trip_mode_telecommute));
                    break;
                case LIST_ITEM_BROWN_BAG:
                    icon.setImageResource(R.drawable.mode_icon_brownbag);
                    titleTextView.setText(getString(R.string.trip_mode_brown_bag));
                    break;
                case LIST_ITEM_COMP_WORK_WEEK:
                    icon.setImageResource(R.drawable.mode_icon_compress_work_week);
                    titleTextView.setText(getString(R.string.trip_mode_compressed_work_week));
                    break;
                case LIST_ITEM_SCOOTER:
                    icon.setImageResource(R.drawable.mode_icon_scooter);
                    titleTextView.setText(getString(R.string.trip_mode_scooter));
                    break;
                case LIST_ITEM_MULTI_MODE:
                    icon.setImageResource(R.drawable.mode_icon_multimode);
                    titleTextView.setText(getString(R.string.trip_mode_multimode));
                    break;
                case LIST_ITEM_DRIVE_ALONE:
                    icon.setImageResource(R.drawable.mode_icon_drivealone);
                    titleTextView.setText(getString(R.string.trip_mode_drivealone));
                    break;
                case LIST_ITEM_TOTAL:
                    if (getActivity() != null) layout.setBackgroundColor(getActivity().getColor(R.color.color_title_bar_bg));
                    // The total row has no icon; GONE also frees the icon's space in the layout.
                    icon.setVisibility(View.GONE);
                    icon.setImageDrawable(null);
                    titleTextView.setText(getString(R.string.trips_fragment_total_title));
                    break;
            }
        }

        /**
         * The tag is the index of the first summary entry that maps to listItem; the total row,
         * which no entry maps to, gets the summary's size and shows totals.
         */
        private void bind(int listItem) {
            super.bind(listItem);
            int tag = summaryIndexForListItem(listItem);
            // Overwrites the list item tag set by super.bind; onClick reads this index.
            itemView.setTag(tag);

            // The tag is never negative, since summaryIndexForListItem returns either an index or
            // the summary's size; an index below the size selects a mode entry, and the size
            // selects totals.
            if (tag >= 0) {
                if (tag < TripsSummary.get().getSummary().size()) {
                    TripsModeSummary summary = TripsSummary.get().getSummary().get(tag);
                    // Positive values use the toggle color and others the dark text color. A
                    // per-mode row shows "-" for zero calories, while the total row formats its
                    // total even when it is zero.
                    switch (mMetricToShow) {
                        case SHOW_TRIPS:
                            mDetailTextView.setText(Format.get().numberWithSignificantDigits(summary.getTrips(), 0));
                            if (getActivity() != null) {
                                mDetailTextView.setTextColor(summary.getTrips() > 0 ? getActivity().getColor(R.color.color_toggle) : getActivity().getColor(R.color.color_text_dark));
                            }
                            break;
                        case SHOW_MILES:
                            mDetailTextView.setText(Format.get().numberWithSignificantDigits(summary.getMiles(), 0));
                            if (getActivity() != null) {
                                mDetailTextView.setTextColor(summary.getMiles() > 0 ? getActivity().getColor(R.color.color_toggle) : getActivity().getColor(R.color.color_text_dark));
                            }
                            break;
                        case SHOW_CALORIES:
                            mDetailTextView.setText(summary.getCalories() > 0 ? Format.get().numberWithSignificantDigits(summary.getCalories(), 0) : "-");
                            if (getActivity() != null) {
                                mDetailTextView.setTextColor(summary.getCalories() > 0 ? getActivity().getColor(R.color.color_toggle) : getActivity().getColor(R.color.color_text_dark));
                            }
                            break;
                    }
                } else {
                    // The total row reads the summary-wide totals instead of any single entry.
                    switch (mMetricToShow) {
                        case SHOW_TRIPS:
                            mDetailTextView.setText(Format.get().numberWithSignificantDigits(TripsSummary.get().getTotalTrips(), 0));
                            if (getActivity() != null) {
                                mDetailTextView.setTextColor(TripsSummary.get().getTotalTrips() > 0 ? getActivity().getColor(R.color.color_toggle) : getActivity().getColor(R.color.color_text_dark));
                            }
                            break;
                        case SHOW_MILES:
                            mDetailTextView.setText(Format.get().numberWithSignificantDigits(TripsSummary.get().getTotalMiles(), 0));
                            if (getActivity() != null) {
                                mDetailTextView.setTextColor(TripsSummary.get().getTotalMiles() > 0 ? getActivity().getColor(R.color.color_toggle) : getActivity().getColor(R.color.color_text_dark));
                            }
                            break;
                        case SHOW_CALORIES:
                            mDetailTextView.setText(Format.get().numberWithSignificantDigits(TripsSummary.get().getTotalCalories(), 0));
                            if (getActivity() != null) {
                                mDetailTextView.setTextColor(TripsSummary.get().getTotalCalories() > 0 ? getActivity().getColor(R.color.color_toggle) : getActivity().getColor(R.color.color_text_dark));
                            }
                            break;
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The tag is the summary index set in bind. Rows with no trips ignore taps.
            int tag = (int) view.getTag();
            if (tag >= 0) {
                if (tag < TripsSummary.get().getSummary().size()) {
                    TripsModeSummary summary = TripsSummary.get().getSummary().get(tag);
                    if (summary.getTrips() > 0) {
                        // Opens the first summary entry that maps to this row, so for the rider
                        // row the mode is whichever of 5 and 18 comes first.
                        mSelectedTripsMode = summary.getMode();
                        showCompletedTrips();
                    }
                } else {
                    if (TripsSummary.get().getTotalTrips() > 0) {
                        // Mode 0 is what the total row passes to TripsCompletedFragment, in place
                        // of any single mode.
                        mSelectedTripsMode = 0;
                        showCompletedTrips();
                    }
                }
            }
        }
    }

    /**
     * Footer row whose multimode switch persists the choice and refetches the summary; its layout
     * is inflated once per view, since the holder is cached.
     */
    private class FooterViewHolder extends SummaryViewHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
            super(inflater, viewGroup, R.layout.template_summary_footer);

            TextView label = itemView.findViewById(R.id.summary_footer_label_text_view);
            SwitchCompat multimodeSwitch = itemView.findViewById(R.id.summary_footer_switch_view);
            // Set before the listener is attached, so showing the saved state does not start a
            // fetch.
            multimodeSwitch.setChecked(mShowMultiMode);

            // INVISIBLE rather than GONE keeps the footer's height the same whether or not the
            // switch shows.
            if (TripsSummary.get().isHasMultiModeTrip()) {
                multimodeSwitch.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
            } else {
                multimodeSwitch.setVisibility(View.INVISIBLE);
                label.setVisibility(View.INVISIBLE);
            }

            multimodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Persists the choice and refetches with the new flag. The result handler then
                    // rebuilds the rows, adding or removing the multimode row.
                    mShowMultiMode = isChecked;
                    saveMultimodeSummaryPreference(mShowMultiMode);
                    mSystemActivityDialog.showLoading(false);
                    fetchCompletedTrips();
                }
            });
            // Must come after the base constructor, because setting a click listener there makes
            // the item clickable; this call turns that off again for the footer.
            itemView.setClickable(false);
        }

        /**
         * Only stores the list item as the tag; the switch state is set once in the constructor.
         */
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Uses the fragment's cached holders instead of the holders RecyclerView passes in, which
     * works only because each row kind appears at most once in the list.
     */
    private class SummaryAdapter extends RecyclerView.Adapter<SummaryViewHolder> {
        List<Integer> mListItems;

        private SummaryAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public SummaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_RIDESHARE_DRIVER:
                    if (mRideshareDriverView == null) mRideshareDriverView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_RIDESHARE_DRIVER);
                    return mRideshareDriverView;
                case RECYCLER_VIEW_TYPE_RIDESHARE_RIDER:
                    if (mRideshareRiderView == null) mRideshareRiderView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_RIDESHARE_RIDER);
                    return mRideshareRiderView;
                case RECYCLER_VIEW_TYPE_TRANSIT:
                    if (mTransitView == null) mTransitView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_TRANSIT);
                    return mTransitView;
                case RECYCLER_VIEW_TYPE_WALK:
                    if (mWalkView == null) mWalkView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_WALK);
                    return mWalkView;
                case RECYCLER_VIEW_TYPE_BIKE:
                    if (mBikeView == null) mBikeView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_BIKE);
                    return mBikeView;
                case RECYCLER_VIEW_TYPE_TELECOMMUTE:
                    if (mTelecommuteView == null) mTelecommuteView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_TELECOMMUTE);
                    return mTelecommuteView;
                case RECYCLER_VIEW_TYPE_BROWN_BAG:
                    if (mBrownBagView == null) mBrownBagView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_BROWN_BAG);
                    return mBrownBagView;
                case RECYCLER_VIEW_TYPE_COMP_WORK_WEEK:
                    if (mCompWorkWeekView == null) mCompWorkWeekView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_COMP_WORK_WEEK);
                    return mCompWorkWeekView;
                case RECYCLER_VIEW_TYPE_MULTI_MODE:
                    if (mMultiModeView == null) mMultiModeView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_MULTI_MODE);
                    return mMultiModeView;
                case RECYCLER_VIEW_TYPE_DRIVE_ALONE:
                    if (mDriveAloneView == null) mDriveAloneView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_DRIVE_ALONE);
                    return mDriveAloneView;
                case RECYCLER_VIEW_TYPE_SCOOTER:
                    if (mScooterView == null) mScooterView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_SCOOTER);
                    return mScooterView;
                case RECYCLER_VIEW_TYPE_TOTAL:
                    if (mTotalView == null) mTotalView = new TitleIconDetailViewHolder(inflater, parent, LIST_ITEM_TOTAL);
                    return mTotalView;
                // Covers RECYCLER_VIEW_TYPE_FOOTER and any unknown type.
                default:
                    if (mFooterView == null) mFooterView = new FooterViewHolder(inflater, parent);
                    return mFooterView;
            }
        }

        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(@NonNull SummaryViewHolder holder, int position) {
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_RIDESHARE_DRIVER:
                    mRideshareDriverView.bind(listItem);
                    break;
                case LIST_ITEM_RIDESHARE_RIDER:
                    mRideshareRiderView.bind(listItem);
                    break;
                case LIST_ITEM_TRANSIT:
                    mTransitView.bind(listItem);
                    break;
                case LIST_ITEM_WALK:
                    mWalkView.bind(listItem);
                    break;
                case LIST_ITEM_BIKE:
                    mBikeView.bind(listItem);
                    break;
                case LIST_ITEM_TELECOMMUTE:
                    mTelecommuteView.bind(listItem);
                    break;
                case LIST_ITEM_BROWN_BAG:
                    mBrownBagView.bind(listItem);
                    break;
                case LIST_ITEM_COMP_WORK_WEEK:
                    mCompWorkWeekView.bind(listItem);
                    break;
                case LIST_ITEM_MULTI_MODE:
                    mMultiModeView.bind(listItem);
                    break;
                case LIST_ITEM_DRIVE_ALONE:
                    mDriveAloneView.bind(listItem);
                    break;
                case LIST_ITEM_SCOOTER:
                    mScooterView.bind(listItem);
                    break;
                case LIST_ITEM_TOTAL:
                    mTotalView.bind(listItem);
                    break;
                // Any list item not listed above, which in practice is LIST_ITEM_FOOTER, is bound
                // as the footer.
                default:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            switch(mListItems.get(position)) {
                case LIST_ITEM_RIDESHARE_DRIVER:
                    return RECYCLER_VIEW_TYPE_RIDESHARE_DRIVER;
                case LIST_ITEM_RIDESHARE_RIDER:
                    return RECYCLER_VIEW_TYPE_RIDESHARE_RIDER;
                case LIST_ITEM_TRANSIT:
                    return RECYCLER_VIEW_TYPE_TRANSIT;
                case LIST_ITEM_WALK:
                    return RECYCLER_VIEW_TYPE_WALK;
                case LIST_ITEM_BIKE:
                    return RECYCLER_VIEW_TYPE_BIKE;
                case LIST_ITEM_TELECOMMUTE:
                    return RECYCLER_VIEW_TYPE_TELECOMMUTE;
                case LIST_ITEM_BROWN_BAG:
                    return RECYCLER_VIEW_TYPE_BROWN_BAG;
                case LIST_ITEM_COMP_WORK_WEEK:
                    return RECYCLER_VIEW_TYPE_COMP_WORK_WEEK;
                case LIST_ITEM_MULTI_MODE:
                    return RECYCLER_VIEW_TYPE_MULTI_MODE;
                case LIST_ITEM_DRIVE_ALONE:
                    return RECYCLER_VIEW_TYPE_DRIVE_ALONE;
                case LIST_ITEM_SCOOTER:
                    return RECYCLER_VIEW_TYPE_SCOOTER;
                case LIST_ITEM_TOTAL:
                    return RECYCLER_VIEW_TYPE_TOTAL;
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * updateAdapter passes the fragment's mListItems, so this normally receives the same list
         * object the adapter already holds.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }
}
