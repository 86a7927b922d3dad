/*
 * Shows one trip post as a fixed list of rows in a RecyclerView, either as an entry form for a new
 * post or as a read-only view of an existing post with find-rides and delete buttons. onCreate
 * builds the list of selectable dates and the row list once. The adapter maps each row constant to
 * a view type and a holder, and the holders write the user's choices (modes, dates, message)
 * straight into fragment fields; they also store their spinners in fragment fields.
 * checkToPostTrip checks those fields in a fixed order and points a callout at the first missing
 * one, or else builds a TripPost and sends it through TripPosts. Post and delete results come back
 * on a callback that moves to the UI thread and then closes this screen, refreshing or closing the
 * posts list behind it.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.EventDestination;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.TripPost;
import com.peldaria.qummute.model.TripPosts;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows are identified by LIST_ITEM constants kept in mListItems. Adding or removing a row kind
 * means updating onCreate, getItemViewType and onBindViewHolder together, because the bind step
 * casts holders based on the type chosen in getItemViewType.
 */
public class TripPostFragment extends BaseFragment {

    private static final String TAG = "QM_TripPostsFragment";

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back;
     * the two must stay identical.
     */
    private static final String ARGUMENT_TRIP_POST = "trip_post";
    private static final String ARGUMENT_SELECTED_EVENT_DESTINATION = "selected_event_destination";

    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * View types group rows that share one layout and holder class. For example, all six header
     * rows map to RECYCLER_VIEW_TYPE_HEADER, so RecyclerView can recycle any header holder for any
     * header row.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 31;
    private static final int RECYCLER_VIEW_TYPE_DETAILS = 32;
    private static final int RECYCLER_VIEW_TYPE_HEADER_WHEN_ENTRY = 33;
    private static final int RECYCLER_VIEW_TYPE_WHEN_ENTRY = 34;
    private static final int RECYCLER_VIEW_TYPE_MODE_SELECTION = 35;
    private static final int RECYCLER_VIEW_TYPE_MESSAGE_ENTRY = 36;
    private static final int RECYCLER_VIEW_TYPE_BUTTON = 37;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 38;

    /**
     * Row identifiers stored in mListItems. Only their distinctness matters: the display order
     * comes from the order onCreate adds them, not from these numbers.
     */
    private static final int LIST_ITEM_HEADER_FROM = 1;
    private static final int LIST_ITEM_FROM = 2;
    private static final int LIST_ITEM_HEADER_TO = 3;
    private static final int LIST_ITEM_TO = 4;
    private static final int LIST_ITEM_HEADER_WHEN = 5;
    private static final int LIST_ITEM_HEADER_WHEN_ENTRY = 6;
    private static final int LIST_ITEM_WHEN_ENTRY = 7;
    private static final int LIST_ITEM_WHEN = 8;

    private static final int LIST_ITEM_HEADER_MODES = 9;
    private static final int LIST_ITEM_MODE_DRIVE_CARPOOL = 10;
    private static final int LIST_ITEM_MODE_RIDE_CARPOOL = 11;
    private static final int LIST_ITEM_MODE_TRANSIT = 12;
    private static final int LIST_ITEM_MODE_BIKE = 13;
    private static final int LIST_ITEM_MODE_WALK = 14;

    private static final int LIST_ITEM_HEADER_MESSAGE = 15;
    private static final int LIST_ITEM_MESSAGE_ENTRY = 16;
    private static final int LIST_ITEM_MESSAGE = 17;

    private static final int LIST_ITEM_HEADER_BUTTONS = 18;
    private static final int LIST_ITEM_POST_BUTTON = 19;
    private static final int LIST_ITEM_FIND_RIDES_BUTTON = 20;
    private static final int LIST_ITEM_DELETE_BUTTON = 21;
    private static final int LIST_ITEM_FOOTER = 22;

    /**
     * Positions in the on/between spinner. OnBetweenSpinnerAdapter.getItem uses the same values as
     * indexes, so the spinner's selected position can be compared with them directly.
     */
    private static final int WHEN_DATE_ON = 0;
    private static final int WHEN_DATE_BETWEEN = 1;

    /**
     * Tags put on the shared callout. Each show*Error method compares them with the callout's
     * current tag, so pressing post again while the same error is already showing leaves the
     * callout alone.
     */
    private static final int ERROR_NO_FROM_DATE = 3;
    private static final int ERROR_NO_TO_DATE = 4;
    private static final int ERROR_NO_MODE = 5;
    private static final int ERROR_MESSAGE_BLANK = 7;

    /**
     * Built once in onCreate and handed to the adapter by reference. The adapter reads the same
     * list object, so its size and order define the rows on screen.
     */
    private List<Integer> mListItems;

    private RecyclerView mRecyclerView;
    private TripPostAdapter mAdapter;

    /**
     * A single callout is reused for all four validation errors. Touching a date spinner, toggling
     * a mode switch or editing the message hides it, and so does onPause.
     */
    private CalloutView mCalloutError;
    private SystemActivityDialog mSystemActivityDialog;
    private AlertDialog mDeletePostDialog;

    /**
     * Null means the screen is a new-post form. Non-null means a read-only view of that post,
     * which changes the rows, menu, title, switch visibility and spinner position offsets.
     */
    private TripPost mTripPost;

    /**
     * Optional event picked for the trip. The number of dates it has decides whether the
     * date-entry rows appear and which dates can be selected.
     */
    private EventDestination mSelectedEventDestination;
    /**
     * Three date styles: M/d/yy for spinner entries, a short weekday-and-month style for date
     * ranges, and a full weekday-and-month style for a single day. All use the default locale.
     */
    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mShortDateFormat;
    private SimpleDateFormat mFullDateFormat;
    /**
     * Ordered list of the days the user may choose. Both date spinners select indexes into it,
     * shifted by one where a "Choose date" entry or the To spinner's skipped first day changes the
     * mapping.
     */
    private List<Date> mValidDates;
    /**
     * Creates the fragment with both values serialized into its arguments. Either may be null: a
     * null post opens the new-post form, and a null event means the trip has no event.
     */
    public static TripPostFragment newInstance(TripPost post, EventDestination eventDestination) {

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TRIP_POST, post);
        args.putSerializable(ARGUMENT_SELECTED_EVENT_DESTINATION, eventDestination);

        TripPostFragment fragment = new TripPostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, both fields stay null, which gives a new-post form with no event.
        Bundle args = getArguments();
        if (args != null) {
            mTripPost = (TripPost) args.getSerializable(ARGUMENT_TRIP_POST);
            mSelectedEventDestination = (EventDestination) args.getSerializable(ARGUMENT_SELECTED_EVENT_DESTINATION);
        }

        mDateFormat = new SimpleDateFormat("M/d/yy", Locale.getDefault());
        mShortDateFormat = new SimpleDateFormat("E MMM d", Locale.getDefault());
        mFullDateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());

        mValidDates = new ArrayList<>();
        // Selectable dates: the event's dates from today on, or else the coming year
        if ((mSelectedEventDestination != null) && (mSelectedEventDestination.getDates().size() > 1)) {
            // Walks forward one day at a time from the first start date and stops once the day
            // matches the last end date, after at most 363 steps beyond the first day. Days before
            // mNow are skipped. Example: for a three-day event that began yesterday, only today
            // and tomorrow are kept.
            Date firstDate = mSelectedEventDestination.getDates().get(0).getStartDate();
            Date lastDate = mSelectedEventDestination.getDates().get(mSelectedEventDestination.getDates().size() - 1).getEndDate();
            if (firstDate != null) {
                if (Calendar.get().compareDates(firstDate, mNow) >= 0) {
                    mValidDates.add(firstDate);
                }
                for (int x = 1; x < 364; x++) {
                    Date date = Calendar.get().dateDaysAfter(x, firstDate);
                    if (Calendar.get().compareDates(date, mNow) >= 0) {
                        mValidDates.add(date);
                    }
                    if (Calendar.get().dateSameAsDate(date, lastDate)) {
                        break;
                    }
                }
            }
        } else {
            // x runs from 0 to 364, so this gives 365 consecutive days starting with today.
            for (int x = 0; x < 365; x++) {
                mValidDates.add(Calendar.get().dateDaysAfter(x, mNow));
            }
        }

        // From and To rows always lead. The rest depends on whether this is a new post or an
        // existing one.
        mListItems = new ArrayList<>();

        mListItems.add(LIST_ITEM_HEADER_FROM);
        mListItems.add(LIST_ITEM_FROM);
        mListItems.add(LIST_ITEM_HEADER_TO);
        mListItems.add(LIST_ITEM_TO);

        if (mTripPost == null) {
            // With exactly one event date, that day is fixed as mFromDate and the date-entry rows
            // are left out. Because of that, mOnBetweenSpinner is never created and
            // checkToPostTrip skips both date checks.
            if ((mSelectedEventDestination != null) && (mSelectedEventDestination.getDates().size() == 1)) {
                mFromDate = mSelectedEventDestination.getDates().get(0).getStartDate();
            } else {
                mListItems.add(LIST_ITEM_HEADER_WHEN_ENTRY);
                mListItems.add(LIST_ITEM_WHEN_ENTRY);
            }
            mListItems.add(LIST_ITEM_HEADER_MODES);
            mListItems.add(LIST_ITEM_MODE_DRIVE_CARPOOL);
            mListItems.add(LIST_ITEM_MODE_RIDE_CARPOOL);
            mListItems.add(LIST_ITEM_MODE_TRANSIT);
            mListItems.add(LIST_ITEM_MODE_BIKE);
            mListItems.add(LIST_ITEM_MODE_WALK);
            mListItems.add(LIST_ITEM_HEADER_MESSAGE);
            mListItems.add(LIST_ITEM_MESSAGE_ENTRY);
            mListItems.add(LIST_ITEM_HEADER_BUTTONS);
            mListItems.add(LIST_ITEM_POST_BUTTON);
        } else {
            // An existing post shows its dates as a details row, lists only the modes it has,
            // shows its message read-only, and offers find-rides and delete buttons in place of a
            // post button.
            mListItems.add(LIST_ITEM_HEADER_WHEN);
            mListItems.add(LIST_ITEM_WHEN);
            mListItems.add(LIST_ITEM_HEADER_MODES);
            if (mTripPost.isCarpoolDrive()) mListItems.add(LIST_ITEM_MODE_DRIVE_CARPOOL);
            if (mTripPost.isCarpoolRide()) mListItems.add(LIST_ITEM_MODE_RIDE_CARPOOL);
            if (mTripPost.isTransit()) mListItems.add(LIST_ITEM_MODE_TRANSIT);
            if (mTripPost.isBike()) mListItems.add(LIST_ITEM_MODE_BIKE);
            if (mTripPost.isWalk()) mListItems.add(LIST_ITEM_MODE_WALK);
            mListItems.add(LIST_ITEM_HEADER_MESSAGE);
            mListItems.add(LIST_ITEM_MESSAGE);
            mListItems.add(LIST_ITEM_HEADER_BUTTONS);
            mListItems.add(LIST_ITEM_FIND_RIDES_BUTTON);
            mListItems.add(LIST_ITEM_DELETE_BUTTON);
        }
        // The footer always ends the list, in both modes.
        mListItems.add(LIST_ITEM_FOOTER);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // The shared layout has a pull-to-refresh container; it is disabled here because this
        // screen has nothing to reload.
        swipeRefreshLayout.setEnabled(false);

        // The dialog and callout are created per view. onPause hides the dialog and onDestroyView
        // dismisses it.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mCalloutError = new CalloutView(getActivity(), 1);
        
        // Registering with the view lifecycle owner at CREATED removes the provider automatically
        // when the view is destroyed, so a recreated view does not stack a second provider.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // The item is matched by reference with the one found in updateOptionsMenu. For an
                // existing post that field stays null, so no item is handled here.
                if (menuItem == mPostTripMenuButton) {
                    checkToPostTrip();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);
        
        return view;
    }

    private Menu mOptionsMenu;
    private MenuItem mPostTripMenuButton;

    /**
     * Clears the menu and inflates the post menu only for a new post, leaving an existing post
     * with an empty menu. It returns early until onCreateMenu has supplied a menu, and onResume
     * calls it again to rebuild that menu.
     */
    private void updateOptionsMenu() {
        if (getActivity() == null) return;
        if (mOptionsMenu == null) return;
        mOptionsMenu.clear();
        if (mTripPost == null) {
            getActivity().getMenuInflater().inflate(R.menu.menu_trip_post_new, mOptionsMenu);
            mPostTripMenuButton = mOptionsMenu.findItem(R.id.post_trip_menu_button);
            if (mPostTripMenuButton != null) {
                mPostTripMenuButton.setTitle(getString(R.string.trip_post_post_menu_title));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showActionBar();
        updateOptionsMenu();
        setTitle();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the transient UI so that no error callout or progress dialog remains visible over
        // the next screen.
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSystemActivityDialog.dismiss();
    }

    private void setTitle() {
        if (getActivity() == null) return;
        if (mTripPost == null) {
            getActivity().setTitle(getString(R.string.trip_post_new_title));
        } else {
            getActivity().setTitle(getString(R.string.trip_post_edit_title));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        // Skipped while detached. setAdapter runs only when the RecyclerView lacks this adapter, so
        // rows already shown keep their state.
        if (!isAdded()) return;
        if (mAdapter == null) {
            mAdapter = new TripPostAdapter(mListItems);
        } else {
            mAdapter.setListItems(mListItems);
        }
        if (mRecyclerView.getAdapter() != mAdapter) mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Instance initializers run at construction, before onCreate reads this field. "Today"
     * therefore stays fixed for the fragment's lifetime, even if the screen stays open past
     * midnight.
     */
    private final Date mNow = new Date();

    /**
     * Mode flags start false and are written only by the switch listeners in
     * TitleSwitchViewHolder. checkToPostTrip requires at least one to be true.
     */
    private boolean mTransit;
    private boolean mBike;
    private boolean mWalk;
    private boolean mDriveCarpool;
    private boolean mRideCarpool;

    /**
     * Stays null until the user picks a To date. The To spinner field is assigned by
     * WhenEntryViewHolder and is used to position the to-date error callout.
     */
    private Date mToDate;
    private BaseSpinner mToDateSpinner;

    private Date mFromDate;
    private TextView mDateSeparatorTextView;
    private BaseSpinner mFromDateSpinner;
    /**
     * mOnBetweenSpinner stays null unless a HeaderWhenEntryViewHolder has been created, which
     * happens only when the date-entry rows are in the list. checkToPostTrip treats null as "no
     * date entry needed".
     */
    private BaseSpinner mOnBetweenSpinner;

    /**
     * Holds the raw text from the message box. It is trimmed only when the post is built.
     */
    private String mMessage;

    /**
     * Checks the fields in a fixed order (From date, To date, modes, message) and reports only the
     * first failure. Only when every check passes is a TripPost built and sent. Both the menu item
     * and the post button call this.
     */
    private void checkToPostTrip() {
        closeKeyboard();

        // A missing From date counts only when the date-entry rows exist. If the error row is not
        // fully on screen, the callout waits for the scroll, because show*Error needs a bound view
        // holder at that position.
        if ((mOnBetweenSpinner != null) && (mFromDate == null)) {
            final int errorPosition = positionForListItem(LIST_ITEM_WHEN_ENTRY);
            if (positionCompletelyVisible(errorPosition)) {
                showFromDateError(errorPosition);
            } else {
                // One-shot listener: once scrolling stops with the error row fully visible, it
                // removes itself and then shows the callout.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showFromDateError(errorPosition);
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if ((mOnBetweenSpinner != null) && (mOnBetweenSpinner.getSelectedItemPosition() == WHEN_DATE_BETWEEN) && (mToDate == null)) {
            final int errorPosition = positionForListItem(LIST_ITEM_WHEN_ENTRY);
            if (positionCompletelyVisible(errorPosition)) {
                showToDateError(errorPosition);
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showToDateError(errorPosition);
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!mDriveCarpool && !mRideCarpool && !mTransit && !mBike && !mWalk) {
            final int errorPosition = positionForListItem(LIST_ITEM_MODE_DRIVE_CARPOOL);
            if (positionCompletelyVisible(errorPosition)) {
                showModeError(errorPosition);
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showModeError(errorPosition);
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if ((mMessage == null) || mMessage.trim().isEmpty()) {
            final int errorPosition = positionForListItem(LIST_ITEM_MESSAGE_ENTRY);
            if (positionCompletelyVisible(errorPosition)) {
                showMessageBlankError(errorPosition);
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showMessageBlankError(errorPosition);
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else {
            // Origin and destination come from the current Matches criteria, not from anything on
            // this screen. The message is stored trimmed.
            closeKeyboard();
            TripPost postToCreate = new TripPost();
            postToCreate.setOrigin(Matches.get().getCriteria().getOrigin());
            postToCreate.setDestination(Matches.get().getCriteria().getDestination());
            postToCreate.setEventDestination(mSelectedEventDestination);
            postToCreate.setMessage(mMessage.trim());
            postToCreate.setTransit(mTransit);
            postToCreate.setBike(mBike);
            postToCreate.setWalk(mWalk);
            postToCreate.setCarpoolDrive(mDriveCarpool);
            postToCreate.setCarpoolRide(mRideCarpool);

            // Defaults to today. A single event date overrides everything. Otherwise "on" uses
            // mFromDate for both ends, and "between" uses mFromDate and mToDate. If the needed
            // dates are unset, today is kept.
            Date firstDate = mNow;
            Date lastDate = mNow;
            Date date;
            if ((mSelectedEventDestination != null) && (mSelectedEventDestination.getDates() != null) && (mSelectedEventDestination.getDates().size() == 1)) {
                date = mSelectedEventDestination.getDates().get(0).getStartDate();
                firstDate = date;
                lastDate = date;
            } else {
                if ((mOnBetweenSpinner != null) && (mOnBetweenSpinner.getSelectedItemPosition() == WHEN_DATE_ON) && (mFromDate != null)) {
                    firstDate = mFromDate;
                    lastDate = mFromDate;
                } else if ((mFromDate != null) && (mToDate != null)) {
                    firstDate = mFromDate;
                    lastDate = mToDate;
                }
            }

            // Widens the range to whole days in the default time zone. Example: From and To two
            // days apart give a first date at 00:00:00 on the From day and a last date at 23:59:59
            // on the To day.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(firstDate);
            cal.set(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0);
            postToCreate.setFirstDate(cal.getTime());
            cal.setTime(lastDate);
            cal.set(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH), 23, 59, 59);
            postToCreate.setLastDate(cal.getTime());

            // The progress dialog stays up until the callback below hides it on the UI thread.
            mSystemActivityDialog.showPosting(true);
            TripPosts.get().postTrip(getActivity(), postToCreate, new TripPosts.TripPostsCallbackInterface() {
                @Override
                public void doneUpdatingPosts(Exception e) {
                    // The callback may arrive on another thread or after the fragment has
                    // detached. With no activity, the result is dropped and no UI is touched.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            mSystemActivityDialog.hide();
                            if (e == null) {
                                donePostingOrDeleting();
                            } else {
                                // Codes 1 to 4 each select a specific message string; any other
                                // code falls back to the unknown-error text.
                                int postError = TripPosts.get().getTripPostErrorCode();
                                String message;
                                switch (postError) {
                                    case 1:
                                        message = getString(R.string.trip_posts_error_post_no_valid);
                                        break;
                                    case 2:
                                        message = getString(R.string.trip_posts_error_post_nothing);
                                        break;
                                    case 3:
                                        message = getString(R.string.trip_posts_error_post_prohibited_text);
                                        break;
                                    case 4:
                                        message = getString(R.string.trip_posts_error_post_network);
                                        break;
                                    default:
                                        message = getString(R.string.trip_posts_error_post_unknown);
                                }
                                showOKAlert(null, message);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Linear scan over mListItems. If the row is absent, it returns 0, the first row, so callers
     * scroll to the top in that case.
     */
    private int positionForListItem(int listItem) {
        for (int x = 0; x < mListItems.size(); x++) {
            if (mListItems.get(x) == listItem) {
                return x;
            }
        }
        return 0;
    }

    /**
     * True only when the position lies within the layout manager's first and last completely
     * visible items. When no item is fully visible, both bounds are -1, so every position from 0
     * up returns false.
     */
    private boolean positionCompletelyVisible(int position) {
        boolean visible = false;
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            int last = layoutManager.findLastCompletelyVisibleItemPosition();
            if ((position >= first) && (position <= last)) {
                visible = true;
            }
        }
        return visible;
    }

    /**
     * Looks up the bound holder at that position and acts only if it is a WhenEntryViewHolder. The
     * callout's notch is placed from the From spinner's padding and top margin, plus a scaled
     * vertical offset.
     */
    private void showFromDateError(int position) {
        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(position);
        if ((viewHolder instanceof WhenEntryViewHolder)) {
            WhenEntryViewHolder whenEntryViewHolder = (WhenEntryViewHolder) viewHolder;
            if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_NO_FROM_DATE)) {
                mCalloutError.setText(getString(R.string.trip_post_error_choose_date));
                mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                mCalloutError.setNotchPosition(11);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mFromDateSpinner.getLayoutParams();
                mCalloutError.pointNotchTo(mFromDateSpinner.getPaddingLeft(), params.topMargin + (int) Device.scaledDimension(28.0F));
                mCalloutError.setCalloutTag(ERROR_NO_FROM_DATE);
                mCalloutError.constrainView(mFromDateSpinner, ConstraintSet.END, whenEntryViewHolder.getConstraintLayout(), ConstraintSet.TOP,
                        null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
                mCalloutError.show(whenEntryViewHolder.getConstraintLayout());
            }
        }
    }

    /**
     * Same steps as the From error, but anchored at the To spinner's start edge, with end-aligned
     * text and a notch shifted slightly left.
     */
    private void showToDateError(int position) {
        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(position);
        if ((viewHolder instanceof WhenEntryViewHolder)) {
            WhenEntryViewHolder whenEntryViewHolder = (WhenEntryViewHolder) viewHolder;
            if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_NO_TO_DATE)) {
                mCalloutError.setText(getString(R.string.trip_post_error_choose_date));
                mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                mCalloutError.setNotchPosition(5);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mToDateSpinner.getLayoutParams();
                mCalloutError.pointNotchTo(mToDateSpinner.getPaddingLeft() - (int) Device.scaledDimension(4), params.topMargin + (int) Device.scaledDimension(28.0F));
                mCalloutError.setCalloutTag(ERROR_NO_TO_DATE);
                mCalloutError.constrainView(mToDateSpinner, ConstraintSet.START, whenEntryViewHolder.getConstraintLayout(), ConstraintSet.TOP,
                        null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
                mCalloutError.show(whenEntryViewHolder.getConstraintLayout());
            }
        }
    }

    /**
     * Anchors the callout at the switch of the first mode row, using the switch's layout params
     * for the vertical offset.
     */
    private void showModeError(int position) {
        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(position);
        if ((viewHolder instanceof TitleSwitchViewHolder)) {
            TitleSwitchViewHolder titleSwitchViewHolder = (TitleSwitchViewHolder) viewHolder;
            if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_NO_MODE)) {
                mCalloutError.setText(getString(R.string.trip_post_error_choose_mode));
                mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                mCalloutError.setNotchPosition(5);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleSwitchViewHolder.getSwitch().getLayoutParams();
                mCalloutError.pointNotchTo(titleSwitchViewHolder.getSwitch().getPaddingLeft() - (int) Device.scaledDimension(4), params.topMargin + (int) Device.scaledDimension(18.0F));
                mCalloutError.setCalloutTag(ERROR_NO_MODE);
                mCalloutError.constrainView(titleSwitchViewHolder.getSwitch(), ConstraintSet.START, titleSwitchViewHolder.getConstraintLayout(), ConstraintSet.TOP,
                        null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
                mCalloutError.show(titleSwitchViewHolder.getConstraintLayout());
            }
        }
    }

    /**
     * Focuses the message box first, which also opens the keyboard, and then points the callout
     * just inside the edit text's top-left padding.
     */
    private void showMessageBlankError(int position) {
        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder instanceof TextAreaViewHolder) {
            TextAreaViewHolder textAreaViewHolder = (TextAreaViewHolder) viewHolder;
            BaseEditText baseEditText = textAreaViewHolder.getEditText();
            if (!baseEditText.hasFocus()) {
                textAreaViewHolder.focusOnEditText();
            }
            if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_MESSAGE_BLANK)) {
                mCalloutError.setText(getString(R.string.trip_post_error_include_message));
                mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                mCalloutError.setNotchPosition(10);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();
                mCalloutError.pointNotchTo(params.leftMargin + baseEditText.getPaddingLeft() + (int) Device.scaledDimension(10),
                        params.topMargin + baseEditText.getPaddingTop() + (int) Device.scaledDimension(10));
                mCalloutError.setCalloutTag(ERROR_MESSAGE_BLANK);
                ConstraintLayout constraintLayout = textAreaViewHolder.getConstraintLayout();
                mCalloutError.constrainView(constraintLayout, ConstraintSet.START, constraintLayout, ConstraintSet.TOP,
                        null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
                mCalloutError.show(textAreaViewHolder.getConstraintLayout());
            }
        }
    }

    /**
     * The dialog is built on first use and then reused. Only its message is reset each time, so it
     * always shows the current post's title.
     */
    private void confirmTripPostDeletion() {
        if (mTripPost != null) {
            if (mDeletePostDialog == null) {
                AlertDialog.Builder deletePostBuilder = new AlertDialog.Builder(getActivity());
                deletePostBuilder.setTitle(getString(R.string.rides_confirm_deletion_title));
                deletePostBuilder.setNegativeButton(android.R.string.cancel, null);
                deletePostBuilder.setPositiveButton(getString(R.string.component_delete), (dialog, which) -> deleteTripPost());
                mDeletePostDialog = deletePostBuilder.create();
            }
            mDeletePostDialog.setMessage(getString(R.string.trip_post_delete_message, mTripPost.getTitle()));
            mDeletePostDialog.show();
        }
    }

    /**
     * Same result handling as posting: hide the progress dialog on the UI thread, then close on
     * success or show a fixed delete-failed alert.
     */
    private void deleteTripPost() {
        if (mTripPost != null) {
            mSystemActivityDialog.showDeleting(true);
            TripPosts.get().deleteTripPost(getActivity(), mTripPost, new TripPosts.TripPostsCallbackInterface() {
                @Override
                public void doneUpdatingPosts(Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            mSystemActivityDialog.hide();
                            if (e == null) {
                                donePostingOrDeleting();
                            } else {
                                showOKAlert(null, getString(R.string.trip_posts_error_delete_failed));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * After a successful post or delete, refreshes the posts list found in the other fragment
     * container when posts remain. When none remain, it dismisses that list too, so the user is
     * not left on an empty list. This fragment is dismissed in both cases.
     */
    private void donePostingOrDeleting() {
        if (getActivity() != null) {
            if (!TripPosts.get().getPosts().isEmpty()) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container_other);
                if (fragment instanceof TripPostsFragment) {
                    TripPostsFragment tripPostsFragment = (TripPostsFragment) fragment;
                    tripPostsFragment.refresh();
                }
                dismissFragment();
            } else {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container_other);
                if (fragment instanceof TripPostsFragment) {
                    TripPostsFragment tripPostsFragment = (TripPostsFragment) fragment;
                    tripPostsFragment.dismissFragment();
                }
                dismissFragment();
            }
        }
    }

    /**
     * Opens the event website with an ACTION_VIEW intent, so whichever app handles the URI shows
     * it.
     */
    private void showEventDestinationWebsite(String eventWebsite) {
        Uri address = Uri.parse(eventWebsite);
        if (address != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(address);
            startActivity(intent);
        }
    }

    /**
     * Adapter over row constants. It creates holders by view type and binds them by row constant,
     * so one holder class can render several row kinds.
     */
    private class TripPostAdapter extends RecyclerView.Adapter<TripPostHolder> {

        List<Integer> mListItems;

        /**
         * Replaces the list reference without any change notification. updateAdapter calls
         * setAdapter afterward only when the RecyclerView lacks this adapter.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }

        private TripPostAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public TripPostHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_DETAILS:
                    return new DetailsViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_HEADER_WHEN_ENTRY:
                    return new HeaderWhenEntryViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_WHEN_ENTRY:
                    return new WhenEntryViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_MODE_SELECTION:
                    return new TitleSwitchViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_MESSAGE_ENTRY:
                    return new TextAreaViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_BUTTON:
                    return new ButtonViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull TripPostHolder tripPostHolder, int position) {
            int listItem = mListItems.get(position);
            switch(listItem) {
                case LIST_ITEM_HEADER_FROM:
                case LIST_ITEM_HEADER_TO:
                case LIST_ITEM_HEADER_WHEN:
                case LIST_ITEM_HEADER_MODES:
                case LIST_ITEM_HEADER_MESSAGE:
                case LIST_ITEM_HEADER_BUTTONS:
                    ((HeaderViewHolder) tripPostHolder).bind(listItem);
                    break;
                case LIST_ITEM_FROM:
                case LIST_ITEM_TO:
                case LIST_ITEM_MESSAGE:
                case LIST_ITEM_WHEN:
                    ((DetailsViewHolder) tripPostHolder).bind(listItem);
                    break;
                case LIST_ITEM_HEADER_WHEN_ENTRY:
                    ((HeaderWhenEntryViewHolder) tripPostHolder).bind();
                    break;
                case LIST_ITEM_WHEN_ENTRY:
                    ((WhenEntryViewHolder) tripPostHolder).bind();
                    break;
                case LIST_ITEM_MODE_DRIVE_CARPOOL:
                case LIST_ITEM_MODE_RIDE_CARPOOL:
                case LIST_ITEM_MODE_TRANSIT:
                case LIST_ITEM_MODE_BIKE:
                case LIST_ITEM_MODE_WALK:
                    ((TitleSwitchViewHolder) tripPostHolder).bind(listItem);
                    break;
                case LIST_ITEM_MESSAGE_ENTRY:
                    ((TextAreaViewHolder) tripPostHolder).bind();
                    break;
                case LIST_ITEM_POST_BUTTON:
                case LIST_ITEM_FIND_RIDES_BUTTON:
                case LIST_ITEM_DELETE_BUTTON:
                    ((ButtonViewHolder) tripPostHolder).bind(listItem);
                    break;
                case LIST_ITEM_FOOTER:
                default:
                    ((FooterViewHolder)tripPostHolder).bind();
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_HEADER_FROM:
                case LIST_ITEM_HEADER_TO:
                case LIST_ITEM_HEADER_WHEN:
                case LIST_ITEM_HEADER_MODES:
                case LIST_ITEM_HEADER_MESSAGE:
                case LIST_ITEM_HEADER_BUTTONS:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_FROM:
                case LIST_ITEM_TO:
                case LIST_ITEM_WHEN:
                case LIST_ITEM_MESSAGE:
                    return RECYCLER_VIEW_TYPE_DETAILS;
                case LIST_ITEM_HEADER_WHEN_ENTRY:
                    return RECYCLER_VIEW_TYPE_HEADER_WHEN_ENTRY;
                case LIST_ITEM_WHEN_ENTRY:
                    return RECYCLER_VIEW_TYPE_WHEN_ENTRY;
                case LIST_ITEM_MODE_DRIVE_CARPOOL:
                case LIST_ITEM_MODE_RIDE_CARPOOL:
                case LIST_ITEM_MODE_TRANSIT:
                case LIST_ITEM_MODE_BIKE:
                case LIST_ITEM_MODE_WALK:
                    return RECYCLER_VIEW_TYPE_MODE_SELECTION;
                case LIST_ITEM_MESSAGE_ENTRY:
                    return RECYCLER_VIEW_TYPE_MESSAGE_ENTRY;
                case LIST_ITEM_POST_BUTTON:
                case LIST_ITEM_FIND_RIDES_BUTTON:
                case LIST_ITEM_DELETE_BUTTON:
                    return RECYCLER_VIEW_TYPE_BUTTON;
                case LIST_ITEM_FOOTER:
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
    }

    /**
     * Base holder that inflates the given layout and sets an empty click handler on the row.
     * Setting a click listener makes a view clickable, which is why each subclass calls
     * setClickable(false) after super.
     */
    private static abstract class TripPostHolder extends RecyclerView.ViewHolder implements  View.OnClickListener {
        private TripPostHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewId) {
            super(layoutInflater.inflate(viewId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Sets the section title for the header row it is bound to. The buttons header gets empty
     * text, so it acts only as spacing.
     */
    private class HeaderViewHolder extends TripPostHolder  {
        private final TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_header);
            itemView.setClickable(false);
            mTitleTextView = itemView.findViewById(R.id.header_title_text_view);
        }

        private void bind(int listItem) {
            switch(listItem) {
                case LIST_ITEM_HEADER_FROM:
                    mTitleTextView.setText(getString(R.string.trip_post_from_title));
                    break;
                case LIST_ITEM_HEADER_TO:
                    mTitleTextView.setText(getString(R.string.trip_post_to_title));
                    break;
                case LIST_ITEM_HEADER_WHEN:
                    if (mTripPost == null) {
                        mTitleTextView.setText(getString(R.string.trip_post_when_title));
                    } else {
                        mTitleTextView.setText(getString(R.string.trip_post_when_posted_title));
                    }
                    break;
                case LIST_ITEM_HEADER_MODES:
                    mTitleTextView.setText(getString(R.string.trip_post_modes_title));
                    break;
                case LIST_ITEM_HEADER_MESSAGE:
                    mTitleTextView.setText(getString(R.string.trip_post_message_from_title));
                    break;
                case LIST_ITEM_HEADER_BUTTONS:
                    mTitleTextView.setText("");
                    break;
            }
        }
    }

    private class DetailsViewHolder extends TripPostHolder  {
        /**
         * Captured by the icon's click listener. Rebinding the holder to a different event
         * replaces it, so the listener always opens the current row's site.
         */
        private String mEventDestinationWebsite;
        private final TextView mTitleTextView;
        private final ImageView mImageView;

        private DetailsViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_details);
            itemView.setClickable(false);
            mTitleTextView = itemView.findViewById(R.id.item_title_text_view);
            mImageView = itemView.findViewById(R.id.item_image_view);
        }

        private void bind(int listItem) {
            String title = "";
            switch(listItem) {
                case LIST_ITEM_FROM:
                    // The saved post's origin wins. Otherwise the current search criteria's origin
                    // is used, and if neither exists the row is blank.
                    if ((mTripPost != null) && (mTripPost.getOrigin() != null)) {
                        title += mTripPost.getOrigin().stackedNameAddress();
                    } else if (Matches.get().getCriteria().getOrigin() != null) {
                        title += Matches.get().getCriteria().getOrigin().stackedNameAddress();
                    }
                    mTitleTextView.setText(title);
                    mTitleTextView.setTypeface(mTitleTextView.getTypeface(), Typeface.NORMAL);
                    mImageView.setVisibility(View.GONE);
                    break;
                case LIST_ITEM_TO:
                    // A list of 3 possible cases to figure out the destination and event destination
                    Location destination = null;
                    EventDestination eventDestination = null;
                    if ((mTripPost != null) && (mTripPost.getDestination() != null)) {
                        destination = mTripPost.getDestination();
                        if (mTripPost.getEventDestination() != null) {
                            eventDestination = mTripPost.getEventDestination();
                        }
                    } else if (Matches.get().getCriteria().getDestination() != null) {
                        destination = Matches.get().getCriteria().getDestination();
                        if (mSelectedEventDestination != null) {
                            eventDestination = mSelectedEventDestination;
                        }
                    }
                    // Without an event, only the destination is shown. With an event, its name
                    // goes on a separate first line only when the destination has a name that
                    // differs from the event's name, ignoring case; otherwise only the destination
                    // is shown.
                    if (destination != null) {
                        if (eventDestination == null) {
                            title += destination.stackedNameAddress();
                        } else {
                            if ((destination.getName() == null) || destination.getName().equalsIgnoreCase(eventDestination.getName())) {
                                title += destination.stackedNameAddress();
                            } else {
                                title += eventDestination.getName() + "\n" + destination.stackedNameAddress();
                            }
                        }
                    }
                    mTitleTextView.setText(title);
                    mTitleTextView.setTypeface(mTitleTextView.getTypeface(), Typeface.NORMAL);
                    // The link icon appears only for an event with a non-empty website. It is
                    // tinted with a resource color and opens that site when tapped; in every other
                    // case it is hidden.
                    if ((getActivity() != null) && (eventDestination != null) && (eventDestination.getWebsite() != null) && !eventDestination.getWebsite().isEmpty()) {
                        int activeColor = ResourcesCompat.getColor(getResources(), R.color.textForDarkMedium, null);
                        mImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        mImageView.setVisibility(View.VISIBLE);
                        mEventDestinationWebsite = eventDestination.getWebsite();
                        mImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showEventDestinationWebsite(mEventDestinationWebsite);
                            }
                        });
                    } else {
                        mImageView.setVisibility(View.GONE);
                    }
                    break;
                case LIST_ITEM_WHEN:
                    // A single-day post shows one full date; a multi-day post shows short first
                    // and last dates joined by " - ". The row is blank if either date is missing.
                    if ((mTripPost != null) && (mTripPost.getFirstDate() != null) && (mTripPost.getLastDate() != null)) {
                        if (Calendar.get().dateSameAsDate(mTripPost.getFirstDate(), mTripPost.getLastDate())) {
                            title += mFullDateFormat.format(mTripPost.getFirstDate());
                        } else {
                            title += mShortDateFormat.format(mTripPost.getFirstDate()) + " - " + mShortDateFormat.format(mTripPost.getLastDate());
                        }
                    }
                    mTitleTextView.setText(title);
                    mTitleTextView.setTypeface(mTitleTextView.getTypeface(), Typeface.NORMAL);
                    mImageView.setVisibility(View.GONE);
                    break;
                case LIST_ITEM_MESSAGE:
                    // Wraps the saved message in quotes and italics. An empty or missing message
                    // leaves the row blank but keeps the italic style.
                    if ((mTripPost != null) && (mTripPost.getMessage() != null) && !mTripPost.getMessage().isEmpty()) {
                        title += "\"" + mTripPost.getMessage() + "\"";
                    }
                    mTitleTextView.setText(title);
                    mTitleTextView.setTypeface(mTitleTextView.getTypeface(), Typeface.ITALIC);
                    mImageView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Holds the on/between spinner. The constructor stores it in the fragment field so that
     * checkToPostTrip and the date adapters can read the current mode.
     */
    private class HeaderWhenEntryViewHolder extends TripPostHolder {

        private HeaderWhenEntryViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_on_between_selection);

            mOnBetweenSpinner = itemView.findViewById(R.id.on_between_spinner);

            itemView.setClickable(false);
            mOnBetweenSpinner.setClickable(true);

            OnBetweenSpinnerAdapter onBetweenSpinnerAdapter = new OnBetweenSpinnerAdapter();
            mOnBetweenSpinner.setAdapter(onBetweenSpinnerAdapter);
            mOnBetweenSpinner.setSelection(WHEN_DATE_ON);

            // Returning false lets the spinner handle the touch normally; the listener only hides
            // any error callout first.
            mOnBetweenSpinner.setOnTouchListener((view, motionEvent) -> {
                mOnBetweenSpinner.performClick();
                mCalloutError.hide();
                return false;
            });

            mOnBetweenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Only selections that BaseSpinner.userMadeSelection reports as the user's own
                    // act. Choosing "between" shows the separator and To spinner, and choosing
                    // "on" hides them.
                    if (mOnBetweenSpinner.userMadeSelection()) {
                        if (mOnBetweenSpinner != null) {
                            if (mOnBetweenSpinner.getSelectedItemPosition() == WHEN_DATE_ON) {
                                if (mDateSeparatorTextView != null) mDateSeparatorTextView.setVisibility(View.GONE);
                                if (mToDateSpinner != null) mToDateSpinner.setVisibility(View.GONE);
                            } else if (mOnBetweenSpinner.getSelectedItemPosition() == WHEN_DATE_BETWEEN) {
                                if (mDateSeparatorTextView != null) mDateSeparatorTextView.setVisibility(View.VISIBLE);
                                if (mToDateSpinner != null) mToDateSpinner.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((view != null) && (getActivity() != null) && (view instanceof TextView)) {
                            TextView textView = (TextView) view;
                            textView.setTextSize(14.0F);
                            textView.setTextColor(getActivity().getColor(R.color.textForSpinner));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        /**
         * Two fixed entries whose positions equal WHEN_DATE_ON and WHEN_DATE_BETWEEN. Any other
         * position returns an empty string.
         */
        private class OnBetweenSpinnerAdapter extends BaseSpinnerAdapter {
            private OnBetweenSpinnerAdapter() {
                super(getActivity(), null, 0);
            }

            @Override
            public Object getItem(int position) {
                if (position == WHEN_DATE_ON) {
                    return getString(R.string.trip_post_date_on_title);
                } else if (position == WHEN_DATE_BETWEEN) {
                    return getString(R.string.trip_post_date_between_title);
                }
                return "";
            }

            @Override
            public int getCount() {
                return 2;
            }
        }

        /**
         * Empty on purpose: all of this row's state lives in fragment fields set up in the
         * constructor, so rebinding has nothing to refresh.
         */
        private void bind() {
        }
    }

    /**
     * Holds the From and To date spinners and the separator, and stores them in fragment fields
     * used by the listeners, the adapters and the error callouts.
     */
    private class WhenEntryViewHolder extends TripPostHolder {

        private final ConstraintLayout mConstraintLayout;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private WhenEntryViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_when_selection);

            mConstraintLayout = itemView.findViewById(R.id.base_constraint_layout);
            mFromDateSpinner = itemView.findViewById(R.id.from_date_spinner);
            mDateSeparatorTextView = itemView.findViewById(R.id.date_separator_text_view);
            mToDateSpinner = itemView.findViewById(R.id.to_date_spinner);

            itemView.setClickable(false);
            mFromDateSpinner.setClickable(true);
            mDateSeparatorTextView.setClickable(false);
            mToDateSpinner.setClickable(true);

            FromDateSpinnerAdapter fromDateSpinnerAdapter = new FromDateSpinnerAdapter();
            mFromDateSpinner.setAdapter(fromDateSpinnerAdapter);
            // Position 0 is the "Choose date" entry while a new post has no date yet; otherwise it
            // is the first date the adapter lists.
            mFromDateSpinner.setSelection(0);

            ToDateSpinnerAdapter toDateSpinnerAdapter = new ToDateSpinnerAdapter();
            mToDateSpinner.setAdapter(toDateSpinnerAdapter);
            mToDateSpinner.setSelection(0);

            // Both date spinners hide any error callout on touch and return false so the spinner
            // still opens.
            mFromDateSpinner.setOnTouchListener((view, motionEvent) -> {
                mFromDateSpinner.performClick();
                mCalloutError.hide();
                return false;
            });

            mToDateSpinner.setOnTouchListener((view, motionEvent) -> {
                mToDateSpinner.performClick();
                mCalloutError.hide();
                return false;
            });

            mFromDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    if (mFromDateSpinner.userMadeSelection()) {
                        // Once a From date exists, or the post already exists, the adapter has no
                        // leading entry and the position indexes mValidDates directly. Past the
                        // end, the date is cleared.
                        if ((mTripPost != null) || (mFromDate != null)) {
                            if (position < mValidDates.size()) {
                                mFromDate = mValidDates.get(position);
                            } else {
                                mFromDate = null;
                            }
                        } else if (position > 0) {
                            int index = position -1;
                            if (index < mValidDates.size()) {
                                mFromDate = mValidDates.get(index);
                                mFromDateSpinner.setSelection(index);
                            }
                        }

                        // In "between" mode with both dates set, a To date on or before the From
                        // date is pushed to the day after From.
                        if ((mOnBetweenSpinner != null) && (mOnBetweenSpinner.getSelectedItemPosition() == WHEN_DATE_BETWEEN) && (mFromDate != null) && (mToDateSpinner != null) && (mToDate != null)) {
                            if (Calendar.get().compareDates(mToDate, mFromDate) <= 0) {
                                // Now fix the To spinner so that it selects the day after the From date at least
                                Date toDate = Calendar.get().dateDaysAfter(1, mFromDate);
                                // The To adapter shows mValidDates[p+1] at position p once mToDate
                                // is set, hence the decrement. Example: From at mValidDates[5]
                                // gives a next day at index 6, and the To spinner is set to
                                // position 5. If the next day is not found, the last valid date is
                                // used.
                                int newVal = -1;
                                for (int toDateIndex = 0; toDateIndex < mValidDates.size(); toDateIndex++) {
                                    Date testValue = mValidDates.get(toDateIndex);
                                    if (Calendar.get().dateSameAsDate(toDate, testValue)) {
                                        newVal = toDateIndex;
                                        break;
                                    }
                                }
                                if (newVal == -1) {
                                    newVal = mValidDates.size() - 1;
                                }
                                if (newVal > 0) {
                                    newVal--;
                                }
                                mToDateSpinner.setSelection(newVal);
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            mToDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    if (mToDateSpinner.userMadeSelection()) {
                        // Once a To date exists, position p maps to mValidDates[p+1], because the
                        // To list starts one day in. Positions past the end leave mToDate
                        // unchanged.
                        if ((mTripPost != null) || (mToDate != null)) {
                             if ((position + 1) < mValidDates.size()) {
                               mToDate = mValidDates.get(position + 1);
                            }
                        } else if ((position > 0) && (position < mValidDates.size())) {
                            mToDate = mValidDates.get(position);
                            mToDateSpinner.setSelection(position - 1);
                        }

                        // Mirrors the From fix-up. A To date on or before From pulls From back to
                        // the day before To, using the From adapter's direct indexing because
                        // mFromDate is set here. If that day is not found, the last valid date is
                        // used.
                        if ((mOnBetweenSpinner != null) && (mOnBetweenSpinner.getSelectedItemPosition() == WHEN_DATE_BETWEEN) && (mToDate != null) && (mFromDateSpinner != null) && (mFromDate != null)) {
                            if (Calendar.get().compareDates(mToDate, mFromDate) <= 0) {
                                // Now fix the From spinner so that it selects the day before the To date
                                Date fromDate = Calendar.get().dateDaysBefore(1, mToDate);
                                int newVal = -1;
                                for (int toDateIndex = 0; toDateIndex < mValidDates.size(); toDateIndex++) {
                                    Date testValue = mValidDates.get(toDateIndex);
                                    if (Calendar.get().dateSameAsDate(fromDate, testValue)) {
                                        newVal = toDateIndex;
                                        break;
                                    }
                                }
                                if (newVal == -1) {
                                    newVal = mValidDates.size() - 1;
                                }
                                mFromDateSpinner.setSelection(newVal);
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        /**
         * In "on" mode every valid date is listed. In "between" mode the last one is left off so a
         * later To day can exist. Example: 10 valid dates give 9 in "between", plus 1 for "Choose
         * date" while a new post has no From date. Before the on/between spinner exists, the count
         * is 0 plus that entry.
         */
        private class FromDateSpinnerAdapter extends BaseSpinnerAdapter {
            private FromDateSpinnerAdapter() {
                super(getActivity(), null, 0);
            }

            @Override
            public int getCount() {
                int count = 0;
                if (mOnBetweenSpinner != null) {
                    if (mOnBetweenSpinner.getSelectedItemPosition() == WHEN_DATE_ON) {
                        count = mValidDates.size();
                    } else if (mValidDates.size() > 1) {
                        count = mValidDates.size() - 1;
                    } else {
                        count = mValidDates.size();
                    }
                }
                if ((mTripPost == null) && (mFromDate == null)) count += 1; // Add in the "Choose date" entry
                return count;
            }

            @Override
            public Object getItem(int position) {
                // With no leading entry, position p shows mValidDates[p]. With the "Choose date"
                // entry, position 0 is that text and p shows mValidDates[p-1]. Out-of-range
                // positions give an empty string.
                if ((mTripPost != null) || (mFromDate != null)) {
                    if (position < mValidDates.size()) {
                        return mDateFormat.format(mValidDates.get(position));
                    }
                } else if (position == 0) {
                    return getString(R.string.choose_date_name);
                } else {
                    int adjustedPosition = position - 1;
                    if (adjustedPosition < mValidDates.size()) {
                        return mDateFormat.format(mValidDates.get(adjustedPosition));
                    }
                }
                return "";
            }
        }

        /**
         * Lists every valid date except the first, since a To day must come after some From day,
         * plus a "Choose date" entry while a new post has no To date. A single valid date is
         * listed as is.
         */
        private class ToDateSpinnerAdapter extends BaseSpinnerAdapter {
            private ToDateSpinnerAdapter() {
                super(getActivity(), null, 0);
            }

            @Override
            public int getCount() {
                int count = 0;
                if (mValidDates.size() > 1) {
                    count = mValidDates.size() - 1;
                } else {
                    count = mValidDates.size();
                }
                if ((mTripPost == null) && (mToDate == null)) count += 1; // Add in the "Choose date" entry

                return count;
            }

            @Override
            public Object getItem(int position) {
                // Once a To date exists, position p shows mValidDates[p+1]. Before that, position
                // 0 is "Choose date" and p shows mValidDates[p], so the first valid day is never
                // offered as a To option.
                if ((mTripPost != null) || (mToDate != null)) {
                    int adjustedPosition = position + 1;
                    if (adjustedPosition < mValidDates.size()) {
                        return mDateFormat.format(mValidDates.get(adjustedPosition));
                    }
                } else if (position == 0) {
                    return getString(R.string.choose_date_name);
                } else if (position < mValidDates.size()) {
                    return mDateFormat.format(mValidDates.get(position));
                }
                return "";
            }
        }

        private void bind() {
        }
    }

    /**
     * One holder class serves all five mode rows. Each bind reattaches a listener that writes the
     * matching fragment flag.
     */
    private class TitleSwitchViewHolder extends TripPostHolder {

        private final ConstraintLayout mConstraintLayout;

        public SwitchCompat getSwitch() {
            return mSwitch;
        }

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private final TextView mTitleTextView;
        private final SwitchCompat mSwitch;

        private TitleSwitchViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_title_switch);

            itemView.setClickable(false);
            mConstraintLayout = itemView.findViewById(R.id.base_constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            mSwitch = itemView.findViewById(R.id.selection_switch);

            itemView.setClickable(false);
            mSwitch.setClickable(true);
        }

        private void bind(int listItem) {
            // Switches are hidden for an existing post, which lists only its chosen modes and
            // cannot be edited.
            if (mTripPost == null) {
                mSwitch.setVisibility(View.VISIBLE);
            } else {
                mSwitch.setVisibility(View.GONE);
            }
            // Clearing the listener first stops setChecked, on a recycled holder, from firing the
            // previous row's listener and overwriting another mode's flag.
            mSwitch.setOnCheckedChangeListener(null);
            switch (listItem) {
                case LIST_ITEM_MODE_DRIVE_CARPOOL:
                    mTitleTextView.setText(getString(R.string.Carpool_Labels_Carpool_Drive));
                    mSwitch.setChecked(mDriveCarpool);
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean success) {
                            mDriveCarpool = success;
                            mCalloutError.hide();
                        }
                    });
                    break;
                case LIST_ITEM_MODE_RIDE_CARPOOL:
                    mTitleTextView.setText(getString(R.string.Carpool_Labels_Carpool_Ride));
                    mSwitch.setChecked(mRideCarpool);
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean success) {
                            mRideCarpool = success;
                            mCalloutError.hide();
                        }
                    });
                    break;
                case LIST_ITEM_MODE_TRANSIT:
                    mTitleTextView.setText(getString(R.string.Carpool_Labels_Carpool_Transit));
                    mSwitch.setChecked(mTransit);
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean success) {
                            mTransit = success;
                            mCalloutError.hide();
                        }
                    });
                    break;
                case LIST_ITEM_MODE_BIKE:
                    mTitleTextView.setText(getString(R.string.Carpool_Labels_Carpool_Bike));
                    mSwitch.setChecked(mBike);
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean success) {
                            mBike = success;
                            mCalloutError.hide();
                        }
                    });
                    break;
                case LIST_ITEM_MODE_WALK:
                    mTitleTextView.setText(getString(R.string.Carpool_Labels_Carpool_Walk));
                    mSwitch.setChecked(mWalk);
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean success) {
                            mWalk = success;
                            mCalloutError.hide();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Message entry row. Its text goes straight into mMessage on every edit, and a 253-character
     * cap is set on the edit text.
     */
    private class TextAreaViewHolder extends TripPostHolder {

        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;

        BaseEditText getEditText() {
            return mEditText;
        }

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TextAreaViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_text_area);

            itemView.setClickable(false);
            mConstraintLayout = itemView.findViewById(R.id.base_constraint_layout);
            mEditText = itemView.findViewById(R.id.message_edit_text);

            mEditText.setClickable(true);
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mEditText.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });
            mEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            mEditText.setMaxLength(253);
            String hintText = "";
            // The hint names the origin and either the selected event or the destination's display
            // name. It is empty for an existing post or when either endpoint is missing.
            if ((mTripPost == null) && (Matches.get().getCriteria().getOrigin() != null) && (Matches.get().getCriteria().getDestination() != null)) {
                String destination = "";
                if (mSelectedEventDestination != null) {
                    destination = mSelectedEventDestination.getName();
                } else {
                    destination = Matches.get().getCriteria().getDestination().displayName();
                }
                hintText = getString(R.string.trip_post_message_hint, Matches.get().getCriteria().getOrigin().getName(), destination);
            }
            mEditText.setHint(hintText);
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every change is stored. A change made while mForceChangeText is set skips
                    // hiding the callout once and clears the flag; any other edit hides the
                    // callout.
                    mMessage = editable.toString();
                    if (!mForceChangeText) {
                        mCalloutError.hide();
                    } else {
                        mForceChangeText = false;
                    }
                }
            });
        }

        private boolean mForceChangeText;

        /**
         * Requests focus and shows the keyboard only when the box is not already focused, so
         * repeated errors do not reopen the keyboard.
         */
        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }

        private void bind() {
        }
    }

    /**
     * One button layout serves post, find-rides and delete. Each bind sets the text, colors and
     * click action for its row.
     */
    private class ButtonViewHolder extends TripPostHolder {

        private final Button mButton;

        private ButtonViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_button);

            itemView.setClickable(false);
            mButton = itemView.findViewById(R.id.button);

            mButton.setClickable(true);
        }

        private void bind(int listItem) {
            switch (listItem) {
                case LIST_ITEM_POST_BUTTON:
                    mButton.setText(getString(R.string.trip_post_post_trip_button_title));
                    if (getActivity() != null) {
                        // The post button uses the page colors reversed compared with the other
                        // two buttons, so it stands out as the main action.
                        mButton.setBackgroundColor(getActivity().getColor(R.color.buttonTextForPageBackground));
                        mButton.setTextColor(getActivity().getColor(R.color.buttonForPageBackground));
                    }
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            checkToPostTrip();
                        }
                    });
                    break;
                case LIST_ITEM_FIND_RIDES_BUTTON:
                    mButton.setText(getString(R.string.trip_post_find_rides_button_title));
                    if (getActivity() != null) {
                        mButton.setBackgroundColor(getActivity().getColor(R.color.buttonForPageBackground));
                        mButton.setTextColor(getActivity().getColor(R.color.buttonTextForDarkBackground));
                    }
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Looks up the posts list and, for an existing post with the rides tab
                            // selected, the current rides fragment if it is a TripPlannerFragment.
                            // All lookups finish before any dismissal. This screen and the list
                            // are then closed, and the planner searches from this post.
                            if (getActivity() != null) {
                                TripPostsFragment tripPostsFragment = null;
                                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container_other);
                                if (fragment instanceof TripPostsFragment) {
                                    tripPostsFragment = (TripPostsFragment) fragment;
                                }
                                TripPlannerFragment tripPlannerFragment = null;
                                if (mTripPost != null) {
                                    // Assumes the host activity is a BottomNavActivity; any other
                                    // host fails this cast.
                                    BottomNavActivity mainActivity = (BottomNavActivity) getActivity();
                                    if (mainActivity.ridesTabSelected()) {
                                        BaseFragment baseFragment = mainActivity.currentRidesFragment();
                                        if (baseFragment instanceof TripPlannerFragment) {
                                            tripPlannerFragment = (TripPlannerFragment) baseFragment;
                                        }
                                    }
                                }
                                dismissFragment();
                                if (tripPostsFragment != null) {
                                    tripPostsFragment.dismissFragment();
                                }
                                if (tripPlannerFragment != null) {
                                    tripPlannerFragment.findRidesFromTripPost(mTripPost);
                                }
                            }
                        }
                    });
                    break;
                case LIST_ITEM_DELETE_BUTTON:
                    mButton.setText(getString(R.string.component_delete));
                    if (getActivity() != null) {
                        mButton.setBackgroundColor(getActivity().getColor(R.color.buttonForPageBackground));
                        mButton.setTextColor(getActivity().getColor(R.color.buttonTextForAlertDestructive));
                    }
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Deletion always goes through the confirmation dialog; only its
                            // positive button calls deleteTripPost.
                            confirmTripPostDeletion();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Inflates the trailing footer layout; it has no data to bind.
     */
    private class FooterViewHolder extends TripPostHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_key_value_footer);
            itemView.setClickable(false);
        }

        private void bind() {
        }
    }

    /**
     * Identifies this screen to BaseFragment with TAG, and reports the container type constant
     * declared at the top of the class.
     */
    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }
}
