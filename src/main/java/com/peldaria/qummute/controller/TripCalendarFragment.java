/*
 * Shows trips, holidays and days off as a vertically scrolling list of Sunday-to-Saturday week
 * rows, and lets the user act on a tapped day or trip. On each qualifying resume it asks User for
 * record-trip info. Either reply leads to fetchTrips, which fixes the date range once and asks
 * TripsCalendar for it. The resulting message builds mWeeks by walking the range day by day beside
 * the date-ordered holiday, day-off and trip lists, then hands the rows to WeekAdapter. Taps come
 * back through the WeekdayView listener methods, which store the selected day or trip and open
 * reused bottom sheets or alert dialogs. The requests these start report back through EventBus
 * messages; each success triggers a refresh that rebuilds the weeks, and SystemActivityDialog
 * covers the screen until a result handler hides it.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.CalendarDay;
import com.peldaria.qummute.model.DayOff;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Holiday;
import com.peldaria.qummute.model.Server;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripListing;
import com.peldaria.qummute.model.Trips;
import com.peldaria.qummute.model.TripsCalendar;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.peldaria.qummute.view.WeekdayView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the listener for every week row, so all taps on days, trips, holidays and days off
 * arrive in the select methods further down.
 */
public class TripCalendarFragment extends BaseFragment implements WeekdayView.WeekdayViewListener {
    /**
     * View types for WeekAdapter: every position below mWeeks.size() is a week row, and the single
     * extra position after them is the footer.
     */
    private static final int RECYCLER_VIEW_TYPE_WEEK = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    /**
     * Bundle key for the optional date to scroll to; it is only written when newInstance receives
     * a non-null date.
     */
    private static final String ARGUMENT_PRESELECTED_DATE = "preselected_date";

    public static final String TAG = "QM_" + TripCalendarFragment.class.getSimpleName();

    /**
     * Consumed by the first calendar build. If it falls inside the fetched range it replaces today
     * as the row to scroll to, and it is cleared either way, so later refreshes go back to today.
     */
    private Date mPreselectedDate;

    /**
     * Index into mWeeks of the row that holds today or the preselected date; scrollToSelectedWeek
     * puts this row at the top. It stays 0 until a build finds a matching day.
     */
    private int mCurrentWeekRow;
    /**
     * Action bar elevation saved by removeActionBarDropShadow and put back by
     * restoreActionBarDropShadow in onDestroyView.
     */
    private float mActionBarElevation;
    /**
     * The range fields are set together by fetchTrips the first time any of them is null, then
     * reused by every later fetch, so the range does not move on refresh.
     */
    private Date mToday;
    private Date mStartingSunday;
    private Date mEndingSaturday;
    private Date mMinRecordTripDate;
    private Date mMaxRecordTripDate;
    /**
     * While a fragment transition runs, updateAdapter only sets mRefreshAdapter; the animation end
     * listener then performs the deferred update.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;
    /**
     * Becomes true on the first setTitle call that passes its guard. That call applies the generic
     * calendar title once; later calls change the title only to a year range.
     */
    private boolean mSetTitle;
    /**
     * True when the branding has a non-empty print page. It decides which menu resource is
     * inflated and whether printCalendar does anything.
     */
    private boolean mShowPrint;

    private RecyclerView mRecyclerView;
    private WeekAdapter mAdapter;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;

    /**
     * Menu handed over by the MenuProvider. updateOptionsMenu clears and refills it, so the two
     * item fields below are replaced each time it runs.
     */
    private Menu mOptionsMenu;
    private MenuItem mRefreshMenuItem;
    private MenuItem mPrintMenuItem;
    /**
     * Progress overlay shown while a request is in flight. The fetch-result, delete-failure and
     * holiday or day-off failure handlers hide it.
     */
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * These dialogs are built on first use and kept, so each later use only updates their text and
     * calls show.
     */
    private AlertDialog mErrorDeletingTripDialog;
    private AlertDialog mErrorUpdatingHolidayDayOffDialog;
    private AlertDialog mRemoveDayOffDialog;
    private AlertDialog mRemoveHolidayDialog;

    /**
     * Bottom sheet for a tapped day. The views below belong to its layout and are refilled each
     * time selectedDay opens it.
     */
    private BottomSheetDialog mDayOptionsDialog;
    private TextView mDayOptionsDialogTitle;
    private TextView mDayOptionsDialogSubtitle;
    private AlertDialog mAddDayOffConfirmationDialog;
    private AlertDialog mObserveHolidayConfirmationDialog;

    private TextView mHolidayTextView;
    private LinearLayout mRecordTripLayout;
    private LinearLayout mDayOffLayout;
    private LinearLayout mHolidayLayout;
    private LinearLayout mRemoveDayOffLayout;
    private LinearLayout mRemoveHolidayLayout;

    /**
     * Bottom sheet for a tapped trip, built once by selectedTrip together with the views that
     * follow.
     */
    private BottomSheetDialog mTripOptionsDialog;
    private TextView mTripOptionsDialogTitle;
    private TextView mTripOptionsDialogSubtitle;
    private LinearLayout mEditTripLayout;
    private LinearLayout mDeleteTripLayout;
    private AlertDialog mConfirmTripDeletionDialog;

    /**
     * Set only while this fragment's own delete request is pending, so a delete failure posted by
     * some other sender does not raise this fragment's error dialog.
     */
    private boolean mDeletingTrip;

    /**
     * Last day or trip tapped. The dialogs' button handlers read these later, so they must stay
     * set until the chosen action has been sent.
     */
    private CalendarDay mSelectedDay;
    private TripListing mSelectedTrip;

    /**
     * Week rows, each a list of seven CalendarDay items starting on Sunday.
     * onGotTripsCalendarMessage rebuilds the list wholesale, and it reaches WeekAdapter through
     * the constructor or setWeeks.
     */
    List<List<CalendarDay>> mWeeks = new ArrayList<>();

    /**
     * With a null date no argument is stored, so onCreate leaves mPreselectedDate null and the
     * calendar opens on today's week.
     */
    public static TripCalendarFragment newInstance(Date preselectedDate) {
        TripCalendarFragment fragment = new TripCalendarFragment();

        Bundle arguments = new Bundle();
        if (preselectedDate != null) {
            arguments.putSerializable(ARGUMENT_PRESELECTED_DATE, preselectedDate);
        }

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(ARGUMENT_PRESELECTED_DATE)) {
            mPreselectedDate = (Date)arguments.getSerializable(ARGUMENT_PRESELECTED_DATE);
        }

        mWeeks = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, keeping one registration per view;
        // EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.calendar_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // When a drag or fling settles, the title is recomputed from the rows that are now
                // fully visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    snapToClosestWeek();
                }
            }
        });

        TextView dayOfWeek1 = (TextView)view.findViewById(R.id.weekday_textview_1);
        TextView dayOfWeek2 = (TextView)view.findViewById(R.id.weekday_textview_2);
        TextView dayOfWeek3 = (TextView)view.findViewById(R.id.weekday_textview_3);
        TextView dayOfWeek4 = (TextView)view.findViewById(R.id.weekday_textview_4);
        TextView dayOfWeek5 = (TextView)view.findViewById(R.id.weekday_textview_5);
        TextView dayOfWeek6 = (TextView)view.findViewById(R.id.weekday_textview_6);
        TextView dayOfWeek7 = (TextView)view.findViewById(R.id.weekday_textview_7);
        // Header labels shrink with the screen width: above 420 they use three-letter names, above
        // 320 two letters, and anything else one letter. For example, 360 takes the two-letter
        // branch. The index 0 to 6 is passed straight to the Calendar helpers for each column.
        if (Device.deviceWidth() > 420) {
            dayOfWeek1.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 0));
            dayOfWeek2.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 1));
            dayOfWeek3.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 2));
            dayOfWeek4.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 3));
            dayOfWeek5.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 4));
            dayOfWeek6.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 5));
            dayOfWeek7.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 6));
        } else if (Device.deviceWidth() > 320) {
            dayOfWeek1.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 0));
            dayOfWeek2.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 1));
            dayOfWeek3.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 2));
            dayOfWeek4.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 3));
            dayOfWeek5.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 4));
            dayOfWeek6.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 5));
            dayOfWeek7.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 6));
        } else {
            dayOfWeek1.setText(Calendar.get().dayOfWeek1Letter(getActivity(), 0));
            dayOfWeek2.setText(Calendar.get().dayOfWeek1Letter(getActivity(), 1));
            dayOfWeek3.setText(Calendar.get().dayOfWeek1Letter(getActivity(), 2));
            dayOfWeek4.setText(Calendar.get().dayOfWeek1Letter(getActivity(), 3));
            dayOfWeek5.setText(Calendar.get().dayOfWeek1Letter(getActivity(), 4));
            dayOfWeek6.setText(Calendar.get().dayOfWeek1Letter(getActivity(), 5));
            dayOfWeek7.setText(Calendar.get().dayOfWeek1Letter(getActivity(), 6));
        }

        //  Pull to refresh is disabled.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.calendar_swipe_refresh_layout);
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = (TextView)view.findViewById(R.id.calendar_empty_list_text_view);

        mRecyclerProgressBar = (ProgressBar)view.findViewById(R.id.calendar_progress_bar);
        // Stays visible until updateProgressBar decides otherwise after the first calendar reply.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // A null page and an empty page both count as no print page, so both checks are needed.
        mShowPrint = Branding.get(getActivity()).getPrintCalendarPage() != null && !Branding.get(getActivity()).getPrintCalendarPage().isEmpty();

        // The provider is tied to the view's lifecycle, so it is removed when the view is
        // destroyed and a new one is added with each new view.
        requireActivity().addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // Kept so updateOptionsMenu can rebuild the items later, as onResume does.
                mOptionsMenu = menu;

                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Items are matched by identity against the fields set in updateOptionsMenu, which
                // is why that method stores the items after every inflate. Returning false leaves
                // unknown items to other handlers.
                if (menuItem == mRefreshMenuItem) {
                    refreshTrips();

                    return true;
                } else if (menuItem == mPrintMenuItem) {
                    printCalendar();

                    return true;
                }

                return false;
            }

        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Does nothing until both the activity and a menu exist, so calls made before onCreateMenu has
     * run are ignored.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();

            // Only the print resource carries the print item, so mPrintMenuItem is looked up only
            // in that case.
            if (mShowPrint) {
                getActivity().getMenuInflater().inflate(R.menu.fragment_trip_calendar_print, mOptionsMenu);
            } else {
                getActivity().getMenuInflater().inflate(R.menu.fragment_trip_calendar, mOptionsMenu);
            }

            mRefreshMenuItem = mOptionsMenu.findItem(R.id.calendar_refresh);
            mRefreshMenuItem.setTitle(getString(R.string.str_refresh));

            if (mShowPrint) {
                mPrintMenuItem = mOptionsMenu.findItem(R.id.calendar_print);
                mPrintMenuItem.setTitle(getString(R.string.str_print));
            }

            updateOptionMenuItems();
        }
    }

    /**
     * Refresh and print are enabled only once TripsCalendar has an updated date and no fetch is
     * running; otherwise both show their disabled icons. Null items are skipped, so calls made
     * before the menu exists change nothing.
     */
    private void updateOptionMenuItems() {
        if (mRefreshMenuItem != null) {
            if (TripsCalendar.get().getUpdatedDate() != null && !TripsCalendar.get().isGettingTrips()) {
                mRefreshMenuItem.setEnabled(true);
                mRefreshMenuItem.setIcon(R.drawable.ic_navigation_refresh);
            } else {
                mRefreshMenuItem.setEnabled(false);
                mRefreshMenuItem.setIcon(R.drawable.ic_navigation_refresh_disabled);
            }
        }

        if (mPrintMenuItem != null) {
            if (TripsCalendar.get().getUpdatedDate() != null && !TripsCalendar.get().isGettingTrips()) {
                mPrintMenuItem.setEnabled(true);
                mPrintMenuItem.setIcon(R.drawable.ic_action_print);
            } else {
                mPrintMenuItem.setEnabled(false);
                mPrintMenuItem.setIcon(R.drawable.ic_action_print_disabled);
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive nextAnim is an animation resource to load. Zero means the transition has
        // none, so the default is returned and mFragmentAnimating is never set.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Runs an adapter update that arrived while the transition was playing.
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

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

        // On each resume that passes this check, the menu, action bar and title are reset and the
        // load chain restarts from fetchRecordTripInfo.
        if (updateTripsFragment()) {
            showActionBar();

            updateOptionsMenu();
            if (getActivity() != null) {
                // Makes the activity rebuild its menu so that the providers' current state is
                // shown.
                getActivity().invalidateOptionsMenu();
            }

            removeActionBarDropShadow();

            setTitle();

            fetchRecordTripInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only hidden here. The dialog object is kept for reuse after the next resume and
        // dismissed in onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        restoreActionBarDropShadow();

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    /**
     * First step of the load. The reply arrives as one of the two User messages handled below.
     */
    private void fetchRecordTripInfo() {
        User.get(getActivity()).fetchRecordTripInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserRecordTripInfoMessage(User.GotUserRecordTripInfoMessage message) {
        // Success and failure both continue to fetchTrips, so the calendar still loads when the
        // record-trip info cannot be fetched.
        fetchTrips();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserRecordTripInfoMessage(User.FailedToGetUserRecordTripInfoMessage message) {
        fetchTrips();
    }

    /**
     * Fixes the range once. It starts at the Sunday that previousSunday gives for the date 365
     * days before today, and ends at the Saturday that nextSaturday gives for the latest date a
     * trip may be recorded. The min and max record dates are also kept for the range check in
     * selectedDay.
     */
    private void fetchTrips() {
        if (getActivity() != null) {
            if (mToday == null || mEndingSaturday == null || mStartingSunday == null || mMinRecordTripDate == null || mMaxRecordTripDate == null) {

                mToday = Calendar.get().today();
                mMinRecordTripDate = Calendar.get().minRecordTripDate(getActivity());
                mMaxRecordTripDate = Calendar.get().maxRecordTripDate(getActivity());
                mStartingSunday = Calendar.get().previousSunday(Calendar.get().dateDaysBefore(365, mToday));
                mEndingSaturday = Calendar.get().nextSaturday(mMaxRecordTripDate);

            }

            // The reply comes back as GotTripsCalendarMessage or FailedToGetTripsCalendarMessage.
            TripsCalendar.get().fetchTripsFromDateToDate(getActivity(), mStartingSunday, mEndingSaturday);
        }
    }

    /**
     * Used by the refresh menu item. The overlay shown here is hidden by the calendar message
     * handlers.
     */
    private void refreshTrips() {
        if (getActivity() != null) {
            mSystemActivityDialog.showRefreshing(false);

            TripsCalendar.get().refreshTrips(getActivity());
        }
    }

    private void printCalendar() {
        if (mShowPrint) {
            // The print page path is appended to the server base, and the result is opened by
            // whichever app handles ACTION_VIEW for that URL.
            String url = Server.get().getServer() + Branding.get(getActivity()).getPrintCalendarPage();

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripsCalendarMessage(TripsCalendar.GotTripsCalendarMessage message ) {
        // Precondition: fetchTrips has already set mStartingSunday, mToday and mEndingSaturday,
        // since all three are read here without null checks.
        Date currentDate = new Date(mStartingSunday.getTime());
        List<List<CalendarDay>> weeks = new ArrayList<>();
        List<CalendarDay> weekDays = new ArrayList<>();

        // Cursors into TripsCalendar's holiday, day-off and trip lists. The scans below assume
        // each list is ordered by date. A scan stops at the first entry dated after the current
        // day, and the cursor lets the next day resume from there instead of from the start.
        int nextHolidayIndex = 0;
        int nextDayOffIndex = 0;
        int nextTripIndex = 0;

        // The day whose row gets scrolled to; it defaults to today.
        Date today = new Date(mToday.getTime());
        if (mPreselectedDate != null) {
            // A preselected date outside the fetched range is ignored, but it is cleared anyway,
            // so it is used at most once.
            if (mPreselectedDate.getTime() >= mStartingSunday.getTime() && mPreselectedDate.getTime() <= mEndingSaturday.getTime()) {
                today = new Date(mPreselectedDate.getTime());
            }

            mPreselectedDate = null;
        }

        // The loop runs one day past the last Saturday because a finished week is appended only on
        // the pass after its seventh day; without the extra day the final week would never reach
        // weeks.
        Date endDate = Calendar.get().dateDaysAfter(1, mEndingSaturday);

        int weekCount = 0;
        List<TripListing> tripsForDay = new ArrayList<>();
        while (Calendar.get().compareDates(currentDate, endDate) <= 0) {
            // This branch appends the full week without advancing currentDate, so the same day is
            // handled on the next pass as the first day of the new week. Example: once Saturday
            // makes the list size 7, the next pass only flushes it, and the pass after that adds
            // Sunday.
            if (weekDays.size() == 7) {
                weeks.add(weekDays);
                weekDays = new ArrayList<>();

                weekCount++;
            } else {
                CalendarDay calendarDay = new CalendarDay();
                calendarDay.setDate(new Date(currentDate.getTime()));

                //  Find the first matching holiday for this day
                for (int i = nextHolidayIndex; i < TripsCalendar.get().getHolidays().size(); i++) {
                    Holiday holiday = TripsCalendar.get().getHolidays().get(i);
                    if (Calendar.get().dateSameAsDate(holiday.getDate(), currentDate)) {
                        calendarDay.setHoliday(holiday);

                        nextHolidayIndex = (i == TripsCalendar.get().getHolidays().size()) ? i : i + 1;

                        break;
                    } else if (holiday.getDate().compareTo(currentDate) > 0) {
                        nextHolidayIndex = i;

                        break;
                    }
                }

                //  Find any matching days off for this day
                for (int i = nextDayOffIndex; i < TripsCalendar.get().getDaysOff().size(); i++) {
                    DayOff dayOff = TripsCalendar.get().getDaysOff().get(i);
                    if (Calendar.get().dateSameAsDate(dayOff.getDate(), currentDate)) {
                        calendarDay.setDayOff(dayOff);

                        nextDayOffIndex = (i == TripsCalendar.get().getDaysOff().size()) ? i : i + 1;
                    } else if (dayOff.getDate().compareTo(currentDate) > 0) {
                        nextDayOffIndex = i;

                        break;
                    }
                }

                //  Find any matching trips for this day.  Remember that there may be many trips on the same day.
                tripsForDay.clear();
                // Example: with trips at indexes 0 and 1 on Monday and index 2 on Tuesday, Monday
                // collects two and leaves the cursor at 2. Tuesday then collects one, and its scan
                // stops at the first later trip.
                for (int i = nextTripIndex; i < TripsCalendar.get().getTrips().size(); i++) {
                    TripListing trip = TripsCalendar.get().getTrips().get(i);
                    if (Calendar.get().dateSameAsDate(trip.getDate(), currentDate)) {
                        tripsForDay.add(trip);

                        nextTripIndex = (i == TripsCalendar.get().getTrips().size()) ? i : i + 1;
                    } else if (trip.getDate().compareTo(currentDate) > 0) {
                        nextTripIndex = i;

                        break;
                    }
                }

                if (!tripsForDay.isEmpty()) {
                    // A copy is stored because tripsForDay is cleared and reused for the next day.
                    // Days without trips get no setTrips call at all.
                    calendarDay.setTrips(new ArrayList<>(tripsForDay));

                }

                weekDays.add(calendarDay);

                currentDate = Calendar.get().dateDaysAfter(1, currentDate);
                // The row is recorded when the day just added matches the target day. It uses the
                // weekCount of the list being filled at that moment. If no day matches,
                // mCurrentWeekRow keeps its previous value, which starts at 0.
                if (Calendar.get().dateSameAsDate(calendarDay.getDate(), today)) {
                    mCurrentWeekRow = weekCount;
                }
            }
        }

        // The new list replaces the old one in a single assignment, and updateAdapter then passes
        // it to the adapter.
        mWeeks = weeks;

        mSystemActivityDialog.hide();

        updateOptionMenuItems();

        updateUI();

        // The title is recomputed 300 ms later, giving the recycler time to lay out the new rows
        // before setTitle reads which ones are fully visible.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setTitle();
            }
        }, 300);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripsCalendarMessage(TripsCalendar.FailedToGetTripsCalendarMessage message) {
        mSystemActivityDialog.hide();

        if (getActivity() != null) {
            // A fresh dialog is built for each failure rather than kept in a field. Pressing OK
            // calls dismissFragment.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.str_error_alert_title));
            builder.setMessage(getString(R.string.error_generic_couldnt_get_calendar));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    /**
     * Reuses one confirmation dialog. Its positive button calls deleteTrip, which acts on whatever
     * mSelectedTrip holds at that moment.
     */
    private void confirmTripDeletion() {
        if (mSelectedTrip != null) {
            if (getActivity() != null && mConfirmTripDeletionDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.str_trip_delete));
                builder.setMessage(getString(R.string.txt_delete_trip_confirmation_message, Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId())));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(getString(R.string.str_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTrip();
                    }
                });
                mConfirmTripDeletionDialog = builder.create();
            }

            //  The dialog is reused, so show the date of the trip selected now
            mConfirmTripDeletionDialog.setMessage(getString(R.string.txt_delete_trip_confirmation_message, Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId())));
            mConfirmTripDeletionDialog.show();
        }
    }

    private void deleteTrip() {
        if (mSelectedTrip != null) {
            mSystemActivityDialog.showDeleting(true);

            // Set before the request is sent so the failure handler can tell that this fragment
            // started it.
            mDeletingTrip = true;
            TripsCalendar.get().deleteTrip(getActivity(), mSelectedTrip.getTripId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage message) {
        // A successful delete triggers a refresh so the rebuilt calendar no longer holds the trip.
        // The deleting overlay stays up until a calendar message handler hides it.
        mDeletingTrip = false;

        TripsCalendar.get().refreshTrips(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripMessage(Trips.FailedToDeleteTripMessage message) {
        // The error dialog is shown only for this fragment's own pending delete; the flag is
        // cleared either way.
        if (mDeletingTrip) {
            mSystemActivityDialog.hide();

            if (getActivity() != null && mErrorDeletingTripDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.str_error_alert_title));
                builder.setMessage(getString(R.string.txt_delete_trip_error));
                builder.setPositiveButton(android.R.string.ok, null);
                mErrorDeletingTripDialog = builder.create();
            }

            mErrorDeletingTripDialog.show();
        }

        mDeletingTrip = false;
    }

    /**
     * The current elevation is stored before flattening the bar, so restoreActionBarDropShadow can
     * put it back when the view is destroyed.
     */
    private void removeActionBarDropShadow() {
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                mActionBarElevation = actionBar.getElevation();
                actionBar.setElevation(0f);
            }
        }
    }

    private void restoreActionBarDropShadow() {
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setElevation(mActionBarElevation);
            }
        }
    }

    /**
     * The year range needs a fetched calendar, a non-empty mWeeks and an idle list, so calls made
     * mid-scroll keep the current title.
     */
    private void setTitle() {
        if (updateTripsFragment() && getActivity() != null) {
            String title = null;

            if (!mSetTitle) {
                title = getString(R.string.str_calendar);

                mSetTitle = true;
            }

            if (TripsCalendar.get().getUpdatedDate() != null && mRecyclerView != null && mWeeks != null && !mWeeks.isEmpty() && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // Only fully visible rows count. weeksVisible must be above zero, so at least
                    // two rows have to be fully visible. Both indexes must also be below
                    // mWeeks.size(), so the footer row is never read. When no row is fully
                    // visible, both indexes come back as -1, giving zero rows and no change.
                    int firstVisibleWeekRow = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleWeekRow = layoutManager.findLastCompletelyVisibleItemPosition();

                    int weeksVisible = lastVisibleWeekRow - firstVisibleWeekRow;
                    if (weeksVisible > 0 && firstVisibleWeekRow < mWeeks.size() && lastVisibleWeekRow < mWeeks.size()) {
                        List<CalendarDay> firstWeek = mWeeks.get(firstVisibleWeekRow);
                        List<CalendarDay> lastWeek = mWeeks.get(lastVisibleWeekRow);

                        // Index 0 is the Sunday of the first visible row and 6 is the Saturday of
                        // the last, so the title covers the visible dates. When those two days
                        // fall in different years, the title is both years joined by a hyphen;
                        // otherwise it is just the one year.
                        CalendarDay firstDay = firstWeek.get(0);
                        CalendarDay lastDay = lastWeek.get(6);

                        String firstYear = Calendar.get().year(firstDay.getDate());
                        String lastYear = Calendar.get().year(lastDay.getDate());

                        title = firstYear;

                        if (!firstYear.equals(lastYear)) {
                            title += "-" + lastYear;
                        }
                    }
                }
            }

            // A null title means neither the first-time title nor a year range applied, so the
            // current title is left alone.
            if (title != null) {
                getActivity().setTitle(title);
            }
        }
    }

    /**
     * Only updates the title from the rows that are now fully visible.
     */
    private void snapToClosestWeek() {
        setTitle();
    }

    private void updateUI() {
        updateProgressBar();

        updateAdapter();
    }

    /**
     * While a fetch runs, the spinner shows only if no trips are loaded yet, so a refresh over
     * existing rows does not cover them. After a fetch, the empty-list text shows the retry
     * message only when there are no trips and an error is recorded.
     */
    private void updateProgressBar() {
        if (TripsCalendar.get().isGettingTrips()) {
            mEmptyListTextView.setText("");

            if (!TripsCalendar.get().getTrips().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (!TripsCalendar.get().getTrips().isEmpty()) {
                mEmptyListTextView.setText("");
            } else {
                if (TripsCalendar.get().getErrorGettingTrips() != null) {
                    mEmptyListTextView.setText(getString(R.string.error_try_again));
                } else {
                    mEmptyListTextView.setText("");
                }
            }
        }
    }

    private void updateAdapter() {
        // Skipped when the fragment is not added to an activity.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                // The adapter outlives the view. The first build creates it; after the view is
                // recreated, the new RecyclerView has no adapter, so it is reattached. Either way
                // the list then jumps to mCurrentWeekRow, whereas a plain data update keeps the
                // user's scroll position.
                if (mAdapter == null) {
                    mAdapter = new WeekAdapter(mWeeks);
                    mRecyclerView.setAdapter(mAdapter);

                    scrollToSelectedWeek();
                } else {
                    mAdapter.setWeeks(mWeeks);

                    if (mRecyclerView.getAdapter() == null) {
                        mRecyclerView.setAdapter(mAdapter);

                        scrollToSelectedWeek();
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }

                }
            } else {
                // Picked up later by the animation end listener.
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * An offset of 0 places the top of the selected row at the top of the list.
     */
    private void scrollToSelectedWeek() {
        if (mCurrentWeekRow >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(mCurrentWeekRow, 0);
            }
        }
    }

    /**
     * Tapping a day off opens a removal dialog titled with the day off's name. day must carry a
     * day off, because getDayOff is read without a check.
     */
    @Override
    public void selectedDayOff(CalendarDay day) {
        if (day != null) {
            mSelectedDay = day;

            if (mRemoveDayOffDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setNegativeButton(android.R.string.cancel, null);

                builder.setPositiveButton(getString(R.string.str_remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDayOff();
                    }
                });

                mRemoveDayOffDialog = builder.create();
            }

            mRemoveDayOffDialog.setTitle(day.getDayOff().getName());
            mRemoveDayOffDialog.show();
        }
    }

    /**
     * Same flow for an observed holiday: one reused dialog titled with the holiday's name, whose
     * Remove button calls removeHoliday on the stored day.
     */
    @Override
    public void selectedHoliday(CalendarDay day) {
        if (day != null) {
            mSelectedDay = day;

            if (mRemoveHolidayDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setNegativeButton(android.R.string.cancel, null);

                builder.setPositiveButton(getString(R.string.str_remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeHoliday();
                    }
                });

                mRemoveHolidayDialog = builder.create();
            }

            mRemoveHolidayDialog.setTitle(day.getHoliday().getName());
            mRemoveHolidayDialog.show();
        }
    }

    /**
     * Stores the trip, builds the trip sheet on first use and fills it for this trip. When the
     * trip's date does not allow viewing details, no sheet is shown.
     */
    @Override
    public void selectedTrip(TripListing trip) {
        mSelectedTrip = trip;

        if (mTripOptionsDialog == null) {
            View tripOptionsDialogView = getLayoutInflater().inflate(R.layout.dialog_bottom_trip_options, mRecyclerView, false);

            LinearLayout viewTripLayout = (LinearLayout)tripOptionsDialogView.findViewById(R.id.trip_options_view_layout);
            mEditTripLayout = (LinearLayout)tripOptionsDialogView.findViewById(R.id.trip_options_edit_layout);
            mDeleteTripLayout = (LinearLayout)tripOptionsDialogView.findViewById(R.id.trip_options_delete_layout);

            viewTripLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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

            mTripOptionsDialogTitle = (TextView)tripOptionsDialogView.findViewById(R.id.calendar_option_title_textview);
            mTripOptionsDialogSubtitle = (TextView)tripOptionsDialogView.findViewById(R.id.calendar_option_subtitle_textview);
            TextView viewTripLabel = (TextView)tripOptionsDialogView.findViewById(R.id.trips_options_view_label);
            TextView addDayOffLabel = (TextView)tripOptionsDialogView.findViewById(R.id.trips_options_edit_label);
            TextView removeDayOffLabel = (TextView)tripOptionsDialogView.findViewById(R.id.trips_options_delete_label);
            ImageView viewIcon = (ImageView)tripOptionsDialogView.findViewById(R.id.trip_options_view_icon);
            ImageView editIcon = (ImageView)tripOptionsDialogView.findViewById(R.id.trip_options_edit_icon);
            ImageView deleteIcon = (ImageView)tripOptionsDialogView.findViewById(R.id.trip_options_delete_icon);

            viewTripLabel.setText(getString(R.string.str_trip_view));
            addDayOffLabel.setText(getString(R.string.txt_trip_edit));
            removeDayOffLabel.setText(getString(R.string.str_delete));

            // All three icons are tinted with the icons colour through an SRC_IN filter, which
            // keeps each icon's shape and replaces its colour.
            int color = ResourcesCompat.getColor(getResources(), R.color.icons, null);

            viewIcon.setImageResource(R.drawable.ic_trip_view);
            viewIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            editIcon.setImageResource(R.drawable.ic_navigation_edit);
            editIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            deleteIcon.setImageResource(R.drawable.ic_fab_delete);
            deleteIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            if (getActivity() != null) {
                mTripOptionsDialog = new BottomSheetDialog(getActivity());
                mTripOptionsDialog.setContentView(tripOptionsDialogView);

                // The sheet is forced to the expanded state so every option row is visible without
                // dragging.
                FrameLayout layout = (FrameLayout)mTripOptionsDialog.findViewById(R.id.design_bottom_sheet);
                if (layout != null) {
                    BottomSheetBehavior.from(layout).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
          }
        }

        if (Calendar.get().canViewTripDetailsOnDate(mSelectedTrip.getDate())) {
            StringBuilder tripTypeAndDate = new StringBuilder();
            StringBuilder subtitle = new StringBuilder();

            //  Modes 8, 12 and 15 show the trip type alone as title, with the date as subtitle
            if (mSelectedTrip.getMode() == 8 || mSelectedTrip.getMode() == 12 || mSelectedTrip.getMode() == 15) {
                String tripType = mSelectedTrip.getTypeDescription(getActivity());

                tripTypeAndDate.append(tripType);

                subtitle.append(Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId()));
            } else {
                // Other modes put the type and date together in the title and the route
                // description in the subtitle.
                String tripType = mSelectedTrip.getTypeDescription(getActivity());
                String tripDate = Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId());

                tripTypeAndDate.append(getString(R.string.txt_calendar_dialog_trip_type_and_date, tripType, tripDate));

                subtitle.append(mSelectedTrip.getRouteDescription(getActivity()));
            }

            mTripOptionsDialogTitle.setText(tripTypeAndDate.toString());
            mTripOptionsDialogSubtitle.setText(subtitle.toString());

            // Delete depends only on the date being editable; edit also needs the branding to
            // allow the trip's mode and a method other than 3.
            if (Calendar.get().canEditTripOnDate(getActivity(), mSelectedTrip.getDate())) {
                if (Branding.get(getActivity()).modeAllowed(mSelectedTrip.getMode()) && mSelectedTrip.getMethod() != 3) {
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

    /**
     * Opens the day sheet for a tapped day. weekDayOfWeek is the day's column within its row.
     */
    @Override
    public void selectedDay(int weekDayOfWeek, CalendarDay day) {
        if (day != null) {
            mSelectedDay = day;

            if (mDayOptionsDialog == null) {
                View dayOptionsDialogView = getLayoutInflater().inflate(R.layout.dialog_bottom_calendar_options, mRecyclerView, false);

                mRecordTripLayout = (LinearLayout)dayOptionsDialogView.findViewById(R.id.calendar_option_record_trip_layout);
                mDayOffLayout = (LinearLayout)dayOptionsDialogView.findViewById(R.id.calendar_option_add_dayoff_layout);
                mHolidayLayout = (LinearLayout)dayOptionsDialogView.findViewById(R.id.calendar_option_add_holiday_layout);
                mRemoveDayOffLayout = (LinearLayout)dayOptionsDialogView.findViewById(R.id.calendar_option_remove_dayoff_layout);
                mRemoveHolidayLayout = (LinearLayout)dayOptionsDialogView.findViewById(R.id.calendar_option_remove_holiday_layout);

                mRecordTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDayOptionsDialog.hide();

                        recordTrip();
                    }
                });

                mDayOffLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDayOptionsDialog.hide();

                        // The day used is the one stored when the row is tapped. If it has trips
                        // and its date can still be edited, the user is asked first: No adds the
                        // day off with false, and Delete adds it with true. Otherwise it is added
                        // with false without asking.
                        if (mSelectedDay != null) {
                            if (mSelectedDay.getTrips() != null && !mSelectedDay.getTrips().isEmpty() && Calendar.get().canEditTripOnDate(getActivity(), mSelectedDay.getDate())) {
                                if (mAddDayOffConfirmationDialog == null && getActivity() != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                    builder.setTitle(getString(R.string.txt_calendar_trips_present));
                                    builder.setMessage(getString(R.string.txt_observe_holiday_trips_present));
                                    builder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            addDayOff(false);
                                        }
                                    });
                                    builder.setPositiveButton(getString(R.string.str_delete), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            addDayOff(true);
                                        }
                                    });

                                    mAddDayOffConfirmationDialog = builder.create();
                                }

                                mAddDayOffConfirmationDialog.show();

                            } else {
                                addDayOff(false);
                            }
                        }
                    }
                });

                mHolidayLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDayOptionsDialog.hide();

                        if (mSelectedDay != null) {
                            // Same confirmation flow as the day-off row, using a separate dialog
                            // with the same message text, but it ends in observeHoliday.
                            if (mSelectedDay.getTrips() != null && !mSelectedDay.getTrips().isEmpty() && Calendar.get().canEditTripOnDate(getActivity(), mSelectedDay.getDate())) {
                                if (mObserveHolidayConfirmationDialog == null && getActivity() != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                    builder.setTitle(getString(R.string.txt_calendar_trips_present));
                                    builder.setMessage(getString(R.string.txt_observe_holiday_trips_present));
                                    builder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            observeHoliday(false);
                                        }
                                    });
                                    builder.setPositiveButton(getString(R.string.str_delete), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            observeHoliday(true);
                                        }
                                    });

                                    mObserveHolidayConfirmationDialog = builder.create();
                                }

                                mObserveHolidayConfirmationDialog.show();

                            } else {
                                observeHoliday(false);
                            }
                        }
                    }
                });

                mRemoveDayOffLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDayOptionsDialog.hide();

                        removeDayOff();
                    }
                });

                mRemoveHolidayLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDayOptionsDialog.hide();

                        removeHoliday();
                    }
                });

                mDayOptionsDialogTitle = (TextView)dayOptionsDialogView.findViewById(R.id.calendar_option_title_textview);
                mDayOptionsDialogSubtitle = (TextView)dayOptionsDialogView.findViewById(R.id.calendar_option_subtitle_textview);
                TextView recordTripLabel = (TextView)dayOptionsDialogView.findViewById(R.id.calendar_record_trip_label);
                TextView addDayOffLabel = (TextView)dayOptionsDialogView.findViewById(R.id.calendar_dayoff_label);
                mHolidayTextView = (TextView)dayOptionsDialogView.findViewById(R.id.calendar_holiday_label);
                TextView removeDayOffLabel = (TextView)dayOptionsDialogView.findViewById(R.id.calendar_remove_dayoff_label);
                TextView removeHolidayLabel = (TextView)dayOptionsDialogView.findViewById(R.id.calendar_remove_holiday_label);
                ImageView recordTripIcon = (ImageView)dayOptionsDialogView.findViewById(R.id.calendar_record_trip_icon);
                ImageView addDayOffIcon = (ImageView)dayOptionsDialogView.findViewById(R.id.calendar_add_dayoff_icon);
                ImageView addHolidayIcon = (ImageView)dayOptionsDialogView.findViewById(R.id.calendar_add_holiday_icon);
                ImageView removeDayOffIcon = (ImageView)dayOptionsDialogView.findViewById(R.id.calendar_remove_dayoff_icon);
                ImageView removeHolidayIcon = (ImageView)dayOptionsDialogView.findViewById(R.id.calendar_remove_holiday_icon);

                recordTripLabel.setText(getString(R.string.str_trip_record));
                addDayOffLabel.setText(getString(R.string.txt_calendar_add_dayoff));
                mHolidayTextView.setText(getString(R.string.txt_calendar_add_holiday));
                removeDayOffLabel.setText(getString(R.string.txt_calendar_remove_dayoff));
                removeHolidayLabel.setText(getString(R.string.txt_calendar_remove_holiday));

                // Same SRC_IN tinting as the trip sheet icons.
                int color = ResourcesCompat.getColor(getResources(), R.color.icons, null);

                recordTripIcon.setImageResource(R.drawable.ic_navigation_edit);
                recordTripIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                addDayOffIcon.setImageResource(R.drawable.ic_modetype_business);
                addDayOffIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                addHolidayIcon.setImageResource(R.drawable.ic_trip_view);
                addHolidayIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                removeDayOffIcon.setImageResource(R.drawable.ic_fab_delete);
                removeDayOffIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                removeHolidayIcon.setImageResource(R.drawable.ic_fab_delete);
                removeHolidayIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                if (getActivity() != null) {
                    mDayOptionsDialog = new BottomSheetDialog(getActivity());
                    mDayOptionsDialog.setContentView(dayOptionsDialogView);

                    FrameLayout layout = (FrameLayout)mDayOptionsDialog.findViewById(R.id.design_bottom_sheet);
                    if (layout != null) {
                        BottomSheetBehavior.from(layout).setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }

            // The week rows start on Sunday; dayOfWeek counts from Monday
            String dayOfWeek = Calendar.get().dayOfWeek((weekDayOfWeek + 6) % 7);
            String date = Format.get().dateWithTimeZoneId(mSelectedDay.getDate(), -1);

            // The title is the weekday name and the date joined by an en dash.
            String dialogTitle = dayOfWeek + " \u2013 " + date;

            String subtitle = null;

            // The sheet is reused, so every optional row and the subtitle are hidden first, and
            // only the ones that apply to this day are shown again.
            mDayOptionsDialogSubtitle.setVisibility(View.GONE);
            mRecordTripLayout.setVisibility(View.GONE);
            mDayOffLayout.setVisibility(View.GONE);
            mHolidayLayout.setVisibility(View.GONE);
            mRemoveDayOffLayout.setVisibility(View.GONE);
            mRemoveHolidayLayout.setVisibility(View.GONE);

            // Recording is offered only for dates from mMinRecordTripDate through
            // mMaxRecordTripDate inclusive. Outside that range, the subtitle states the branding's
            // day limit for that side instead.
            if (Calendar.get().compareDates(mSelectedDay.getDate(), mMinRecordTripDate) < 0) {
                subtitle = getString(R.string.str_cant_record_trip_more_than_x_days_back, String.valueOf(Branding.get(getActivity()).getDaysBackToRecordTrip()));
            } else if (Calendar.get().compareDates(mSelectedDay.getDate(), mMaxRecordTripDate) > 0) {
                subtitle = getString(R.string.txt_cant_record_trip_more_than_x_days_forward, String.valueOf(Branding.get(getActivity()).getDaysFwdToRecordTrip()));
            } else {
                mRecordTripLayout.setVisibility(View.VISIBLE);
            }

            // Exactly one of the four action rows is shown, in priority order. A day off offers
            // removal. Otherwise a holiday offers removal if observed, or observing it (with its
            // name in the label) if not. Otherwise the sheet offers adding a day off.
            if (mSelectedDay.getDayOff() != null && mSelectedDay.getDayOff().getDate() != null) {
                mRemoveDayOffLayout.setVisibility(View.VISIBLE);
            } else {
                if (mSelectedDay.getHoliday() != null && mSelectedDay.getHoliday().getDate() != null) {
                    if (mSelectedDay.getHoliday().isObserved()) {
                        mRemoveHolidayLayout.setVisibility(View.VISIBLE);
                    } else {
                        String observeHolidayText = getString(R.string.txt_calendar_option_observe_holiday, mSelectedDay.getHoliday().getName());
                        mHolidayTextView.setText(observeHolidayText);

                        mHolidayLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    mDayOffLayout.setVisibility(View.VISIBLE);
                }
            }

            mDayOptionsDialogTitle.setText(dialogTitle);

            if (subtitle != null) {
                mDayOptionsDialogSubtitle.setVisibility(View.VISIBLE);
                mDayOptionsDialogSubtitle.setText(subtitle);
            }

            mDayOptionsDialog.show();
        }
    }

    /**
     * The overlay stays up until a holiday or day-off result message arrives. observed carries the
     * answer from the confirmation dialog.
     */
    private void addDayOff(boolean observed) {
        if (mSelectedDay != null && getActivity() != null) {
            mSystemActivityDialog.showAdding(true);

            TripsCalendar.get().addDayOff(getActivity(), mSelectedDay.getDate(), observed);
        }
    }

    /**
     * Works from mSelectedDay, so both the removal dialog and the sheet row rely on the tap having
     * stored the day first.
     */
    private void removeDayOff() {
        if (mSelectedDay != null && getActivity() != null) {
            mSystemActivityDialog.showRemoving(true);

            TripsCalendar.get().removeDayOff(getActivity(), mSelectedDay.getDate());
        }
    }

    private void observeHoliday(boolean observed) {
        if (mSelectedDay != null && getActivity() != null) {
            mSystemActivityDialog.showAdding(true);

            TripsCalendar.get().observeHoliday(getActivity(), mSelectedDay.getDate(), observed);
        }
    }

    private void removeHoliday() {
        if (mSelectedDay != null && getActivity() != null) {
            mSystemActivityDialog.showRemoving(true);

            TripsCalendar.get().removeHoliday(getActivity(), mSelectedDay.getDate());
        }
    }

    /**
     * A successful change triggers a refresh so the rebuilt weeks show the new state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedHolidayDayOffMessage(TripsCalendar.UpdatedHolidayDayOffMessage message) {
        if (getActivity() != null) {
            TripsCalendar.get().refreshTrips(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToUpdateHolidayDayOffMessage(TripsCalendar.FailedToUpdateHolidayDayOffMessage message) {
        mSystemActivityDialog.hide();

        // Built once and reused; pressing OK on this error calls dismissFragment.
        if (mErrorUpdatingHolidayDayOffDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.str_error_alert_title));
            builder.setMessage(getString(R.string.txt_updating_holiday_dayoff_error_message));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            mErrorUpdatingHolidayDayOffDialog = builder.create();
        }

        mErrorUpdatingHolidayDayOffDialog.show();
    }

    /**
     * Opens a new, editable trip for the selected day, or with no date if no day is stored.
     */
    private void recordTrip() {
        showRecordTrip(null, true, mSelectedDay != null ? mSelectedDay.getDate() : null);
    }

    /**
     * Opens the selected trip read-only; editTrip below opens the same trip editable.
     */
    private void viewTrip() {
        if (mSelectedTrip != null) {
            showRecordTrip(mSelectedTrip, false, null);
        }
    }

    private void editTrip() {
        if (mSelectedTrip != null) {
            showRecordTrip(mSelectedTrip, true, null);
        }
    }

    private void showRecordTrip(TripListing trip, boolean editable, Date date) {
        // Only the trip id is copied into a fresh Trip, so RecordTripFragment receives the id to
        // work from rather than the listing itself.
        Trip tempTrip = null;
        if (trip != null) {
            tempTrip = new Trip();
            tempTrip.setTripId(trip.getTripId());
        }

        RecordTripFragment fragment = RecordTripFragment.newInstance(tempTrip, null, date, editable);

        // The host must be a BottomNavActivity, since any other activity makes this cast throw
        // ClassCastException; a detached fragment skips the change.
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    // MARK: Week Recycler View
    private abstract static class WeekHolder extends RecyclerView.ViewHolder {
        private WeekHolder(LayoutInflater inflater, ViewGroup parent, int resource) {
            super(inflater.inflate(resource, parent, false));
        }
    }

    /**
     * The listener is set once when the holder is created; bind only pushes the new days, together
     * with mToday.
     */
    private class WeekViewHolder extends WeekHolder {
        private WeekViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_week);

            WeekdayView weekView = (WeekdayView)itemView;
            weekView.setListener(TripCalendarFragment.this);
        }

        private void bind(List<CalendarDay> days) {
            WeekdayView weekView = (WeekdayView)itemView;
            weekView.updateWeek(mToday, days);
        }
    }

    /**
     * Footer after the last week: it is not clickable, is painted in the activity background
     * colour and is never bound.
     */
    private class FooterViewHolder extends WeekHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_week_footer);

            this.itemView.setClickable(false);

            this.itemView.setBackgroundColor(getActivityBackgroundColor());
        }
    }

    /**
     * Holds its own reference to the week list. setWeeks swaps that reference, and the caller must
     * notify the adapter afterwards.
     */
    private class WeekAdapter extends RecyclerView.Adapter<WeekHolder> {
        private List<List<CalendarDay>> mWeeks;

        private WeekAdapter(List<List<CalendarDay>> weeks) {
            this.mWeeks = weeks;
        }

        @Override
        public WeekHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_WEEK:
                    return new WeekViewHolder(layoutInflater, parent);

                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(WeekHolder holder, int position) {
            // Positions at or past the week count belong to the footer, which needs no binding.
            if (position < mWeeks.size()) {
                List<CalendarDay> days = mWeeks.get(position);

                switch (getItemViewType(position)) {
                    case RECYCLER_VIEW_TYPE_WEEK:
                        WeekViewHolder weekHolder = (WeekViewHolder)holder;
                        weekHolder.bind(days);
                        break;
                }
            }
        }

        @Override
        public int getItemCount(){
            // One extra item for the footer; for example, 60 weeks give 61 items, the last of
            // which is the footer.
            return mWeeks.size() + 1;
        }

        @Override
        public int getItemViewType(int position){
            if (position < mWeeks.size()) {
                return RECYCLER_VIEW_TYPE_WEEK;
            }

            return RECYCLER_VIEW_TYPE_FOOTER;
        }

        void setWeeks(List<List<CalendarDay>> weeks) {
            mWeeks = weeks;
        }
    }
// MARK: Week Recycler View - end
}
