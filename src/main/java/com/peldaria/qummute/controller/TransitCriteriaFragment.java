/*
 * Lets the user edit a private copy of the shared transit criteria (date and time, depart-at or
 * arrive-by, and optionally walking distance, reservations and eligibility) as rows of a
 * RecyclerView, then commits the copy when Save is chosen. onCreate copies the criteria from
 * Matches and builds the option lists and the ordered row kinds. onResume attaches the adapter,
 * which maps each row kind to a view type and a holder. Each holder wires its controls straight to
 * mCriteria when it is built. saveCriteria stores a changed copy, asks an open trip planner to
 * reload routes, then dismisses.
 */
package com.peldaria.qummute.controller;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.TransitCriteria;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransitCriteriaFragment extends BaseFragment {

    private static final String TAG = "QM_TransitCriteriaFragment";

    /**
     * One entry of the depart/arrive spinner: the flag copied into the criteria when it is picked,
     * and the label shown for it.
     */
    private static class DepartArrive {
        private final boolean arriveBy;
        private final String text;

        public DepartArrive(boolean arriveBy, String text) {
            this.arriveBy = arriveBy;
            this.text = text;
        }

        public boolean isArriveBy() {
            return arriveBy;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * One entry of the walking-distance spinner: the distance in miles written to the criteria,
     * and its label. A distance of 0.0 is paired with the "all" label.
     */
    private static class WalkOption {
        private final double distance;
        private final String text;

        public WalkOption(double distance, String text) {
            this.distance = distance;
            this.text = text;
        }

        public double getDistance() {
            return distance;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Row kinds held in mListItems; their order in that list is the order of rows on screen.
     * getItemViewType translates each kind to its own view type below.
     */
    private static final int LIST_ITEM_DATE_TIME = 1;
    private static final int LIST_ITEM_WALK_DISTANCE = 3;
    private static final int LIST_ITEM_RESERVATIONS = 4;
    private static final int LIST_ITEM_ELIGIBILITY = 5;
    private static final int LIST_ITEM_FOOTER = 6;

    /**
     * RecyclerView view types. They are kept apart from the row kinds, and getItemViewType maps
     * each row kind to exactly one of them.
     */
    private static final int RECYCLER_VIEW_TYPE_DATE_TIME = 7;
    private static final int RECYCLER_VIEW_TYPE_WALK_DISTANCE = 9;
    private static final int RECYCLER_VIEW_TYPE_RESERVATIONS = 10;
    private static final int RECYCLER_VIEW_TYPE_ELIGIBILITY = 11;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 12;

    /**
     * Value returned by getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    public static TransitCriteriaFragment newInstance() {
        return new TransitCriteriaFragment();
    }

    /**
     * Option lists built once in onCreate and read by both the spinner adapters and the row
     * holders; a spinner position is an index into these lists.
     */
    private List<DepartArrive> mDepartArriveList;
    private List<WalkOption> mWalkOptions;
    /**
     * Created on the first tap of the date or time text and reused for later taps, so each tap
     * only resets the shown value.
     */
    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;
    private SimpleDateFormat mDateFormatter;
    private SimpleDateFormat mTimeFormatter;

    private RecyclerView mRecyclerView;
    /**
     * Row kinds in display order. The fragment and the adapter share the same list instance.
     */
    private List<Integer> mListItems;
    private TransitCriteriaAdapter mAdapter;
    /**
     * Working copy that every control edits. The stored criteria in Matches stay unchanged until
     * saveCriteria runs.
     */
    private TransitCriteria mCriteria;

    private Menu mOptionsMenu;
    private MenuItem mSaveMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The copy constructor lets edits be dropped simply by leaving without saving, and lets
        // saveCriteria compare the copy against the stored value.
        mCriteria = new TransitCriteria(Matches.get().getTransitCriteria());

        mDepartArriveList = new ArrayList<>();
        mDepartArriveList.add(new DepartArrive(false, getString(R.string.transit_criteria_depart_at)));
        mDepartArriveList.add(new DepartArrive(true, getString(R.string.transit_criteria_arrive_by)));

        // Distances are in miles, in rising order. TitleSpinnerViewHolder picks its starting entry
        // by exact equality with the stored walk distance, so a stored value that is not in this
        // list gets no starting selection.
        mWalkOptions = new ArrayList<>();
        mWalkOptions.add(new WalkOption(0.0, getString(R.string.transit_criteria_all)));
        mWalkOptions.add(new WalkOption(.25, getString(R.string.transit_criteria_quarter_mile)));
        mWalkOptions.add(new WalkOption(.5, getString(R.string.transit_criteria_half_mile)));
        mWalkOptions.add(new WalkOption(0.75, getString(R.string.transit_criteria_three_quarter_miles)));
        mWalkOptions.add(new WalkOption(1.0, getString(R.string.transit_criteria_one_mile)));
        mWalkOptions.add(new WalkOption(2.0, getString(R.string.transit_criteria_two_miles)));
        mWalkOptions.add(new WalkOption(3.0, getString(R.string.transit_criteria_three_miles)));
        mWalkOptions.add(new WalkOption(5.0, getString(R.string.transit_criteria_five_miles)));

        // Both use the default locale, so the AM/PM marker and the digits follow the device. For
        // example, 2:05 in the afternoon shows as "2:05 PM" in an English locale.
        mDateFormatter = new SimpleDateFormat("M/d/yy", Locale.getDefault());
        mTimeFormatter = new SimpleDateFormat("h:mm a", Locale.getDefault());

        // The date/time row always comes first and the footer always last; the three optional rows
        // sit between them.
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_DATE_TIME);

        // Walking distance, reservations and eligibility are only listed when using OTP but not OTP 2.
        if (Matches.get().useOpenTripPlanner(getActivity()) && !Branding.get(getActivity()).isUseOTP2()) {
            mListItems.add(LIST_ITEM_WALK_DISTANCE);
            mListItems.add(LIST_ITEM_RESERVATIONS);
            mListItems.add(LIST_ITEM_ELIGIBILITY);
        }
        mListItems.add(LIST_ITEM_FOOTER);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Disable pull to refresh.
        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.pull_to_refresh);
        pullToRefresh.setEnabled(false);

        // The provider is bound to the view lifecycle, so it is removed when the view is destroyed
        // and added again when the view is recreated. Save is matched by comparing against the
        // MenuItem cached by updateOptionsMenu.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem == mSaveMenuItem) {
                    saveCriteria();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }


    /**
     * Called both from onCreateMenu and from onResume, so it does nothing until a menu has been
     * handed over. It also refreshes mSaveMenuItem, which onMenuItemSelected compares against.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            // Clearing first keeps repeated calls from stacking duplicate Save items.
            mOptionsMenu.clear();
            getActivity().getMenuInflater().inflate(R.menu.menu_save_item, mOptionsMenu);
            mSaveMenuItem = mOptionsMenu.findItem(R.id.menu_item_save);
            if (mSaveMenuItem != null)
                mSaveMenuItem.setTitle(getString(R.string.dialog_button_save));
        }
    }


    /**
     * Title, menu and adapter are set again on every resume, because other screens that share the
     * activity may have changed them.
     */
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
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_transit_criteria));
        }
    }

    private void updateUI() {
        updateAdapter();
    }


    /**
     * Needs mRecyclerView from onCreateView. The isAdded guard skips the call while the fragment
     * is detached. The adapter is built only once, so rows keep using the same mListItems.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new TransitCriteriaAdapter(mListItems);
            }
            // Setting the adapter again on each resume makes the RecyclerView create fresh
            // holders, and their constructors read the current mCriteria values.
            mRecyclerView.setAdapter(mAdapter);
        }
    }


    /**
     * If nothing differs from the stored criteria, the method only dismisses and leaves the stored
     * criteria and the trip planner untouched.
     */
    private void saveCriteria() {
        if (!mCriteria.isEqualTo(Matches.get().getTransitCriteria())) {
            // When the user adjusts the date or time, we should set this flag.
            if (mCriteria.getDateTime() != Matches.get().getTransitCriteria().getDateTime())
                mCriteria.setManuallySetDateTime(true);

            // Hands the working copy itself to Matches, so the edited values become the stored
            // criteria.
            Matches.get().setTransitCriteria(mCriteria);

            if (getActivity() != null) {
                // Casts the host to BottomNavActivity. The route refresh runs only when the rides
                // tab is showing a TripPlannerFragment, so other screens pick up the new criteria
                // when they next read them.
                BottomNavActivity activity = (BottomNavActivity)getActivity();
                if (activity.ridesTabSelected()) {
                    BaseFragment currentFragment = activity.currentRidesFragment();
                    if (currentFragment instanceof TripPlannerFragment)
                        ((TripPlannerFragment) currentFragment).getTransitRoutesForUser();
                }
            }
        }
        // Runs on both the changed and the unchanged path, so Save always closes the screen.
        dismissFragment();
    }




    /**
     * Feeds the depart/arrive labels to a BaseSpinner, one spinner position for each
     * mDepartArriveList entry.
     */
    private class DepartArriveSpinnerAdapter extends BaseSpinnerAdapter {

        private DepartArriveSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mDepartArriveList.size();
        }

        @Override
        public Object getItem(int pos) {
            // A position past the end yields an empty label instead of throwing.
            if (pos < mDepartArriveList.size())
                return mDepartArriveList.get(pos).getText();
            return "";
        }
    }

    /**
     * Feeds the walking-distance labels to a BaseSpinner. Positions follow mWalkOptions, and a
     * position out of range yields an empty label.
     */
    private class WalkDistanceSpinnerAdapter extends BaseSpinnerAdapter {

        private WalkDistanceSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mWalkOptions.size();
        }

        @Override
        public Object getItem(int pos) {
            if (pos < mWalkOptions.size())
                return mWalkOptions.get(pos).getText();
            return "";
        }
    }

    /**
     * Common base, so that one adapter type can hold every row kind. Each row inflates its own
     * layout, given by resource id, without attaching it to the parent, because RecyclerView
     * attaches rows itself.
     */
    private abstract static class TransitCriteriaHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TransitCriteriaHolder(LayoutInflater inflater, ViewGroup parent, int layoutResourceId) {
            super(inflater.inflate(layoutResourceId, parent, false));
            // Registering the listener makes the row clickable. Subclasses call
            // setClickable(false) after this constructor returns so that only their inner controls
            // take taps.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Row for the date text, the time text and the depart/arrive spinner. Every control writes
     * straight into mCriteria, and the texts are refreshed from it after each pick.
     */
    private class DateTimeViewHolder extends TransitCriteriaHolder {

        private final TextView mDateTextView;
        private final TextView mTimeTextView;
        private final BaseSpinner mSpinner;

        private DateTimeViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_transit_criteria_date_time);

            mDateTextView = itemView.findViewById(R.id.list_item_transit_criteria_date_textview);
            TextView atTextView = itemView.findViewById(R.id.list_item_transit_criteria_at_textview);
            mTimeTextView = itemView.findViewById(R.id.list_item_transit_criteria_time_textview);
            mSpinner = itemView.findViewById(R.id.list_item_transit_criteria_date_time_spinner);

            // Turns off whole-row clicks, which the base constructor had switched on, and leaves
            // the three controls as the only tap targets.
            itemView.setClickable(false);
            mDateTextView.setClickable(true);
            mTimeTextView.setClickable(true);
            mSpinner.setClickable(true);

            if (getActivity() != null) {
                mDateTextView.setTextColor(getActivity().getColor(R.color.text_medium_dialog_primary));
                mTimeTextView.setTextColor(getActivity().getColor(R.color.text_medium_dialog_primary));
            }

            updateDateButton();
            mDateTextView.setOnClickListener(view -> {
                // Built from the current criteria on every tap, so updateDate below always shows
                // the stored date even though the dialog was built on an earlier tap.
                Calendar selectedCalendar = Calendar.getInstance();
                selectedCalendar.setTime(mCriteria.getDateTime());

                // The callback re-reads mCriteria instead of trusting the calendar it captured
                // from the first tap, so a time picked in the meantime is kept. Only year, month
                // and day are replaced, and hour, minute and second carry over.
                if (mDatePickerDialog == null && getActivity() != null) {
                    mDatePickerDialog = new DatePickerDialog(getActivity(),
                            R.style.DatePickerDialogStyle,
                            (datePicker, year, month, day) -> {
                                selectedCalendar.setTime(mCriteria.getDateTime());
                                selectedCalendar.set(year, month, day,
                                        selectedCalendar.get(Calendar.HOUR_OF_DAY),
                                        selectedCalendar.get(Calendar.MINUTE),
                                        selectedCalendar.get(Calendar.SECOND));
                                mCriteria.setDateTime(selectedCalendar.getTime());
                                updateDateButton();
                            },
                            selectedCalendar.get(Calendar.YEAR),
                            selectedCalendar.get(Calendar.MONTH),
                            selectedCalendar.get(Calendar.DAY_OF_MONTH));

                    // Limits picks to the span from now to 59 days later, computed with the app's
                    // Calendar model, not java.util.Calendar. The bounds are fixed when the dialog
                    // is first built and are not moved on later taps.
                    Date now = new Date();
                    mDatePickerDialog.getDatePicker().setMinDate(now.getTime());
                    mDatePickerDialog.getDatePicker().setMaxDate(com.peldaria.qummute.model.Calendar.get().dateDaysAfter(59, now).getTime());
                }

                // Needed because the dialog is reused. Without this call it would show the date
                // chosen when it was built, not the current one.
                mDatePickerDialog.updateDate(selectedCalendar.get(Calendar.YEAR),
                        selectedCalendar.get(Calendar.MONTH),
                        selectedCalendar.get(Calendar.DAY_OF_MONTH));
                mDatePickerDialog.show();
            });

            atTextView.setText("@");
            updateTimeButton();

            // Mirrors the date handler. The dialog is built once in 12-hour mode (the false
            // argument), and on each tap it is reset to the current hour and minute.
            mTimeTextView.setOnClickListener(view -> {
                Calendar selectedCalendar = Calendar.getInstance();
                selectedCalendar.setTime(mCriteria.getDateTime());

                if (mTimePickerDialog == null && getActivity() != null) {
                    mTimePickerDialog = new TimePickerDialog(
                        getActivity(),
                        R.style.TimePickerDialogStyle,
                        (timePicker, hour, minute) -> {
                            // Keeps the date and the seconds, replacing only hour and minute. For
                            // example, criteria at 2:30:15 PM with 4:05 picked become 4:05:15 PM
                            // on the same day.
                            selectedCalendar.setTime(mCriteria.getDateTime());
                            selectedCalendar.set(
                                selectedCalendar.get(Calendar.YEAR),
                                selectedCalendar.get(Calendar.MONTH),
                                selectedCalendar.get(Calendar.DAY_OF_MONTH),
                                hour,
                                minute,
                                selectedCalendar.get(Calendar.SECOND));
                            mCriteria.setDateTime(selectedCalendar.getTime());
                            updateTimeButton();
                        },
                        selectedCalendar.get(Calendar.HOUR_OF_DAY),
                        selectedCalendar.get(Calendar.MINUTE),
                        false);
                }

                mTimePickerDialog.updateTime(selectedCalendar.get(Calendar.HOUR_OF_DAY),
                        selectedCalendar.get(Calendar.MINUTE));
                mTimePickerDialog.show();
            });

            // Turns any touch on the spinner into a click. Returning false lets the spinner still
            // handle the touch event itself.
            mSpinner.setOnTouchListener((view, event) -> {
                // Forward touches to the spinner as clicks.
                mSpinner.performClick();
                return false;
            });

            // The starting selection is set before the item listener is attached, so it cannot
            // write back into the criteria.
            mSpinner.setAdapter(new DepartArriveSpinnerAdapter());
            // Selects the first entry whose flag matches the stored arrive-by value. With the list
            // built in onCreate, that is position 1 for arrive-by and position 0 for depart-at.
            if (mCriteria.isArriveBy()) {
                for (int i = 0; i < mDepartArriveList.size(); i++) {
                    if (mDepartArriveList.get(i).isArriveBy()) {
                        mSpinner.setSelection(i);
                        break;
                    }
                }
            } else {
                for (int i = 0; i < mDepartArriveList.size(); i++) {
                    if (!mDepartArriveList.get(i).isArriveBy()) {
                        mSpinner.setSelection(i);
                        break;
                    }
                }
            }

            // Changes the criteria only when the spinner's userMadeSelection reports true and the
            // position is inside the list.
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (mSpinner.userMadeSelection() && pos < mDepartArriveList.size()) {
                        DepartArrive departArrive = mDepartArriveList.get(pos);
                        mCriteria.setArriveBy(departArrive.isArriveBy());
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        /**
         * Both helpers format the whole stored date-time and show just the date or just the time,
         * using the fragment's shared formatters.
         */
        private void updateDateButton() {
            mDateTextView.setText(mDateFormatter.format(mCriteria.getDateTime()));
        }

        private void updateTimeButton() {
            mTimeTextView.setText(mTimeFormatter.format(mCriteria.getDateTime()));
        }

        private void bind() {
        }
    }

    /**
     * Row for the maximum walking distance: a fixed title above a spinner over mWalkOptions. The
     * spinner is found by the id list_item_transit_criteria_date_time_spinner inside this row's
     * own layout.
     */
    private class TitleSpinnerViewHolder extends TransitCriteriaHolder {

        private final BaseSpinner mSpinner;

        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_transit_criteria_title_spinner);

            TextView titleTextView = itemView.findViewById(R.id.list_item_transit_criteria_title_spinner_title_textview);
            mSpinner = itemView.findViewById(R.id.list_item_transit_criteria_date_time_spinner);

            itemView.setClickable(false);
            titleTextView.setClickable(false);
            mSpinner.setClickable(true);

            mSpinner.setOnTouchListener((view, event) -> {
                // Forward touches to the spinner as clicks.
                mSpinner.performClick();
                return false;
            });

            titleTextView.setText(getString(R.string.transit_criteria_maximum_walking_distance));

            mSpinner.setAdapter(new WalkDistanceSpinnerAdapter());

            // Exact double comparison works here because the stored value is one of the literals
            // in mWalkOptions whenever it was set through this spinner. If nothing matches, the
            // spinner keeps its default position.
            for (int i = 0; i < mWalkOptions.size(); i++) {
                if (mWalkOptions.get(i).getDistance() == mCriteria.getWalkDistance()) {
                    mSpinner.setSelection(i);
                    break;
                }
            }

            // Attached after the starting selection, and guarded the same way as the depart/arrive
            // spinner, so only a selection the spinner reports as user-made writes the chosen
            // distance.
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (mSpinner.userMadeSelection() && pos < mWalkOptions.size()) {
                        WalkOption walkOption = mWalkOptions.get(pos);
                        mCriteria.setWalkDistance(walkOption.getDistance());
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        }


        private void bind() {
        }
    }

    /**
     * Shared by the reservations and the eligibility rows. listItemType decides the title, the
     * info dialog text, and which criteria flag the switch reads and writes.
     */
    private class TitleInfoSwitchViewHolder extends TransitCriteriaHolder {

        private final SwitchCompat mSwitch;

        private TitleInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup parent, int listItemType) {
            super(inflater, parent, R.layout.list_item_transit_criteria_title_info_switch);

            TextView textView = itemView.findViewById(R.id.list_item_transit_criteria_title_info_switch_title_textview);
            ImageView imageView = itemView.findViewById(R.id.list_item_transit_criteria_title_info_switch_imageview);

            // Tints the info icon with a single color, keeping only the icon's shape (SRC_IN).
            imageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.image_control_dark, null), PorterDuff.Mode.SRC_IN);

            mSwitch = itemView.findViewById(R.id.list_item_transit_criteria_title_info_switch_switch);

            itemView.setClickable(false);
            textView.setClickable(false);
            imageView.setClickable(true);
            mSwitch.setClickable(true);

            // Any other listItemType leaves the title, the icon action and the switch unset. The
            // adapter passes only the two kinds handled here.
            switch (listItemType) {
                case LIST_ITEM_RESERVATIONS:
                    textView.setText(getString(R.string.transit_criteria_reservations));

                    imageView.setOnClickListener(view ->
                            showOKAlert(getString(R.string.transit_criteria_reservations),
                                getString(R.string.transit_criteria_reservations_info)));

                    // The switch is checked before its listener is attached, so setting the stored
                    // value does not trigger a write back.
                    mSwitch.setChecked(mCriteria.isReservations());

                    mSwitch.setOnCheckedChangeListener((compoundButton, b) -> mCriteria.setReservations(mSwitch.isChecked()));
                    break;

                case LIST_ITEM_ELIGIBILITY:
                    textView.setText(getString(R.string.transit_criteria_eligibility));

                    imageView.setOnClickListener(view ->
                            showOKAlert(getString(R.string.transit_criteria_eligibility),
                                getString(R.string.transit_criteria_eligibility_info)));

                    mSwitch.setChecked(mCriteria.isEligibility());

                    mSwitch.setOnCheckedChangeListener((compoundButton, b) -> mCriteria.setEligibility(mSwitch.isChecked()));
                    break;
            }
        }

        private void bind() {
        }
    }

    /**
     * Inflates the end-of-list footer layout and turns off clicks on it.
     */
    private class FooterViewHolder extends TransitCriteriaHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_end_of_list_footer);
            itemView.setClickable(false);
        }


        private void bind() {
        }
    }

    /**
     * Builds each row from the shared row-kind list. getItemViewType and onCreateViewHolder
     * together decide which holder a position gets.
     */
    private class TransitCriteriaAdapter extends RecyclerView.Adapter<TransitCriteriaHolder> {

        List<Integer> mListItems;

        private TransitCriteriaAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public TransitCriteriaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the activity context rather than the parent's context.
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_DATE_TIME:
                    return new DateTimeViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_WALK_DISTANCE:
                    return new TitleSpinnerViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_RESERVATIONS:
                    return new TitleInfoSwitchViewHolder(inflater, parent, LIST_ITEM_RESERVATIONS);
                case RECYCLER_VIEW_TYPE_ELIGIBILITY:
                    return new TitleInfoSwitchViewHolder(inflater, parent, LIST_ITEM_ELIGIBILITY);
            }

            // View types not matched above, including the footer type, get a footer row.
            return new FooterViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(TransitCriteriaHolder holder, int position) {

            // The casts below hold because getItemViewType sends each row kind to the matching
            // holder in onCreateViewHolder. A row kind added to one method alone would throw
            // ClassCastException here.
            int listItemType = mListItems.get(position);

            switch (listItemType) {
                case LIST_ITEM_DATE_TIME:
                    DateTimeViewHolder dateTimeViewHolder = (DateTimeViewHolder) holder;
                    dateTimeViewHolder.bind();
                    break;

                case LIST_ITEM_WALK_DISTANCE:
                    TitleSpinnerViewHolder titleSpinnerViewHolder = (TitleSpinnerViewHolder) holder;
                    titleSpinnerViewHolder.bind();
                    break;

                case LIST_ITEM_RESERVATIONS:
                case LIST_ITEM_ELIGIBILITY:
                    TitleInfoSwitchViewHolder titleInfoSwitchViewHolder = (TitleInfoSwitchViewHolder) holder;
                    titleInfoSwitchViewHolder.bind();
                    break;

                case LIST_ITEM_FOOTER:
                    FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                    footerViewHolder.bind();
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * Row kinds that are not matched fall back to the footer view type, in the same way
         * onCreateViewHolder falls back to the footer holder.
         */
        @Override
        public int getItemViewType(int position) {
            int listItemType = mListItems.get(position);

            switch (listItemType) {
                case LIST_ITEM_DATE_TIME:
                    return RECYCLER_VIEW_TYPE_DATE_TIME;
                case LIST_ITEM_WALK_DISTANCE:
                    return RECYCLER_VIEW_TYPE_WALK_DISTANCE;
                case LIST_ITEM_RESERVATIONS:
                    return RECYCLER_VIEW_TYPE_RESERVATIONS;
                case LIST_ITEM_ELIGIBILITY:
                    return RECYCLER_VIEW_TYPE_ELIGIBILITY;
            }

            return RECYCLER_VIEW_TYPE_FOOTER;
        }
    }

    /**
     * Returns the fixed tag for this screen.
     */
    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Returns the container type that this fragment reports through getFragmentContainerType.
     */
    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

}
