/*
 * Shows the user's trip profiles from the shared TripProfiles store in a list with a footer row,
 * and lets the user add, view, edit or delete them. Fetches are started on resume, by
 * pull-to-refresh and after a deletion, and results come back as EventBus messages on the main
 * thread that update the spinners, the add menu item and the list. mSelectedTripProfile is set by
 * a left swipe or a row tap and then read by the confirmation dialog, the bottom-sheet options and
 * the navigation to RecordTripFragment. List refreshes that arrive during a fragment transition
 * animation are held back and applied when the animation ends.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.graphics.Canvas;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfileListing;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TripProfilesFragment extends BaseFragment {
    private static final String TAG = "QM_TripProfilesFragment";

    private static final String ARGUMENT_PRESELECTED_TRIP_PROFILE = "trip_profile";
    /**
     * Bundle key for the int operation code that onCreate copies into mTripProfileOperation.
     */
    private static final String ARGUMENT_TRIP_PROFILE_OPERATION = "trip_profile_operation";

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder: profile rows
     * use TITLE and the single row after the last profile uses FOOTER.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    /**
     * Kept from onCreateMenu so updateOptionsMenu can clear and re-inflate the same menu later,
     * for example from onResume.
     */
    private Menu mOptionsMenu;
    private MenuItem mAddTripProfileMenuItem;

    RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TripProfileAdapter mAdapter;

    private SystemActivityDialog mSystemActivityDialog;
    private BottomSheetDialog mTripProfileOptionsDialog;
    private AlertDialog mConfirmTripProfileDeletionDialog,
            mErrorDeletingProfileDialog;
    private TextView mTripProfileOptionsDialogTitle,
            mTripProfileOptionsDialogSubtitle;
    private LinearLayout mEditTripLayout;

    /**
     * True only between deleteTripProfile sending a request and the next deleted or failed
     * message, so the failure handler reacts only to deletions started here.
     */
    private boolean mDeletingTripProfile;
    /**
     * Set while a transition animation from onCreateAnimation runs; updateAdapter checks it and
     * defers instead of setting the adapter mid-animation.
     */
    private boolean mFragmentAnimating;
    /**
     * Marks a list refresh skipped during an animation, so onAnimationEnd runs updateAdapter once
     * the animation finishes.
     */
    private boolean mRefreshAdapter;

    /**
     * The listing the user last swiped or tapped; the confirmation dialog, the options sheet, and
     * the view and edit actions all read it.
     */
    private TripProfileListing mSelectedTripProfile;

    /**
     * Operation code from the arguments; it is reset to -1 after the one-time hint is shown and in
     * onDestroyView, so a later resume or a recreated view does not show the hint again.
     */
    private int mTripProfileOperation;

    public static TripProfilesFragment newInstance(
            TripProfile globalTripProfileToEdit,
            int tripProfileOperation) {

        Bundle args = new Bundle();

        // A null profile is left out of the bundle rather than stored as a null value.
        if (globalTripProfileToEdit != null) {
            args.putSerializable(ARGUMENT_PRESELECTED_TRIP_PROFILE, globalTripProfileToEdit);
        }

        args.putInt(ARGUMENT_TRIP_PROFILE_OPERATION, tripProfileOperation);

        TripProfilesFragment fragment = new TripProfilesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, or without the operation key, mTripProfileOperation keeps its default
        // of 0.
        if (args != null) {
            if (args.containsKey(ARGUMENT_TRIP_PROFILE_OPERATION)) {
                mTripProfileOperation = args.getInt(ARGUMENT_TRIP_PROFILE_OPERATION);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered with the view rather than in onCreate because the handlers touch views;
        // onDestroyView unregisters to keep the pair balanced.
        EventBus.getDefault().register(this);
        View view = inflater.inflate(R.layout.fragment_trip_profiles_recyclerview, container, false);

        mRecyclerView = view.findViewById(R.id.trip_profiles_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSwipeRefreshLayout = view.findViewById(R.id.trip_profiles_swipe_refresh);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only one fetch is started at a time: while one is running, a pull does not start
                // another, and if the list's own progress bar is already visible the pull spinner
                // is stopped so two indicators are not shown together. Otherwise the pull spinner
                // keeps running until a got or failed message stops it.
                if (!TripProfiles.get().isGettingProfiles()) {
                    // refresh the trip profiles
                    refreshTripProfiles();
                    // update the menu items
                    updateOptionMenuItems();
                } else if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                    // progress bar already showing, dismiss swipe down progress
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        // No drag flags (0) and only LEFT as the swipe direction, so rows cannot be reordered and
        // onMove always refuses.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Only profile rows lead to a deletion prompt; the swiped row stays swiped until
                // updateUI re-sets the adapter after the dialog is answered or the list reloads.
                if ( viewHolder instanceof TripProfilesFragment.TitleIconViewHolder ) {
                    // retrieve selected item
                    mSelectedTripProfile = ((TripProfilesFragment.TitleIconViewHolder)viewHolder).mTripProfile;
                    // confirm deletion
                    confirmTripProfileDeletion();
                }
            }

            // This callback and the three draw and clear callbacks below pass only the row's
            // foreground view to the default UI helper, so the foreground slides while the rest of
            // the row stays in place behind it.
            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                if (viewHolder instanceof TitleIconViewHolder) {
                    View foregroundView = ((TitleIconViewHolder)viewHolder).mForegroundView;
                    getDefaultUIUtil().onSelected(foregroundView);
                }
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof TitleIconViewHolder) {
                    View foregroundView = ((TitleIconViewHolder)viewHolder).mForegroundView;
                    getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof TitleIconViewHolder) {
                    View foregroundView = ((TitleIconViewHolder)viewHolder).mForegroundView;
                    getDefaultUIUtil().clearView(foregroundView);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof TitleIconViewHolder) {
                    View foregroundView = ((TitleIconViewHolder)viewHolder).mForegroundView;
                    getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mEmptyListTextView = view.findViewById(R.id.list_empty_text);
        mRecyclerProgressBar = view.findViewById(R.id.trip_profiles_recyclerview_progress_bar);
        // Visible from the start because no profiles message has arrived yet; updateProgressBar
        // decides its state after that.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Tied to the view's lifecycle, so the provider is removed when the view is destroyed and
        // is not added twice across view recreations.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Compared by reference with the item found in updateOptionsMenu, so this works
                // only after that method has stored it.
                if (menuItem == mAddTripProfileMenuItem) {
                    addTripProfile();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            // Cleared before inflating so repeated calls do not add duplicate items.
            mOptionsMenu.clear();
            getActivity().getMenuInflater().inflate(R.menu.menu_trip_profiles, mOptionsMenu);

            mAddTripProfileMenuItem = mOptionsMenu.findItem(R.id.menu_add_trip_profile);
            if ( mAddTripProfileMenuItem != null ) {
                mAddTripProfileMenuItem.setTitle(getString(R.string.menu_add_trip_profile_description));
            }
            updateOptionMenuItems();
        }
    }

    /**
     * Adding stays disabled, with the gray icon, until a fetch has set an updated date and while a
     * fetch is running; this keeps addTripProfile's count check from running on a list that is not
     * loaded.
     */
    private void updateOptionMenuItems() {
        if (mAddTripProfileMenuItem != null) {
            if (TripProfiles.get().getUpdatedDate() == null || TripProfiles.get().isGettingProfiles()) {
                mAddTripProfileMenuItem.setEnabled(false);
                mAddTripProfileMenuItem.setIcon(R.drawable.ic_add_gray_button_24dp);
            } else {
                mAddTripProfileMenuItem.setEnabled(true);
                mAddTripProfileMenuItem.setIcon(R.drawable.btn_add_colors_bg_24dp);
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no transition resource, so the default is used and
        // mFragmentAnimating is never set for that transition.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the flag before updateAdapter lets that call go through instead of
                    // deferring again.
                    mFragmentAnimating = false;
                    if ( mRefreshAdapter ) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }
            });
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every step below, including the fetch, is skipped when updateTripsFragment returns
        // false.
        if ( updateTripsFragment() ) {
            showActionBar();
            updateOptionsMenu();
            setTitle();
            // Results arrive as GotTripProfilesMessage or FailedToGetTripProfilesMessage, which
            // the handlers below use to refresh the screen.
            fetchTripProfiles();
            TripProfiles.get().viewedProfiles(getActivity());

            // show a one-time hint dialog for this operation
            if (getActivity() != null && mTripProfileOperation == 19) {
                // Reset before showing, so the hint for operation 19 appears only once even if
                // onResume runs again.
                mTripProfileOperation = -1;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.trip_profile_how_to_delete_dialog_title));
                builder.setMessage(getString(R.string.trip_profile_how_to_delete_message));
                builder.setPositiveButton(android.R.string.yes, null);
                builder.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hidden on pause so the activity dialog is not left on screen over another fragment; a
        // later got-profiles message hides it again as well.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView; registering again on a new view without
        // this call would make EventBus reject the duplicate subscriber.
        EventBus.getDefault().unregister(this);
        mSystemActivityDialog.dismiss();
        if (mTripProfileOptionsDialog != null) {
            mTripProfileOptionsDialog.dismiss();
        }
        mTripProfileOperation = -1;
        // Stops a pull spinner that no message will stop once the subscription is gone.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void fetchTripProfiles() {
        if (getActivity() != null) {
            // Both fetch helpers do nothing without an attached activity; refreshTripProfiles
            // calls refreshProfiles instead, and each reports back through the same EventBus
            // messages.
            TripProfiles.get().fetchProfiles(getActivity());
        }
    }

    private void refreshTripProfiles() {
        if (getActivity() != null) {
            TripProfiles.get().refreshProfiles(getActivity());
        }
    }

    /**
     * Delivered on the main thread, so views may be changed directly; stops both the pull spinner
     * and the activity dialog shown during a deletion.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripProfilesMessage(TripProfiles.GotTripProfilesMessage event) {
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        updateOptionMenuItems();
        updateUI();
    }

    /**
     * The store's error state is set by now, so updateUI shows the list error text when no cached
     * profiles exist, and the alert reports the failure as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripProfilesMessage(TripProfiles.FailedToGetTripProfilesMessage event) {
        mSwipeRefreshLayout.setRefreshing(false);
        updateOptionMenuItems();
        updateUI();
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error_title));
            builder.setMessage(getString(R.string.trip_profile_failed_to_get_message));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    private void confirmTripProfileDeletion() {
        if (mSelectedTripProfile != null && getActivity() != null) {
            // Built once and reused; only the title and message change per profile, so the button
            // listeners always act on whichever profile is selected at click time.
            if (mConfirmTripProfileDeletionDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Placeholder text, replaced below before every show.
                builder.setTitle("");
                builder.setMessage("");
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and back-press both run updateUI, which sets the adapter again
                        // and redraws the row that was swiped aside.
                        updateUI();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateUI();
                    }
                });
                builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTripProfile();
                    }
                });
                mConfirmTripProfileDeletionDialog = builder.create();
            }
            // update title/message
            String title;
            String message;
            // Recurring wording is used only when the recurrence has a start date; a recurrence
            // without one gets the plain deletion text.
            if (mSelectedTripProfile.getRecurrence() != null && mSelectedTripProfile.getRecurrence().getStartDate() != null) {
                title = getString(R.string.delete_recurring_trip_profile_title);
                message = getString(R.string.delete_recurring_trip_profile_message, mSelectedTripProfile.getName());
            } else {
                title = getString(R.string.delete_trip_profile_title);
                message = getString(R.string.delete_trip_profile_message, mSelectedTripProfile.getName());
            }
            mConfirmTripProfileDeletionDialog.setTitle(title);
            mConfirmTripProfileDeletionDialog.setMessage(message);
            mConfirmTripProfileDeletionDialog.show();
        }
    }

    private void deleteTripProfile() {
        if (mSelectedTripProfile != null) {
            // The flag is set before the request so a failure message that arrives afterwards is
            // recognized as this fragment's deletion.
            mSystemActivityDialog.showDeleting(true);
            mDeletingTripProfile = true;
            TripProfiles.get().deleteProfile(getActivity(), mSelectedTripProfile.getTripProfileId());
        }
    }

    /**
     * The activity dialog stays up through the refresh started here; onGotTripProfilesMessage
     * hides it when the new list arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripProfileMessage(TripProfiles.DeletedTripProfileMessage event) {
        mDeletingTripProfile = false;
        refreshTripProfiles();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripProfileMessage(TripProfiles.FailedToDeleteTripProfileMessage event) {
        // A failure that arrives when no deletion was started here is ignored, and in every case
        // the flag is cleared at the end.
        if ( mDeletingTripProfile ) {
            mSystemActivityDialog.hide();
            updateUI();
            // The error dialog is created once and reused for later failures.
            if (getActivity() != null && mErrorDeletingProfileDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.error_title));
                builder.setMessage(getString(R.string.failed_to_delete_trip_message));
                builder.setPositiveButton(android.R.string.yes, null);
                mErrorDeletingProfileDialog = builder.create();
            }
            mErrorDeletingProfileDialog.show();
        }
        mDeletingTripProfile = false;
    }

    private void setTitle() {
        // The title is set only when updateTripsFragment returns true, the same check that
        // onResume uses.
        if ( updateTripsFragment() && getActivity() != null ) {
            getActivity().setTitle(getString(R.string.trip_profile_label));
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // While a fetch runs, the spinner is shown only over an empty list; with cached profiles
        // the old rows stay visible. When idle, an empty list shows the error text if the store
        // holds an error, otherwise the empty-list text, for example an error from a failed fetch
        // with 0 profiles gives list_error.
        if (TripProfiles.get().isGettingProfiles()) {
            mEmptyListTextView.setText("");
            if (!TripProfiles.get().getProfiles().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (!TripProfiles.get().getProfiles().isEmpty()) {
                mEmptyListTextView.setText("");
            } else {
                if (TripProfiles.get().getErrorGettingProfiles() != null) {
                    mEmptyListTextView.setText(getString(R.string.list_error));
                } else {
                    mEmptyListTextView.setText(getString(R.string.trip_profile_empty_list_text));
                }
            }
        }
    }

    private void updateAdapter() {
        // Skipped when the fragment is not attached, so views are never touched after detach.
        if ( isAdded() ) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                // setTripProfiles swaps the list without notifying, so the setAdapter call below
                // is what makes RecyclerView rebind every row with the new data.
                if (mAdapter == null) {
                    mAdapter = new TripProfileAdapter(TripProfiles.get().getProfiles());
                } else {
                    mAdapter.setTripProfiles(TripProfiles.get().getProfiles());
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                // Picked up by onAnimationEnd, which calls updateAdapter again after clearing
                // mFragmentAnimating.
                mRefreshAdapter = true;
            }
        }
    }

    // dialogs
    private void showSelectedProfileOptions() {
        // The bottom sheet and its views are built only on the first call and kept in fields;
        // later calls only refresh the title, subtitle and edit visibility for the current
        // selection. Each action hides the sheet first and then acts on mSelectedTripProfile.
        if (mSelectedTripProfile != null) {
            if (mTripProfileOptionsDialog == null) {
                View view = getLayoutInflater().inflate(R.layout.dialog_more_options, mRecyclerView, false);
                LinearLayout view_trip_layout = view.findViewById(R.id.view_trip_layout);
                mEditTripLayout = view.findViewById(R.id.edit_trip_layout);
                LinearLayout delete_trip_layout = view.findViewById(R.id.delete_trip_layout);

                view_trip_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTripProfileOptionsDialog.hide();
                        viewTripProfile();
                    }
                });

                mEditTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTripProfileOptionsDialog.hide();
                        editTripProfile();
                    }
                });

                delete_trip_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTripProfileOptionsDialog.hide();
                        confirmTripProfileDeletion();
                    }
                });

                mTripProfileOptionsDialogTitle = view.findViewById(R.id.bottom_sheet_dialog_title);
                mTripProfileOptionsDialogSubtitle = view.findViewById(R.id.bottom_sheet_dialog_subtitle);
                TextView view_trip_text = view.findViewById(R.id.view_trip_text);
                TextView edit_trip_text = view.findViewById(R.id.edit_trip_text);
                TextView delete_trip_text = view.findViewById(R.id.delete_trip_text);
                ImageView view_trip_icon = view.findViewById(R.id.view_trip_icon);
                ImageView edit_trip_icon = view.findViewById(R.id.edit_trip_icon);
                ImageView delete_trip_icon = view.findViewById(R.id.delete_trip_icon);

                view_trip_text.setText(getString(R.string.trip_profile_view_label));
                edit_trip_text.setText(getString(R.string.edit_trip_profile_label));
                delete_trip_text.setText(getString(R.string.delete));

                // Every option icon is tinted with the primary color using SRC_IN, so only the
                // icon's shape keeps its outline and it takes the tint.
                int color = ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
                view_trip_icon.setImageResource(R.drawable.ic_open_24px);
                view_trip_icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                edit_trip_icon.setImageResource(R.drawable.ic_mode_edit_gray_24dp);
                edit_trip_icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                delete_trip_icon.setImageResource(R.drawable.ic_delete_gray_24dp);
                delete_trip_icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                if (getActivity() != null) {
                    mTripProfileOptionsDialog = new BottomSheetDialog(getActivity());
                    mTripProfileOptionsDialog.setContentView(view);
                    // expand the bottom sheet fully
                    FrameLayout bottomSheet = mTripProfileOptionsDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }

            // update all views/dialog items in the layout
            String tripProfileDays;
            // check the recurrence in available
            if (mSelectedTripProfile.getRecurrence() == null || mSelectedTripProfile.getRecurrence().getDays() == null || mSelectedTripProfile.getRecurrence().getDays().isEmpty()) {
                // A null, missing or empty day list shows the not-set label.
                tripProfileDays = getString(R.string.not_set_label);
            } else {
                // The check counts list entries, so only a list with exactly 7 entries gets the
                // every-day wording.
                if (mSelectedTripProfile.getRecurrence().getDays().size() == 7) {
                    tripProfileDays = getString(R.string.trip_profile_every_day_recurrence);
                } else {
                    List<String> dayStrings = new ArrayList<>();
                    for ( int x = 0; x < mSelectedTripProfile.getRecurrence().getDays().size(); x++ ) {
                        int day = mSelectedTripProfile.getRecurrence().getDays().get(x);
                        // One or two days use full names from dayOfWeek; three to six use
                        // dayOfWeek2Letter.
                        if ( mSelectedTripProfile.getRecurrence().getDays().size() <= 2 ) {
                            dayStrings.add(Calendar.get().dayOfWeek(day));
                        } else {
                            dayStrings.add(Calendar.get().dayOfWeek2Letter(getActivity(), day));
                        }
                    }
                    String commaSeparatedDays;
                    if (mSelectedTripProfile.getRecurrence().getDays().size() == 1) {
                        commaSeparatedDays = dayStrings.get(0);
                    } else {
                        // With day labels A, B, C, C is taken off the end and the result is "A, B"
                        // + " " + and-word + " " + "C"; with two labels A and B it becomes "A" + "
                        // " + and-word + " " + "B".
                        commaSeparatedDays = dayStrings.get(dayStrings.size() - 1);
                        dayStrings.remove(dayStrings.size() - 1);
                        commaSeparatedDays = String.join(" ", String.join(", ", dayStrings), getString(R.string.and_word), commaSeparatedDays);
                    }
                    tripProfileDays = getString(R.string.trip_profile_recurrence_trip_days, commaSeparatedDays);
                }
            }
            mTripProfileOptionsDialogTitle.setText(mSelectedTripProfile.getName());
            mTripProfileOptionsDialogSubtitle.setText(tripProfileDays);

            // Edit is offered only when Branding allows the profile's mode; view and delete are
            // always shown.
            if ( Branding.get(getActivity()).modeAllowed(mSelectedTripProfile.getMode())) {
                mEditTripLayout.setVisibility(View.VISIBLE);
            } else {
                mEditTripLayout.setVisibility(View.GONE);
            }

            // show the dialog
            mTripProfileOptionsDialog.show();
        }
    }

    private void viewTripProfile() {
        if ( mSelectedTripProfile != null ) {
            // canEdit false opens the profile read-only; editTripProfile below passes true for the
            // same profile.
            showRecordTrip(mSelectedTripProfile, false);
        }
    }

    private void editTripProfile() {
        if ( mSelectedTripProfile != null ) {
            showRecordTrip(mSelectedTripProfile, true);
        }
    }

    private void addTripProfile() {
        // At 20 or more loaded profiles an alert is shown instead of opening the add screen.
        if ( TripProfiles.get().getProfiles().size() >= 20 ) {
            if (getActivity() != null ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.trip_profile_reached_limit_title));
                builder.setMessage(getString(R.string.trip_profile_reached_limit_message));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        } else {
            showRecordTrip(null, true);
        }
    }

    /**
     * A null listing means a new profile; otherwise the preselected TripProfile carries only the
     * listing's id. Assumes the host activity is a BottomNavActivity, because the cast fails for
     * any other type.
     */
    private void showRecordTrip(TripProfileListing tripProfileListing, boolean canEdit) {
        TripProfile preselectedTripProfile = null;
        if ( tripProfileListing != null ) {
            preselectedTripProfile = new TripProfile();
            preselectedTripProfile.setTripProfileId(tripProfileListing.getTripProfileId());
        }
        final BaseFragment recordTripFragment = RecordTripFragment.newInstance(null, preselectedTripProfile, null, canEdit);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if ( activity != null ) {
            activity.changeFragment(recordTripFragment);
        }
    }

    /**
     * Each holder registers itself as its row's click listener; the empty default onClick leaves
     * taps on the footer with no effect.
     */
    private abstract static class TripProfileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TripProfileHolder(LayoutInflater inflater, ViewGroup container, int viewTypeID) {
            super(inflater.inflate(viewTypeID, container, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) { }
    }

    /**
     * Non-clickable spacer row placed after the last profile, using the empty_action_bar layout;
     * bind has nothing to set.
     */
    private class FooterViewHolder extends TripProfileHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.empty_action_bar);
            itemView.setClickable(false);
        }

        private void bind() { }
    }

    /**
     * Row for one profile; mTripProfile is read by the swipe callback and by onClick, and
     * mForegroundView is the layer the swipe callbacks move.
     */
    private class TitleIconViewHolder extends TripProfilesFragment.TripProfileHolder  {
        private final TextView mTitleTextView;
        private final ImageView mIconImageView, mRecurImageView;
        private TripProfileListing mTripProfile;
        private final View mForegroundView;

        private TitleIconViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.row_payment_profile_title_icon);
            mTitleTextView = itemView.findViewById(R.id.row_title_icon_title);
            mIconImageView = itemView.findViewById(R.id.row_title_icon_icon);
            mRecurImageView = itemView.findViewById(R.id.row_title_icon_recur_icon);
            mForegroundView = itemView.findViewById(R.id.foreground_view);
            itemView.setOnClickListener(this);
            itemView.setClickable(true);
        }

        private void bind(TripProfileListing tripProfile) {
            // A null listing leaves the row showing whatever it was last bound to.
            if (tripProfile != null) {
                mTripProfile = tripProfile;
                mTitleTextView.setText(mTripProfile.getName());
                mIconImageView.setImageDrawable(mTripProfile.getIcon(getActivity()));
                // The recurrence icon depends on a non-empty day list, not on the start date that
                // the deletion dialog checks.
                if (mTripProfile.getRecurrence() != null && mTripProfile.getRecurrence().getDays() != null && !mTripProfile.getRecurrence().getDays().isEmpty()) {
                    mRecurImageView.setVisibility(View.VISIBLE);
                } else {
                    mRecurImageView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Stores the tapped row's listing as the shared selection before opening the options
            // sheet that reads it.
            mSelectedTripProfile = mTripProfile;
            showSelectedProfileOptions();
        }
    }

    /**
     * Holds the store's list by reference; the row count is always the list size plus one footer.
     */
    private class TripProfileAdapter extends RecyclerView.Adapter<TripProfileHolder> {
        private List<TripProfileListing> mTripProfiles;

        private TripProfileAdapter(List<TripProfileListing> listings) {
            mTripProfiles = listings;
        }

        @NonNull
        @Override
        public TripProfileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch ( viewType ) {
                case RECYCLER_VIEW_TYPE_TITLE:
                    return new TripProfilesFragment.TitleIconViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                // Any view type other than TITLE gets a footer holder.
                default:
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull TripProfilesFragment.TripProfileHolder holder, int position) {
            // The same position boundary as getItemViewType, so the casts below match the holder
            // made in onCreateViewHolder.
            if (position < mTripProfiles.size()) {
                TripProfileListing tripProfileListing = mTripProfiles.get(position);
                TripProfilesFragment.TitleIconViewHolder titleIconViewHolder = (TripProfilesFragment.TitleIconViewHolder) holder;
                titleIconViewHolder.bind(tripProfileListing);
            } else {
                TripProfilesFragment.FooterViewHolder footerViewHolder = (TripProfilesFragment.FooterViewHolder) holder;
                footerViewHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // one extra row for the footer
            return mTripProfiles.size() + 1;
        }

        /**
         * With 3 profiles, positions 0 to 2 are TITLE rows and position 3, equal to the list size,
         * is the FOOTER.
         */
        @Override
        public int getItemViewType(int position) {
            if (position < mTripProfiles.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * No notify call here; updateAdapter sets the adapter again right after to redraw the
         * rows.
         */
        public void setTripProfiles(List<TripProfileListing> listings) {
            mTripProfiles = listings;
        }
    }
}
