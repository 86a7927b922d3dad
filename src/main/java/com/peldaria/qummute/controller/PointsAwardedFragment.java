/*
 * Shows the signed-in user's point awards and trips in one scrolling list with a footer row, and
 * lets the user view, edit or delete a listed trip. Loading is event-driven: onResume asks User
 * for record-trip info, either outcome's EventBus message triggers PointsAwarded.fetchAwards, and
 * GotAwardsMessage redraws the progress bar and adapter. Swipe-to-refresh and completed deletions
 * call refreshAwards instead. Tapping a trip row stores it in mSelectedTrip, which the
 * bottom-sheet options, the delete confirmation and deleteTrip all read. Adapter updates requested
 * during a fragment transition are deferred until the animation ends.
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

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.PointsAward;
import com.peldaria.qummute.model.PointsAwarded;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripListing;
import com.peldaria.qummute.model.Trips;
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
 * The calls to showActionBar, updateTripsFragment, dismissFragment and getActivityBackgroundColor
 * resolve to BaseFragment.
 */
public class PointsAwardedFragment extends BaseFragment {
    private static final String TAG = "QM_PointsAwardedFrag";

    private RecyclerView mRecyclerView;
    private AwardAdapter mAdapter;
    private TextView mEmptyListTextView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mRecyclerProgressBar;
    private AlertDialog mErrorDeletingTripDialog;
    private AlertDialog mConfirmTripDeletionDialog;
    private AlertDialog mBonusPointsDialog;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * True from the start to the end of a transition animation; while set, updateAdapter records a
     * pending update instead of touching the RecyclerView.
     */
    private boolean mFragmentAnimating;
    /**
     * Pending-update flag that updateAdapter sets during an animation and onAnimationEnd consumes
     * by calling updateAdapter again.
     */
    private boolean mRefreshAdapter;
    /**
     * Set only by deleteTrip, so Trips delete messages from deletions started elsewhere neither
     * hide the activity dialog nor show this fragment's error dialog.
     */
    private boolean mDeletingTrip;
    /**
     * Captured in onCreateMenu; stays null until the menu is first created, which
     * updateOptionsMenu checks.
     */
    private Menu mOptionsMenu;
    //Trip Options Dialog
    private BottomSheetDialog mTripOptionsDialog;
    private TextView mTripOptionsDialogTitle;
    private TextView mTripOptionsDialogSubtitle;
    private LinearLayout mEditTripLayout;
    private LinearLayout mDeleteTripLayout;
    /**
     * Last trip row tapped; it is not cleared after use, so the options sheet, confirmation dialog
     * and deleteTrip act on whichever trip was tapped most recently.
     */
    private TripListing mSelectedTrip;

    /**
     * View types returned by getItemViewType: every position before the end of the award list is a
     * title row, and the one position after it is the footer.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    public static PointsAwardedFragment newInstance() {
        return new PointsAwardedFragment();
    }

    // ************************* Lifecycle Events ***************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration is paired with unregister in onDestroyView, so the @Subscribe handlers run
        // only while the view exists; EventBus throws if the same subscriber registers twice
        // without unregistering in between.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.simple_recycler_view, container, false);

        mRecyclerView = view.findViewById(R.id.simple_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemHorizontalLine dividerItemDecoration = new DividerItemHorizontalLine(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mSwipeRefreshLayout = view.findViewById(R.id.simple_recycler_view_swipe_refresh);
        mSwipeRefreshLayout.setEnabled(true);       // Have to enable for swipe gesture to work
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh items
                if(PointsAwarded.get().isGettingAwards()) {
                    // Already refreshing; wait...
                    if(mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        // Progress dialog already covering list; don't need to display another message
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                } else {
                    refreshPointsAwarded();
                }
            }
        });

        mEmptyListTextView = view.findViewById(R.id.simple_recycler_view_no_items);

        mRecyclerProgressBar = view.findViewById(R.id.simple_recycler_view_progress);
        // Visible from the start so the list shows a spinner until the first award response
        // reaches updateProgressBar.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Created once per view; onPause hides it and onDestroyView dismisses it.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Tied to the view lifecycle owner, so the provider is removed when the view is destroyed
        // and is active while that lifecycle is at least CREATED.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Save options menu so we can modify items later as needed
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every item selection for other menu handlers to process.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Empties the options menu so this screen shows no menu items; the null check covers calls
     * from onResume before onCreateMenu has run.
     */
    private void updateOptionsMenu() {
        if(getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource, so only real animations get the listener
        // that tracks mFragmentAnimating.
        if(nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }
                // Clearing the flag before the pending check lets updateAdapter run immediately
                // rather than defer again.
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;

                    if(mRefreshAdapter) {
                        updateAdapter();
                    }
                }
                public void onAnimationRepeat(Animation animation) {}
            });
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Action bar, title, menu and the data load all run only when updateTripsFragment()
        // returns true.
        if(updateTripsFragment()) {
            showActionBar();

            updateOptionsMenu();

            setTitle();

            // Starts the load chain: the resulting User message, success or failure, leads to
            // fetchPointsAwarded.
            fetchRecordTripInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hide rather than dismiss keeps the dialog object usable after the fragment resumes; it
        // is dismissed only when the view is destroyed.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    private void fetchRecordTripInfo() {
        User.get(getActivity()).fetchRecordTripInfo(getActivity());
    }

    /**
     * A failed user-info request is not fatal here; both handlers proceed to load awards.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserRecordTripInfoMessage(User.GotUserRecordTripInfoMessage message) {
        fetchPointsAwarded();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserRecordTripInfoMessage(User.FailedToGetUserRecordTripInfoMessage message) {
        // Error updating user data; just continue to fetch awards data...
        fetchPointsAwarded();
    }

    /**
     * The null check covers messages delivered after the fragment has detached from its activity.
     */
    private void fetchPointsAwarded() {
        if(getActivity() != null) {
            PointsAwarded.get().fetchAwards(getActivity());
        }
    }

    private void refreshPointsAwarded() {
        if(getActivity() != null) {
            PointsAwarded.get().refreshAwards(getActivity());
        }
    }

    /**
     * Stops the swipe spinner and redraws both the empty/progress state and the list from
     * PointsAwarded's current data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotAwardsMessage(PointsAwarded.GotAwardsMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    /**
     * A new error dialog is built on every failure; its OK button calls dismissFragment to leave
     * this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetAwardsMessage(PointsAwarded.FailedToGetAwardsMessage message) {
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);
        if(getActivity() != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(getString(R.string.error_title));
            dialog.setMessage(getString(R.string.points_awarded_error_getting_awards));
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismissFragment();
                }
            });
            dialog.show();
        }
    }

    /**
     * Does nothing when no trip is selected. The dialog is built once, and its message is set
     * again on every call so it names the current trip's date.
     */
    private void confirmTripDeletion() {
        if(mSelectedTrip != null) {
            if (getActivity() != null && mConfirmTripDeletionDialog == null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(getString(R.string.title_trip_delete));
                dialog.setMessage(getString(R.string.alert_trip_delete,
                        Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId())));
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.setPositiveButton(getString(R.string.option_title_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTrip();
                    }
                });

                mConfirmTripDeletionDialog = dialog.create();
            }

            // Dialog is reused; show the date of the currently selected trip
            mConfirmTripDeletionDialog.setMessage(getString(R.string.alert_trip_delete,
                    Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId())));
            mConfirmTripDeletionDialog.show();
        }
    }

    /**
     * The activity dialog and mDeletingTrip are set before the request so the Trips delete
     * handlers know this fragment started it.
     */
    private void deleteTrip() {
        if(mSelectedTrip != null) {
            mSystemActivityDialog.showDeleting(true);
            mDeletingTrip = true;

            PointsAwarded.get().deleteTrip(getActivity(), mSelectedTrip.getTripId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage message) {
        if(mDeletingTrip) {
            mSystemActivityDialog.hide();
        }
        mDeletingTrip = false;
        // Refresh local award list
        PointsAwarded.get().refreshAwards(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripMessage(Trips.FailedToDeleteTripMessage message) {
        if(mDeletingTrip) {
            mSystemActivityDialog.hide();

            if (getActivity() != null && mErrorDeletingTripDialog == null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(getString(R.string.error_title));
                dialog.setMessage(getString(R.string.trip_delete_generic_error));
                dialog.setPositiveButton(android.R.string.yes, null);
                mErrorDeletingTripDialog = dialog.create();
            }

            mErrorDeletingTripDialog.show();
        }
        mDeletingTrip = false;
    }

    /**
     * Uses the same updateTripsFragment() gate as onResume and also needs an attached activity.
     */
    private void setTitle() {
        if(updateTripsFragment() && getActivity() != null) {
            getActivity().setTitle(getString(R.string.points_awarded_title));
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Three states: while fetching with no items, the spinner shows and the empty text is blank;
     * while fetching with items, the existing list stays without a spinner; when idle, the spinner
     * hides and an empty list shows the error text if getErrorGettingAwards() is non-null,
     * otherwise the no-awards text.
     */
    private void updateProgressBar() {
        if(PointsAwarded.get().isGettingAwards()) {
            mEmptyListTextView.setText("");
            if(PointsAwarded.get().getAwards().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if(PointsAwarded.get().getAwards().isEmpty()) {
                if(PointsAwarded.get().getErrorGettingAwards() != null) {
                    mEmptyListTextView.setText(getString(R.string.award_error_getting_awards));
                } else {
                    mEmptyListTextView.setText(getString(R.string.title_no_points_awarded));
                }
            } else {
                mEmptyListTextView.setText("");
            }
        }
    }

    /**
     * Skipped entirely once the fragment is not added. During a transition only mRefreshAdapter is
     * set, so the later onAnimationEnd call does the work.
     */
    private void updateAdapter() {
        if(isAdded()) {
            if(!mFragmentAnimating) {
                mRefreshAdapter = false;
                if(mAdapter == null) {
                    mAdapter = new AwardAdapter(PointsAwarded.get().getAwards());
                } else {
                    // setTrips only swaps the list reference and sends no change notification.
                    mAdapter.setTrips(PointsAwarded.get().getAwards());
                }
                // Setting the adapter again, even the same instance, makes the RecyclerView rebind
                // every row, which is what displays the list just passed to setTrips.
                mRecyclerView.setAdapter(mAdapter);

            } else {
                mRefreshAdapter = true;
            }
        }
    }

    // ************************* Trip Options Dialog ********************
    private void showTripOptionsDialog() {
        // Does nothing without a selected trip. The sheet view is inflated once and reused; its
        // click listeners read mSelectedTrip when tapped, so one cached sheet serves every trip.
        if(mSelectedTrip != null) {
            if(mTripOptionsDialog == null) {
                // Inflated against the RecyclerView only for layout parameters; attachToRoot is
                // false because the view goes into the bottom sheet.
                View dialogView = getLayoutInflater().inflate(R.layout.options, mRecyclerView, false);

                LinearLayout viewTripLayout = dialogView.findViewById(R.id.options_view_container);
                mEditTripLayout = dialogView.findViewById(R.id.options_edit_container);
                mDeleteTripLayout = dialogView.findViewById(R.id.options_delete_container);
                viewTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTripOptionsDialog.hide();
                        viewTrip();
                    }
                });
                mEditTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTripOptionsDialog.hide();
                        editTrip();
                    }
                });
                mDeleteTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTripOptionsDialog.hide();
                        confirmTripDeletion();
                    }
                });

                mTripOptionsDialogTitle = dialogView.findViewById(R.id.options_title);
                mTripOptionsDialogSubtitle = dialogView.findViewById(R.id.options_subtitle);
                TextView editTextView = dialogView.findViewById(R.id.options_edit_text_view);
                TextView deleteTextView = dialogView.findViewById(R.id.options_delete_text_view);

                TextView viewTextView = dialogView.findViewById(R.id.options_view_text_view);
                ImageView editImageView = dialogView.findViewById(R.id.options_edit_image_view);
                ImageView deleteImageView = dialogView.findViewById(R.id.options_delete_image_view);
                ImageView viewImageView = dialogView.findViewById(R.id.options_view_image_view);
                editTextView.setText(getString(R.string.option_title_edit));
                deleteTextView.setText(getString(R.string.option_title_delete));
                viewTextView.setText(getString(R.string.main_option_view_trip));

                // One grey tint is applied to all three option icons with SRC_IN, so each icon
                // keeps its shape but takes that colour.
                int colorResource = ResourcesCompat.getColor(getResources(), R.color.colorGrey600, null);
                editImageView.setImageResource(R.drawable.menu_edit);
                editImageView.setColorFilter(colorResource, PorterDuff.Mode.SRC_IN);
                deleteImageView.setImageResource(R.drawable.ic_trash);
                deleteImageView.setColorFilter(colorResource, PorterDuff.Mode.SRC_IN);
                viewImageView.setImageResource(R.drawable.available_routes);
                viewImageView.setColorFilter(colorResource, PorterDuff.Mode.SRC_IN);

                if(getActivity() != null) {
                    mTripOptionsDialog = new BottomSheetDialog(getActivity());
                    mTripOptionsDialog.setContentView(dialogView);

                    // Forcing the expanded state shows all options without the user dragging the
                    // sheet up.
                    FrameLayout bottomSheet = mTripOptionsDialog.findViewById(R.id.design_bottom_sheet);
                    if(bottomSheet != null) {
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }

            // When the Calendar rules don't allow viewing details for the trip's date, tapping the
            // row shows nothing.
            if(Calendar.get().canViewTripDetailsOnDate(mSelectedTrip.getDate())) {
                StringBuilder title = new StringBuilder();
                StringBuilder subtitle = new StringBuilder();
                // Modes 8, 12 and 15 put only the type description in the title and the date in
                // the subtitle; every other mode combines type and date in the title and uses the
                // route description as the subtitle.
                if(mSelectedTrip.getMode() == 8
                        || mSelectedTrip.getMode() == 12
                        || mSelectedTrip.getMode() == 15) {
                    title.append(mSelectedTrip.getTypeDescription(getActivity()));
                    subtitle.append(Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId()));
                } else {
                    title.append(getString(R.string.trip_event_title_format, mSelectedTrip.getTypeDescription(getActivity()),
                            Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId())));
                    subtitle.append(mSelectedTrip.getRouteDescription(getActivity()));
                }
                mTripOptionsDialogTitle.setText(title.toString());
                mTripOptionsDialogSubtitle.setText(subtitle.toString());

                // Delete depends only on the date being editable; edit also needs Branding to
                // allow the mode and a method other than 3. Example: editable date, allowed mode,
                // method 3 leaves edit hidden and delete visible.
                if(Calendar.get().canEditTripOnDate(getActivity(), mSelectedTrip.getDate())) {
                    if(Branding.get(getActivity()).modeAllowed(mSelectedTrip.getMode()) && mSelectedTrip.getMethod() != 3) {
                        mEditTripLayout.setVisibility(View.VISIBLE);
                    } else {
                        mEditTripLayout.setVisibility(View.GONE);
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
        if(mSelectedTrip != null) {
            showRecordTrip(mSelectedTrip, false);
        }
    }

    private void editTrip() {
        if(mSelectedTrip != null) {
            showRecordTrip(mSelectedTrip, true);
        }
    }

    /**
     * The new Trip carries only the listing's trip ID, and isEditing chooses edit over view mode.
     * The host activity must be a BottomNavActivity or the cast throws.
     */
    private void showRecordTrip(TripListing trip, boolean isEditing) {
        Trip tripChosen = null;
        if(trip != null) {
            tripChosen = new Trip();
            tripChosen.setTripId(trip.getTripId());
        }

        RecordTripFragment fragment = RecordTripFragment.newInstance(tripChosen, null, null, isEditing);
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if(activity != null) {
            activity.changeFragment(fragment);
        }
    }

    // ************************* List Adapter Classes *******************
    private abstract static class AwardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Every row registers itself as its own click listener; the base onClick is empty, so only
         * subclasses that override it react to taps.
         */
        private AwardHolder(LayoutInflater inflater, ViewGroup parent, @LayoutRes int layoutResourceId) {
            super(inflater.inflate(layoutResourceId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Rows come from a mixed list of TripListing and PointsAward objects plus one trailing footer
     * row.
     */
    private class AwardAdapter extends RecyclerView.Adapter<AwardHolder>  {
        /**
         * Holds the list passed in, as given; it is replaced by setTrips, not copied.
         */
        private List<Object> mAwards;

        private AwardAdapter(List<Object> awards) {
            mAwards = awards;
        }

        public AwardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Any unknown view type falls through to a footer holder.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE:
                    return new TitleSubtitleIconViewHolder(inflater, parent);

                default:
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(AwardHolder holder, int position) {
            // An entry that is neither a TripListing nor a PointsAward leaves the holder's
            // previous content in place.
            if(position < mAwards.size()) {
                Object object = mAwards.get(position);
                if(object instanceof TripListing) {
                    TripListing trip = (TripListing)object;
                    ((TitleSubtitleIconViewHolder)holder).bind(trip, null);
                } else if(object instanceof PointsAward) {
                    PointsAward award = (PointsAward)object;
                    ((TitleSubtitleIconViewHolder)holder).bind(null, award);
                }

            } else {
                ((FooterViewHolder)holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // Example: three awards give four rows, positions 0 to 2 as title rows and position 3
            // as the footer.
            return mAwards.size() + 1;      //Add one for footer
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mAwards.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * No notify call is made here; updateAdapter's setAdapter call is what makes the change
         * visible.
         */
        void setTrips(List<Object> awards) {
            mAwards = awards;
        }
    }

    /**
     * Bind sets exactly one of mTrip or mPointsAward, and that choice decides what a tap on the
     * row opens.
     */
    private class TitleSubtitleIconViewHolder extends AwardHolder {
        private TripListing mTrip;
        private PointsAward mPointsAward;
        private final TextView mTitleTextView;
        private final TextView mSubtitleTextView;
        private final ImageView mIconImageView;

        private TitleSubtitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.trip_item_title_subtitle_icon);
            mTitleTextView = itemView.findViewById(R.id.item_title);
            mSubtitleTextView = itemView.findViewById(R.id.item_subtitle);
            mIconImageView = itemView.findViewById(R.id.item_icon);
        }

        /**
         * Both fields are overwritten on each bind, so a recycled holder never keeps the item it
         * showed before.
         */
        private void bind(TripListing trip, PointsAward award) {
            mTrip = trip;
            mPointsAward = award;

            if(mTrip != null) {
                mTitleTextView.setText(mTrip.getRouteDescription(getActivity()));

                String subtitle = Format.get().dateWithTimeZoneId(mTrip.getDate(), mTrip.getTimeZoneId())
                        + "  •  " + getString(R.string.menu_points_number, Format.get().points(mTrip.getPoints()));
                mSubtitleTextView.setText(subtitle);

                mIconImageView.setImageDrawable(mTrip.getIcon(getActivity()));

            } else if(award != null) {
                mTitleTextView.setText(getString(R.string.menu_points_awarded));

                // -1: no time zone
                String subtitle = Format.get().dateWithTimeZoneId(mPointsAward.getDate(), -1)
                        + "  •  " + getString(R.string.menu_points_number, Format.get().points(mPointsAward.getPoints()));
                mSubtitleTextView.setText(subtitle);

                mIconImageView.setImageDrawable(mPointsAward.getIcon(getActivity()));
            }
        }

        @Override
        public void onClick(View v) {
            // A trip row opens the options sheet for that trip; an award row shows the award's
            // notes in a message dialog.
            if(mTrip != null) {
                mSelectedTrip = mTrip;
                showTripOptionsDialog();

            } else if(mPointsAward != null) {
                // The award dialog is built once with a blank title and message and refilled on
                // every tap, so it always shows the tapped award.
                if (getActivity() != null && mBonusPointsDialog == null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle("");
                    dialog.setMessage("");
                    dialog.setPositiveButton(android.R.string.ok, null);
                    mBonusPointsDialog = dialog.create();
                }
                mBonusPointsDialog.setTitle(getString(R.string.menu_points_awarded));

                mBonusPointsDialog.setMessage(mPointsAward.getNotes());

                mBonusPointsDialog.show();
            }
        }
    }

    /**
     * Footer row showing how many awards are loaded compared with the total; it never reacts to
     * taps.
     */
    private class FooterViewHolder extends AwardHolder {
        private final TextView mTextView;       // Footer's single TextView

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_footer);
            mTextView = itemView.findViewById(R.id.recycler_footer_text_view);

            // The base constructor's setOnClickListener made the row clickable, so clickability is
            // turned off afterwards to stop press feedback and clicks on the footer.
            itemView.setClickable(false);
            mTextView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        /**
         * Reads the counts from PointsAwarded directly rather than from the adapter's list. The
         * text stays blank unless the list is non-empty and the total exceeds the loaded count.
         * Example: 20 loaded of 57 total formats the showing-count string with 20 and 57.
         */
        private void bind() {
            String footerText = "";
            // Update text
            if(!PointsAwarded.get().getAwards().isEmpty()) {
                if(PointsAwarded.get().getTotalAwards() > PointsAwarded.get().getAwards().size()) {
                    footerText = getString(R.string.award_showing_number_of_total_awards,
                            Format.get().points(PointsAwarded.get().getAwards().size()),
                            Format.get().points(PointsAwarded.get().getTotalAwards()));
                }
            }
            mTextView.setText(footerText);
        }
    }
}
