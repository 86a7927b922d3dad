/*
 * Shows the user's completed trips in a list and lets each one be viewed, edited or deleted. On
 * each qualifying resume it requests the user's record-trip info, and either the success or the
 * failure message triggers a trip fetch through this fragment's own TripsCompleted object. The
 * fetch result messages drive updateUI, which sets the progress bar and empty-list text and
 * rebinds the adapter. Tapping a row stores it in mSelectedTrip and opens a bottom sheet whose
 * actions lead to RecordTripFragment or to a confirmed delete, after which the list is fetched
 * again. EventBus subscriptions run from onCreateView until onDestroyView, and adapter updates
 * that arrive during a fragment animation wait until it ends.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripListing;
import com.peldaria.qummute.model.Trips;
import com.peldaria.qummute.model.TripsCompleted;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment owns its TripsCompleted model and the dialogs it creates, and reaches every server
 * result only through EventBus subscriber methods.
 */
public class TripsCompletedFragment extends BaseFragment {
    private static final String TAG = "QM_TripsCompletedFrag";

    /**
     * Bundle key under which newInstance stores the mode that onCreate reads back.
     */
    private static final String ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE = "preselected_completed_trips_mode";

    // Recycler View Types
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    /**
     * Any position at or past the end of the trip list maps to this type, so the footer is always
     * the last row.
     */
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    /**
     * mFragmentAnimating is true between the start and end callbacks of a fragment animation;
     * mRefreshAdapter records that updateAdapter was skipped during that time so onAnimationEnd
     * can run it again.
     */
    private boolean mFragmentAnimating, mRefreshAdapter;

    /**
     * Mode passed to every fetchTrips call; it stays 0 when the fragment has no arguments.
     */
    private int mPreselectedCompletedTripsMode;
    /**
     * Set only when this fragment starts a deletion, because delete results arrive on the default
     * EventBus and may come from deletions this fragment did not start.
     */
    private boolean mDeletingTrip;

    /**
     * Holds the loaded trips, the loading flag, the last fetch error and the total trip count that
     * the progress bar, adapter and footer read.
     */
    private TripsCompleted mTrips;

    /**
     * Trip from the last tapped row; the options dialog and the view, edit and delete actions all
     * read it.
     */
    private TripListing mSelectedTrip;

    // Views
    private Menu mOptionsMenu;

    /**
     * The bottom sheet is built once and reused; the edit and delete rows are fields because their
     * visibility is set again for each selected trip.
     */
    private BottomSheetDialog mTripOptionsDialog;
    private LinearLayout mEditTripLayout, mDeleteTripLayout;
    private TextView mTripOptionsDialogTitle, mTripOptionsDialogSubtitle;

    /**
     * The empty-list text, the progress bar and the list are driven by updateProgressBar and
     * updateAdapter from the state of mTrips.
     */
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // Adapter
    private TripAdapter mAdapter;

    // System Activity Dialog
    private SystemActivityDialog mSystemActivityDialog;

    // Alert dialogs
    private AlertDialog mConfirmTripDeletionDialog, mErrorDeletingTripDialog;

    /**
     * Instantiate TripsCompleted fragment with specified preselected completed trips mode.
     *
     * @param preselectedMode Preselected mode of completed trips.
     * @return TripsCompleted fragment with arguments set.
     */
    public static TripsCompletedFragment newInstance(int preselectedMode) {
        // Set arguments
        Bundle args = new Bundle();
        // Storing the mode in the arguments Bundle keeps it when the system recreates the
        // fragment.
        args.putInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE, preselectedMode);

        TripsCompletedFragment fragment = new TripsCompletedFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for arguments
        Bundle args = getArguments();
        // Without arguments the mode keeps its default value of 0.
        if (args != null) {
            mPreselectedCompletedTripsMode = args.getInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE);
        }

        // Each fragment uses its own TripsCompleted object
        mTrips = new TripsCompleted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration is paired with the unregister call in onDestroyView, so each created view
        // registers exactly once and results are only handled while a view exists.
        EventBus.getDefault().register(this);

        // Inflate
        View v = inflater.inflate(R.layout.fragment_trips, container, false);

        // Find layout
        mRecyclerView = v.findViewById(R.id.fragment_trips_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Separator between elements
        DividerItemHorizontalLine dividerItemDecoration = new DividerItemHorizontalLine(mRecyclerView.getContext(), LinearLayoutManager.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mSwipeRefreshLayout = v.findViewById(R.id.fragment_trips_swipe_refresh_layout);
        mSwipeRefreshLayout.setEnabled(true);
        // The pull distance needed to start a refresh comes from Device instead of the library
        // default.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new fetch starts only when none is running; otherwise the running fetch will
                // clear the spinner when its result message arrives.
                if (!mTrips.isGettingTrips()) {
                    refreshTrips();
                } else {
                    // When the full-screen progress bar is already showing, the pull spinner is
                    // stopped at once so two loading indicators are not visible together.
                    if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        mEmptyListTextView = v.findViewById(R.id.fragment_trips_empty_list);

        mRecyclerProgressBar = v.findViewById(R.id.fragment_trips_progress_bar);
        // The progress bar is shown from the start and is only updated once the first fetch result
        // reaches updateProgressBar.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Tying the provider to the view lifecycle owner removes it when the view is destroyed, so
        // each new view adds one fresh provider.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every item selection to other handlers.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }

    /**
     * Clears every item in the menu it was given, so this screen shows no options; it does nothing
     * before onCreateMenu has stored the menu.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            // Clear the menu items
            mOptionsMenu.clear();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only a positive animation resource gets the listener; for 0 the superclass result is
        // returned and mFragmentAnimating is not changed.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the flag first lets the postponed updateAdapter call below actually
                    // replace the adapter instead of postponing again.
                    mFragmentAnimating = false;

                    // Update adapter if necessary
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

        // The whole setup, including the fetch chain, reruns on each resume that passes this
        // check, so coming back to the screen loads the list again.
        if (updateTripsFragment()) {
            // Check main activity's action bar
            showActionBar();

            // Update menu items
            updateOptionsMenu();

            // Set title
            setTitle();

            // Fetch record trip info; trips are fetched once it has been received or failed
            fetchRecordTripInfo();
        }
    }

    @Override
    public void onPause() {
        // Hiding rather than dismissing keeps the activity dialog reusable when the fragment
        // resumes.
        super.onPause();

        // Hide progress dialog
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        // The dialogs are dismissed with the view so they do not outlive it.
        super.onDestroyView();

        // Clean up
        mSystemActivityDialog.dismiss();
        // Each dialog is dismissed and its field cleared, so the next view builds new dialogs
        // instead of showing ones tied to the old view.
        if (mTripOptionsDialog != null) {
            mTripOptionsDialog.dismiss();
            mTripOptionsDialog = null;
        }
        if (mConfirmTripDeletionDialog != null) {
            mConfirmTripDeletionDialog.dismiss();
            mConfirmTripDeletionDialog = null;
        }
        if (mErrorDeletingTripDialog != null) {
            mErrorDeletingTripDialog.dismiss();
            mErrorDeletingTripDialog = null;
        }

        // Unregistering last keeps the subscriber methods from touching views or dialogs after
        // this point.
        EventBus.getDefault().unregister(this);
    }

    private void fetchRecordTripInfo() {
        // Get info
        User.get(getActivity()).fetchRecordTripInfo(getActivity());
    }

    /**
     * Trips are fetched only after the record-trip info request answers, whichever way it ends.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserRecordTripInfoMessage(User.GotUserRecordTripInfoMessage message) {
        fetchTrips();
    }

    /**
     * A failed record-trip info request still leads to a trip fetch, so the list loads either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserRecordTripInfoMessage(User.FailedToGetUserRecordTripInfoMessage message) {
        fetchTrips();
    }

    private void fetchTrips() {
        mTrips.fetchTrips(getActivity(), mPreselectedCompletedTripsMode);
    }

    /**
     * Makes the same call as fetchTrips; it is the entry point for a pull-to-refresh.
     */
    private void refreshTrips() {
        mTrips.fetchTrips(getActivity(), mPreselectedCompletedTripsMode);
    }

    /**
     * Stopping the spinner here ends a pull-to-refresh that onRefresh left running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripsCompletedMessage(TripsCompleted.GotTripsCompletedMessage message) {
        // Hide dialog
        mSystemActivityDialog.hide();

        // Stop refreshing
        mSwipeRefreshLayout.setRefreshing(false);

        // Update UI
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripsCompletedMessage(TripsCompleted.FailedToGetTripsCompletedMessage message) {
        // Hide dialog
        mSystemActivityDialog.hide();

        // Stop refreshing
        mSwipeRefreshLayout.setRefreshing(false);

        // The error dialog needs an activity; when the fragment is detached the failure is only
        // reflected by the hidden dialog and stopped spinner.
        if (getActivity() != null) {
            // Show error popup; confirming it dismisses the fragment
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error_connecting_to_server_title));
            builder.setMessage(getString(R.string.error_getting_trips_completed));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    // UI Methods

    private void confirmTripDeletion() {
        // Does nothing without a selected trip, because the dialog text and the later delete both
        // depend on it.
        if (mSelectedTrip != null) {
            // The dialog is created once and reused until onDestroyView clears it.
            if (getActivity() != null && mConfirmTripDeletionDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.delete_trip_dialog_title));
                builder.setMessage(getString(R.string.delete_trip_dialog_message, Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(),
                                mSelectedTrip.getTimeZoneId())));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteTrip();
                    }
                });

                mConfirmTripDeletionDialog = builder.create();
            }

            // The message is set again on every show because the reused dialog may still carry the
            // date of a previously selected trip.
            mConfirmTripDeletionDialog.setMessage(getString(R.string.delete_trip_dialog_message, Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(),
                    mSelectedTrip.getTimeZoneId())));
            mConfirmTripDeletionDialog.show();
        }
    }

    private void deleteTrip() {
        // The activity dialog stays up until a delete result message hides it.
        if (mSelectedTrip != null) {
            // Show deleting dialog
            mSystemActivityDialog.showDeleting(true);

            // Delete trip
            mDeletingTrip = true;
            mTrips.deleteTrip(getActivity(), mSelectedTrip.getTripId());
        }
    }

    /**
     * The list is fetched again even when this fragment did not start the deletion, so deletions
     * made elsewhere also update it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage message) {
        // Hide dialog
        if (mDeletingTrip) {
            mSystemActivityDialog.hide();
        }

        // Reset after every result so a later message from another deletion does not hide this
        // fragment's dialog.
        mDeletingTrip = false;

        // Refresh trips
        mTrips.fetchTrips(getActivity(), mPreselectedCompletedTripsMode);
    }

    /**
     * The error dialog appears only for a deletion this fragment started; other failures just
     * reset the flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripMessage(Trips.FailedToDeleteTripMessage message) {
        if (mDeletingTrip) {
            // Hide dialog
            mSystemActivityDialog.hide();

            // Show error dialog
            if (getActivity() != null && mErrorDeletingTripDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.error_connecting_to_server_title));
                builder.setMessage(getString(R.string.error_deleting_trip));
                builder.setPositiveButton(android.R.string.yes, null);

                mErrorDeletingTripDialog = builder.create();
            }

            mErrorDeletingTripDialog.show();
        }

        // Cleared even when the flag was already false, so each result ends this fragment's
        // pending deletion.
        mDeletingTrip = false;
    }

    /**
     * Repeats the updateTripsFragment check so callers other than onResume cannot set the title
     * when it fails.
     */
    private void setTitle() {
        // Don't continue if trips fragment is not visible and active
        if (!updateTripsFragment()) return;

        // Set action bar title
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.trips_completed));
        }
    }

    /**
     * Progress and empty-list state are set before the adapter, so both reflect the same model
     * state.
     */
    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // While fetching with rows already loaded, the progress bar is hidden so the old rows stay
        // usable behind the pull spinner; with no rows it is shown instead.
        if (mTrips.isGettingTrips()) {
            mEmptyListTextView.setText("");

            if (!mTrips.getTrips().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // After a fetch the text depends on the result: empty when there are rows, the error
            // message when the last fetch failed, otherwise the no-trips message.
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (!mTrips.getTrips().isEmpty()) {
                mEmptyListTextView.setText("");
            } else if (mTrips.getErrorGettingTrips() != null) {
                mEmptyListTextView.setText(getString(R.string.error_displaying_trips_description));
            } else {
                mEmptyListTextView.setText(getString(R.string.no_trips_completed));
            }
        }
    }

    /**
     * A detached fragment drops the update without setting mRefreshAdapter, so nothing is replayed
     * later.
     */
    private void updateAdapter() {
        // Only update while attached; postpone while the fragment is animating
        if (isAdded()) {
            // During an animation the update is only recorded; onAnimationEnd performs it.
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new TripAdapter(mTrips.getTrips());
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.setTrips(mTrips.getTrips());
                    // Setting the same adapter again makes the RecyclerView discard and rebind its
                    // rows, instead of a notify call.
                    mRecyclerView.setAdapter(mAdapter);
                }
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * Does nothing without a selected trip, and shows the sheet only when the trip's date allows
     * viewing details.
     */
    private void showTripOptionsDialog() {
        if (mSelectedTrip != null) {
            // The sheet's views and click listeners are built once; later calls only change its
            // text and row visibility.
            if (mTripOptionsDialog == null) {
                // mRecyclerView is passed only for layout parameters; the view is not attached to
                // it.
                View dialogView = getLayoutInflater().inflate(R.layout.li_trip_options, mRecyclerView, false);
                LinearLayout viewTripLayout = dialogView.findViewById(R.id.li_trip_options_view_trip_layout);
                mEditTripLayout = dialogView.findViewById(R.id.li_trip_options_edit_trip_layout);
                mDeleteTripLayout = dialogView.findViewById(R.id.li_trip_options_delete_trip_layout);

                viewTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each action hides the sheet rather than dismissing it so the same dialog
                        // can be shown for the next tapped trip.
                        mTripOptionsDialog.hide();
                        viewTrip();
                    }
                });

                mEditTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTripOptionsDialog.hide();
                        editTrip();
                    }
                });

                mDeleteTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTripOptionsDialog.hide();
                        confirmTripDeletion();
                    }
                });

                // Title
                mTripOptionsDialogTitle = dialogView.findViewById(R.id.li_trip_options_default_title);
                mTripOptionsDialogSubtitle = dialogView.findViewById(R.id.subtitle_text_view);

                // Labels
                TextView viewTripLabel = dialogView.findViewById(R.id.li_trip_options_view_trip_label);
                TextView editTripLabel = dialogView.findViewById(R.id.li_trip_options_edit_trip_label);
                TextView deleteTripLabel = dialogView.findViewById(R.id.li_trip_options_delete_trip_label);

                // Icons
                ImageView viewTripImageView = dialogView.findViewById(R.id.li_trip_options_view_trip_image_view);
                ImageView editTripImageView = dialogView.findViewById(R.id.li_trip_options_edit_trip_image_view);
                ImageView deleteTripImageView = dialogView.findViewById(R.id.li_trip_options_delete_trip_image_view);

                // Set labels
                viewTripLabel.setText(getString(R.string.view));
                editTripLabel.setText(getString(R.string.edit));
                deleteTripLabel.setText(getString(R.string.delete));

                // Assign icons
                int color = ResourcesCompat.getColor(getResources(), R.color.navy, null);

                viewTripImageView.setImageResource(R.drawable.ic_eye);
                viewTripImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                editTripImageView.setImageResource(R.drawable.ic_edit);
                editTripImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                deleteTripImageView.setImageResource(R.drawable.ic_trash);
                deleteTripImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                if (getActivity() != null) {
                    mTripOptionsDialog = new BottomSheetDialog(getActivity());
                    mTripOptionsDialog.setContentView(dialogView);

                    FrameLayout bottomSheet = mTripOptionsDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                    if (bottomSheet != null) {
                        // Forcing the expanded state shows all three action rows without the user
                        // dragging the sheet up.
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }

            // Check whether or not trip can be viewed
            if (Calendar.get().canViewTripDetailsOnDate(mSelectedTrip.getDate())) {
                // Both lines of text are rebuilt for each trip because the dialog is reused.
                StringBuilder titleBuilder = new StringBuilder();
                StringBuilder subtitleBuilder = new StringBuilder();

                // For modes 8, 12 and 15 the title is only the type description and the date moves
                // to the subtitle; for other modes the title joins type and date and the subtitle
                // shows the route.
                if (mSelectedTrip.getMode() != 8
                        && mSelectedTrip.getMode() != 12
                        && mSelectedTrip.getMode() != 15) {
                    titleBuilder.append(getString(R.string.trip_type_on_date,
                            mSelectedTrip.getTypeDescription(getActivity()),
                            Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId())));
                    subtitleBuilder.append(mSelectedTrip.getRouteDescription(getActivity()));
                } else {
                    titleBuilder.append(mSelectedTrip.getTypeDescription(getActivity()));
                    subtitleBuilder.append(Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId()));
                }

                mTripOptionsDialogTitle.setText(titleBuilder.toString());
                mTripOptionsDialogSubtitle.setText(subtitleBuilder.toString());

                // Outside the editable date range both edit and delete are hidden, leaving only
                // view.
                if (Calendar.get().canEditTripOnDate(getActivity(), mSelectedTrip.getDate())) {
                    // Edit is also hidden when branding does not allow the trip's mode or its
                    // method is 3, while delete stays available.
                    if (!Branding.get(getActivity()).modeAllowed(mSelectedTrip.getMode()) || mSelectedTrip.getMethod() == 3) {
                        mEditTripLayout.setVisibility(View.GONE);
                    } else {
                        mEditTripLayout.setVisibility(View.VISIBLE);
                    }

                    mDeleteTripLayout.setVisibility(View.VISIBLE);
                } else {
                    mEditTripLayout.setVisibility(View.GONE);
                    mDeleteTripLayout.setVisibility(View.GONE);
                }

                mTripOptionsDialog.show();
            }
        }
    }

    private void viewTrip() {
        if (mSelectedTrip != null) {
            showRecordTrip(mSelectedTrip, false);
        }
    }

    private void editTrip() {
        if (mSelectedTrip != null) {
            showRecordTrip(mSelectedTrip, true);
        }
    }

    /**
     * Only the trip id is copied into a new Trip, so RecordTripFragment receives an id and the
     * editing flag and nothing else from the listing.
     */
    private void showRecordTrip(TripListing trip, boolean editing) {
        // Pass a new Trip carrying only the trip id
        Trip t = null;
        if (trip != null) {
            t = new Trip();
            t.setTripId(trip.getTripId());
        }
        RecordTripFragment recordTripFragment = RecordTripFragment.newInstance(t, null, null, editing);

        // The host activity must be a BottomNavActivity; the cast fails for any other activity.
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(recordTripFragment);
        }
    }

    // Adapter Classes

    private class TripAdapter extends RecyclerView.Adapter<TripHolder> {
        /**
         * Holds the list reference taken from the model; setTrips replaces the reference without
         * notifying, so updateAdapter follows it with setAdapter.
         */
        private List<TripListing> mTrips;

        private TripAdapter(List<TripListing> trips) {
            mTrips = trips;
        }

        @Override
        public TripHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE:
                    // Title
                    return new TitleSubtitleIconViewHolder(layoutInflater, parent);
                default:
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(TripHolder holder, int position) {
            // Positions below the trip count bind trips and the single position after them binds
            // the footer, matching getItemViewType.
            if (position < mTrips.size()) {
                TripListing trip = mTrips.get(position);

                TitleSubtitleIconViewHolder titleSubtitleIconViewHolder = (TitleSubtitleIconViewHolder) holder;
                titleSubtitleIconViewHolder.bind(trip);
            } else {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                footerViewHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // With 5 trips the adapter reports 6 items: positions 0 to 4 are trips and position 5
            // is the footer, so an empty list still has one footer row.
            return mTrips.size() + 1; // Add one for the footer
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mTrips.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        void setTrips(List<TripListing> trips) {
            mTrips = trips;
        }
    }

    /**
     * The third constructor argument is the layout resource that gets inflated, and every row's
     * whole item view receives clicks.
     */
    private abstract static class TripHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TripHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewType) {
            super(layoutInflater.inflate(viewType, parent, false));

            itemView.setOnClickListener(this);
        }

        /**
         * The default does nothing, so taps on footer rows are ignored.
         */
        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Row for one trip, showing its route, date, points and icon.
     */
    private class TitleSubtitleIconViewHolder extends TripHolder {
        private final TextView mTitleTextView, mSubtitleTextView;
        private final ImageView mIconImageView;

        /**
         * Set by bind and read by onClick, so a tap acts on the trip this row last showed.
         */
        private TripListing mTrip;

        private TitleSubtitleIconViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.li_title_subtitle_icon);

            mTitleTextView = itemView.findViewById(R.id.li_title_subtitle_icon_title_text_view);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle_text_view);
            mIconImageView = itemView.findViewById(R.id.li_title_subtitle_icon_image_view);
        }

        private void bind(TripListing trip) {
            if (trip != null) {
                mTrip = trip;

                mTitleTextView.setText(trip.getRouteDescription(getActivity()));

                // The subtitle joins the formatted date and the formatted points value with a
                // bullet between spaces.
                String subtitle = Format.get().dateWithTimeZoneId(trip.getDate(), trip.getTimeZoneId()) + "  \u2022  "
                        + getString(R.string.points_value, Format.get().points(trip.getPoints()));
                mSubtitleTextView.setText(subtitle);

                mIconImageView.setImageDrawable(trip.getIcon(getActivity()));
            }
        }

        @Override
        public void onClick(View view) {
            // Storing the row's trip on the fragment lets the options dialog and its actions act
            // on it; if bind never set a trip the dialog does nothing.
            mSelectedTrip = mTrip;

            showTripOptionsDialog();
        }
    }

    /**
     * Last row of the list, showing how many of the user's trips are loaded.
     */
    private class FooterViewHolder extends TripHolder {
        private final TextView mTextView;

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.li_footer);

            mTextView = itemView.findViewById(R.id.li_footer_text_view);

            // Neither the row nor its text reacts to taps, and its background matches the activity
            // so it reads as page space rather than a list item.
            itemView.setClickable(false);
            mTextView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            // Info
            String text = "";
            // Reads the fragment's TripsCompleted, not the adapter's list; for example with 20
            // loaded of 57 total it formats both counts, while an empty list or all trips loaded
            // gives empty text.
            if (!mTrips.getTrips().isEmpty() && mTrips.getTotalTrips() > mTrips.getTrips().size()) {
                text = getString(R.string.trips_completed_info, Format.get().trips(mTrips.getTrips().size()), Format.get()
                        .trips(mTrips.getTotalTrips()));
            }
            mTextView.setText(text);
        }
    }
}
