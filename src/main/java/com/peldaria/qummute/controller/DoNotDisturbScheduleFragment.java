/*
 * Shows an editor for one Do Not Disturb schedule: a start time, an end time and seven day
 * switches, as rows of a RecyclerView. onCreate picks the schedule to edit, either one stored in
 * DoNotDisturb.get().getCustomSchedules() or a new one with defaults, and builds the row list that
 * also decides whether a Delete or a Save row is shown. The row view holders change the shared
 * mSchedule directly from time pickers and switches. Saving or deleting changes the shared list in
 * DoNotDisturb, calls saveDoNotDisturb, and on success dismisses the fragment on the UI thread.
 */
package com.peldaria.qummute.controller;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.DoNotDisturb;
import com.peldaria.qummute.model.DoNotDisturbSchedule;
import com.peldaria.qummute.view.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Edits a single Do Not Disturb schedule.
 */
public class DoNotDisturbScheduleFragment extends BaseFragment {

    /**
     * Returned by getTAG so the base fragment can identify this screen.
     */
    private static final String TAG = "QM_DnDScheduleFragment";
    /**
     * Bundle key that newInstance writes and onCreate reads for the position of the schedule being
     * edited.
     */
    private static final String ARGUMENT_DND_SCHEDULE_INDEX = "schedule_index";

    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. They are a
     * separate numbering from the LIST_ITEM_* ids, which name rows; getItemViewType maps each row
     * id to exactly one view type.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_TIME = 11;
    private static final int RECYCLER_VIEW_TYPE_FROM = 12;
    private static final int RECYCLER_VIEW_TYPE_TO = 13;
    private static final int RECYCLER_VIEW_TYPE_HEADER_DAYS = 14;
    private static final int RECYCLER_VIEW_TYPE_SUNDAY = 15;
    private static final int RECYCLER_VIEW_TYPE_MONDAY = 16;
    private static final int RECYCLER_VIEW_TYPE_TUESDAY = 17;
    private static final int RECYCLER_VIEW_TYPE_WEDNESDAY = 18;
    private static final int RECYCLER_VIEW_TYPE_THURSDAY = 19;
    private static final int RECYCLER_VIEW_TYPE_FRIDAY = 20;
    private static final int RECYCLER_VIEW_TYPE_SATURDAY = 21;
    private static final int RECYCLER_VIEW_TYPE_HEADER_BUTTONS = 22;
    private static final int RECYCLER_VIEW_TYPE_DELETE = 23;
    private static final int RECYCLER_VIEW_TYPE_SAVE = 24;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 25;

    /**
     * Row ids stored in mListItems. They are also passed to the view holder constructors, where
     * they choose the title text, the day of week or the button action.
     */
    private static final int LIST_ITEM_HEADER_TIME = 1;
    private static final int LIST_ITEM_FROM = 2;
    private static final int LIST_ITEM_TO = 3;
    private static final int LIST_ITEM_HEADER_DAYS = 4;
    private static final int LIST_ITEM_SUNDAY = 5;
    private static final int LIST_ITEM_MONDAY = 6;
    private static final int LIST_ITEM_TUESDAY = 7;
    private static final int LIST_ITEM_WEDNESDAY = 8;
    private static final int LIST_ITEM_THURSDAY = 9;
    private static final int LIST_ITEM_FRIDAY = 10;
    private static final int LIST_ITEM_SATURDAY = 11;
    private static final int LIST_ITEM_HEADER_BUTTONS = 12;
    private static final int LIST_ITEM_DELETE = 13;
    private static final int LIST_ITEM_SAVE = 14;
    private static final int LIST_ITEM_FOOTER = 15;

    /**
     * Ordered row ids for the adapter, built once in onCreate; its length is the adapter's item
     * count.
     */
    private List<Integer> mListItems;
    /**
     * Position in the shared custom schedule list being edited, or -1 when a new schedule is being
     * created or after a delete. Each use checks it against the list size again before indexing.
     */
    private int mCustomScheduleSelectedIndex;
    /**
     * The schedule the rows read from and write to; it is only put into the shared list when
     * saveSchedule runs.
     */
    private DoNotDisturbSchedule mSchedule;
    /**
     * Reassigned each time updateOptionsMenu inflates the menu, so the identity check in
     * onMenuItemSelected always compares against the current item.
     */
    private MenuItem mSaveMenuItem;
    private RecyclerView mRecyclerView;
    /**
     * Kept across view destruction; updateAdapter attaches it to each new RecyclerView.
     */
    private DoNotDisturbScheduleAdapter mAdapter;
    /**
     * Exactly one holder is cached per row type and returned by onCreateViewHolder, since every
     * row appears once. onBindViewHolder binds these fields, not the holder argument, so each must
     * be set before its row is bound.
     */
    private HeaderViewHolder mHeaderTimeViewHolder;
    private TitleTextViewHolder mFromViewHolder;
    private TitleTextViewHolder mToViewHolder;
    private HeaderViewHolder mHeaderDaysViewHolder;
    private TitleSwitchViewHolder mSundayViewHolder;
    private TitleSwitchViewHolder mMondayViewHolder;
    private TitleSwitchViewHolder mTuesdayViewHolder;
    private TitleSwitchViewHolder mWednesdayViewHolder;
    private TitleSwitchViewHolder mThursdayViewHolder;
    private TitleSwitchViewHolder mFridayViewHolder;
    private TitleSwitchViewHolder mSaturdayViewHolder;
    private HeaderViewHolder mHeaderButtonsViewHolder;
    private ButtonViewHolder mDeleteButtonViewHolder;
    private ButtonViewHolder mSaveButtonViewHolder;
    private FooterViewHolder mFooterViewHolder;
    /**
     * Menu passed to onCreateMenu; updateOptionsMenu does nothing until it is set.
     */
    private Menu mOptionsMenu;


    /**
     * The index is only read in onCreate, where an out-of-range value falls back to a new schedule
     * rather than failing.
     */
    public static DoNotDisturbScheduleFragment newInstance(int scheduleIndex) {

        Bundle args = new Bundle();
        args.putInt(ARGUMENT_DND_SCHEDULE_INDEX, scheduleIndex);

        DoNotDisturbScheduleFragment fragment = new DoNotDisturbScheduleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Becomes true only when the argument names a valid stored schedule; it chooses a Delete
        // row over a Save row below.
        boolean custom = false;

        // Defaults for a new schedule, in minutes since midnight as the time picker writes them:
        // 1320 is 22 * 60, so 22:00, and 300 is 5:00. Days 1 to 5 are Monday to Friday under the
        // mapping in TitleSwitchViewHolder, where Sunday is 0.
        mCustomScheduleSelectedIndex = -1;
        mSchedule = new DoNotDisturbSchedule();
        mSchedule.setStartTime(1320);
        mSchedule.setEndTime(300);
        mSchedule.setDays(Arrays.asList(1, 2, 3, 4, 5));

        Bundle args = getArguments();
        if (args != null) {

            if (args.containsKey(ARGUMENT_DND_SCHEDULE_INDEX)) {

                int index = args.getInt(ARGUMENT_DND_SCHEDULE_INDEX);
                // With three stored schedules, index 2 edits the last one and shows Delete, while
                // index 3 or -1 keeps the defaults above and shows Save.
                if (index >= 0 && index < DoNotDisturb.get().getCustomSchedules().size()) {

                    mCustomScheduleSelectedIndex = index;
                    // The stored entry is handed to the DoNotDisturbSchedule constructor and the
                    // result becomes mSchedule; saveSchedule later writes mSchedule back into the
                    // same slot.
                    mSchedule = new DoNotDisturbSchedule(DoNotDisturb.get().getCustomSchedules().get(mCustomScheduleSelectedIndex));

                    custom = true;
                }
            }
        }

        // Build list of items that display.
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_HEADER_TIME);
        mListItems.add(LIST_ITEM_FROM);
        mListItems.add(LIST_ITEM_TO);
        mListItems.add(LIST_ITEM_HEADER_DAYS);
        mListItems.add(LIST_ITEM_SUNDAY);
        mListItems.add(LIST_ITEM_MONDAY);
        mListItems.add(LIST_ITEM_TUESDAY);
        mListItems.add(LIST_ITEM_WEDNESDAY);
        mListItems.add(LIST_ITEM_THURSDAY);
        mListItems.add(LIST_ITEM_FRIDAY);
        mListItems.add(LIST_ITEM_SATURDAY);
        mListItems.add(LIST_ITEM_HEADER_BUTTONS);

        // An existing schedule gets a Delete button and a new one a Save button; in both cases the
        // menu item is the way to save edits.
        if (custom)
            mListItems.add(LIST_ITEM_DELETE);
        else
            mListItems.add(LIST_ITEM_SAVE);

        mListItems.add(LIST_ITEM_FOOTER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses a shared list layout that also has pull-to-refresh, an empty message and a
        // progress bar; this screen's rows are built locally, so those three are turned off below.
        View v = layoutInflater.inflate(R.layout.recycler_view, container, false);
        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no animator, the full rebind from notifyDataSetChanged in updateAdapter redraws
        // rows without change animations.
        mRecyclerView.setItemAnimator(null);

        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        // Nothing here can be reloaded, so the pull-to-refresh gesture is disabled.
        swipeRefreshLayout.setEnabled(false);

        TextView emptyTextView = v.findViewById(R.id.empty_text_view);
        emptyTextView.setText("");
        emptyTextView.setVisibility(View.INVISIBLE);

        ProgressBar progressBar = v.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        // Tied to the view lifecycle at CREATED, so the provider is removed when the view is
        // destroyed and a recreated view registers a fresh one.
        requireActivity().addMenuProvider(

            new MenuProvider() {

                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

                    mOptionsMenu = menu;

                    // Inflates the save item into the menu just handed over; onResume calls the
                    // same method again.
                    updateOptionsMenu();
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {

                    // Compared by reference with the item found in updateOptionsMenu; any other
                    // item is left to other handlers by returning false.
                    if (menuItem == mSaveMenuItem) {

                        checkToSave();
                        return true;
                    }

                    return false;
                }

            }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }

    /**
     * Safe to call repeatedly, as onCreateMenu and onResume both do. The clear before inflating
     * keeps a second call from adding the save item twice.
     */
    private void updateOptionsMenu() {

        if (getActivity() == null || mOptionsMenu == null) {
            return;
        }

        mOptionsMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_save, mOptionsMenu);

        // The item is looked up by id after inflation; when it is absent mSaveMenuItem is null and
        // no selected item can match it.
        mSaveMenuItem = mOptionsMenu.findItem(R.id.menu_item_save_cancel);
        if (mSaveMenuItem != null) {
            mSaveMenuItem.setTitle(getString(R.string.done));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // Runs on every return to the screen, so the action bar, menu, title and rows are redone
        // each time, not just on first display.
        super.onResume();

        showActionBar();
        updateOptionsMenu();
        setTitle();
        updateUI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // Dropping the cached holders makes onCreateViewHolder inflate new ones for the next view
        // instead of handing back holders whose item views belong to the destroyed one.
        super.onDestroyView();

        mHeaderTimeViewHolder = null;
        mFromViewHolder = null;
        mToViewHolder = null;
        mHeaderDaysViewHolder = null;
        mSundayViewHolder = null;
        mMondayViewHolder = null;
        mTuesdayViewHolder = null;
        mWednesdayViewHolder = null;
        mThursdayViewHolder = null;
        mFridayViewHolder = null;
        mSaturdayViewHolder = null;
        mHeaderButtonsViewHolder = null;
        mDeleteButtonViewHolder = null;
        mSaveButtonViewHolder = null;
        mFooterViewHolder = null;
    }

    /**
     * Shared by the menu item and the Save button. A schedule with no days selected is not saved;
     * the user gets an alert and stays on the screen.
     */
    private void checkToSave() {

        if (mSchedule.getDays().isEmpty()) {

            String title = getString(R.string.dnd_missing_days_title);
            String message = getString(R.string.dnd_missing_days_message);
            showOKAlert(title, message);
        }
        else {

            saveSchedule();
        }
    }

    /**
     * Puts mSchedule into the shared list, persists the whole list, then reports an error or
     * closes the screen. A detached fragment returns before touching the list.
     */
    private void saveSchedule() {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A valid index replaces the schedule in place. Otherwise mSchedule is appended, unless
        // the list already contains an equal schedule by equals, in which case only the existing
        // list is saved again.
        if (mCustomScheduleSelectedIndex >= 0 && mCustomScheduleSelectedIndex < DoNotDisturb.get().getCustomSchedules().size()) {

            DoNotDisturb.get().getCustomSchedules().set(mCustomScheduleSelectedIndex, mSchedule);
        }
        else if (!DoNotDisturb.get().getCustomSchedules().contains(mSchedule)) {

            DoNotDisturb.get().getCustomSchedules().add(mSchedule);
        }

        // The callback is given an exception on failure and null on success.
        DoNotDisturb.get().saveDoNotDisturb(activity, new DoNotDisturb.VerifiedTripsDoNotDisturbCallbackInterface() {
            @Override
            public void done(@Nullable Exception e) {

                // The callback can arrive after the fragment has detached; with no activity there
                // is neither UI to update nor a thread to post to.
                if (getActivity() == null)
                    return;

                // UI work runs on the main thread because the callback may come from elsewhere.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (e != null) {

                            // The message depends on whether the save replaced a stored schedule
                            // or added a new one, as decided by the same index check used before
                            // saving.
                            if (mCustomScheduleSelectedIndex >= 0 && mCustomScheduleSelectedIndex < DoNotDisturb.get().getCustomSchedules().size())
                                showOKAlert(getString(R.string.error_alert_header), getString(R.string.dnd_list_edit_error_message));
                            else
                                showOKAlert(getString(R.string.error_alert_header), getString(R.string.dnd_list_error_message));
                        }
                        else {

                            dismissFragment();
                        }
                    }
                });
            }
        });
    }

    /**
     * Removes the edited schedule from the shared list and persists the list; it acts only while
     * mCustomScheduleSelectedIndex names a valid slot, and otherwise does nothing and shows
     * nothing.
     */
    private void deleteSchedule() {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (mCustomScheduleSelectedIndex >= 0 && mCustomScheduleSelectedIndex < DoNotDisturb.get().getCustomSchedules().size()) {

            DoNotDisturb.get().getCustomSchedules().remove(mCustomScheduleSelectedIndex);
            // After the removal the old index may point at a different schedule or past the end;
            // resetting it means a later saveSchedule appends instead of overwriting whatever now
            // sits in that slot.
            mCustomScheduleSelectedIndex = -1;

            DoNotDisturb.get().saveDoNotDisturb(activity, new DoNotDisturb.VerifiedTripsDoNotDisturbCallbackInterface() {
                @Override
                public void done(@Nullable Exception e) {

                    if (getActivity() == null)
                        return;

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // On failure the removal from the in-memory list has already happened;
                            // only an alert is shown and the screen stays open.
                            if (e != null)
                                showOKAlert(getString(R.string.error_alert_header), getString(R.string.dnd_list_delete_error_message));
                            else
                                dismissFragment();
                        }
                    });
                }
            });
        }
    }

    /**
     * Skipped while the fragment has no activity.
     */
    private void setTitle() {

        if (getActivity() != null)
            getActivity().setTitle(getString(R.string.dnd_edit_title));
    }

    private void updateUI() {

        updateAdapter();
    }

    /**
     * Does nothing until the fragment is added and the row list exists. It creates the adapter
     * once, reattaches it to a recreated RecyclerView, and otherwise rebinds every row.
     */
    private void updateAdapter() {

        if (!isAdded())
            return;

        if (mListItems == null || mListItems.isEmpty())
            return;

        // First display: the adapter is created around mListItems and attached.
        if (mAdapter == null) {

            mAdapter = new DoNotDisturbScheduleAdapter(mListItems);
            mRecyclerView.setAdapter(mAdapter);
        }
        else {

            // A new view from onCreateView starts with no adapter, so the kept adapter is attached
            // again.
            if (mRecyclerView.getAdapter() == null) {

                // Reattach the existing adapter to the recycler view.
                mAdapter.setListItems(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            }
            else {

                // Same view and adapter: the list is set again and all rows are rebound, which
                // calls bind on each cached holder.
                mAdapter.setListItems(mListItems);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Name this fragment reports to the base class.
     */
    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Container type the base class uses for this fragment.
     */
    @Override
    public int getFragmentContainerType() {
        return DoNotDisturbScheduleFragment.FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * Base for all row holders: inflates the given layout resource and registers itself as the
     * click listener of the whole row.
     */
    private abstract static class DoNotDisturbScheduleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private DoNotDisturbScheduleViewHolder(LayoutInflater inflater, ViewGroup container, int id) {

            super(inflater.inflate(id, container, false));

            // Registering a click listener makes the row clickable; each subclass calls
            // setClickable(false) after this constructor to undo that.
            itemView.setOnClickListener(this);
        }

        /**
         * Stores the row id in the item view's tag; the subclasses' bind methods only forward
         * here.
         */
        private void bind(int item) {

            itemView.setTag(item);
        }

        /**
         * Does nothing by default; subclasses may override to handle clicks.
         */
        @Override
        public void onClick(View v) {}
    }

    /**
     * Serves the fixed rows from mListItems. View creation returns the fragment's cached holders,
     * and binding is looked up by row id, not by the holder argument.
     */
    private class DoNotDisturbScheduleAdapter extends RecyclerView.Adapter<DoNotDisturbScheduleViewHolder> {

        List<Integer> mListItems;

        private DoNotDisturbScheduleAdapter(List<Integer> listItems) {

            mListItems = listItems;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DoNotDisturbScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflates with the fragment's activity context so the row views follow its theme.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // Each case inflates its holder on first use and returns the same instance on later
            // calls, which is only sound because every view type appears once in the list.
            switch (viewType) {

                case RECYCLER_VIEW_TYPE_HEADER_TIME: {

                    if (mHeaderTimeViewHolder == null)
                        mHeaderTimeViewHolder = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_TIME);

                    return mHeaderTimeViewHolder;
                }

                case RECYCLER_VIEW_TYPE_FROM: {

                    if (mFromViewHolder == null)
                        mFromViewHolder = new TitleTextViewHolder(layoutInflater, parent, LIST_ITEM_FROM);

                    return mFromViewHolder;
                }

                case RECYCLER_VIEW_TYPE_TO: {

                    if (mToViewHolder == null)
                        mToViewHolder = new TitleTextViewHolder(layoutInflater, parent, LIST_ITEM_TO);

                    return mToViewHolder;
                }

                case RECYCLER_VIEW_TYPE_HEADER_DAYS: {

                    if (mHeaderDaysViewHolder == null)
                        mHeaderDaysViewHolder = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_DAYS);

                    return mHeaderDaysViewHolder;
                }

                case RECYCLER_VIEW_TYPE_SUNDAY: {

                    if (mSundayViewHolder == null)
                        mSundayViewHolder = new TitleSwitchViewHolder(layoutInflater, parent, LIST_ITEM_SUNDAY);

                    return mSundayViewHolder;
                }

                case RECYCLER_VIEW_TYPE_MONDAY: {

                    if (mMondayViewHolder == null)
                        mMondayViewHolder = new TitleSwitchViewHolder(layoutInflater, parent, LIST_ITEM_MONDAY);

                    return mMondayViewHolder;
                }

                case RECYCLER_VIEW_TYPE_TUESDAY: {

                    if (mTuesdayViewHolder == null)
                        mTuesdayViewHolder = new TitleSwitchViewHolder(layoutInflater, parent, LIST_ITEM_TUESDAY);

                    return mTuesdayViewHolder;
                }

                case RECYCLER_VIEW_TYPE_WEDNESDAY: {

                    if (mWednesdayViewHolder == null)
                        mWednesdayViewHolder = new TitleSwitchViewHolder(layoutInflater, parent, LIST_ITEM_WEDNESDAY);

                    return mWednesdayViewHolder;
                }

                case RECYCLER_VIEW_TYPE_THURSDAY: {

                    if (mThursdayViewHolder == null)
                        mThursdayViewHolder = new TitleSwitchViewHolder(layoutInflater, parent, LIST_ITEM_THURSDAY);

                    return mThursdayViewHolder;
                }

                case RECYCLER_VIEW_TYPE_FRIDAY: {

                    if (mFridayViewHolder == null)
                        mFridayViewHolder = new TitleSwitchViewHolder(layoutInflater, parent, LIST_ITEM_FRIDAY);

                    return mFridayViewHolder;
                }

                case RECYCLER_VIEW_TYPE_SATURDAY: {

                    if (mSaturdayViewHolder == null)
                        mSaturdayViewHolder = new TitleSwitchViewHolder(layoutInflater, parent, LIST_ITEM_SATURDAY);

                    return mSaturdayViewHolder;
                }

                case RECYCLER_VIEW_TYPE_HEADER_BUTTONS: {

                    if (mHeaderButtonsViewHolder == null)
                        mHeaderButtonsViewHolder = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_BUTTONS);

                    return mHeaderButtonsViewHolder;
                }

                case RECYCLER_VIEW_TYPE_DELETE: {

                    if (mDeleteButtonViewHolder == null)
                        mDeleteButtonViewHolder = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_DELETE);

                    return mDeleteButtonViewHolder;
                }

                case RECYCLER_VIEW_TYPE_SAVE: {

                    if (mSaveButtonViewHolder == null)
                        mSaveButtonViewHolder = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_SAVE);

                    return mSaveButtonViewHolder;
                }

                // Covers RECYCLER_VIEW_TYPE_FOOTER and any unknown type, matching
                // getItemViewType's default.
                default: {

                    if (mFooterViewHolder == null)
                        mFooterViewHolder = new FooterViewHolder(layoutInflater, parent);

                    return mFooterViewHolder;
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onBindViewHolder(DoNotDisturbScheduleViewHolder holder, int position) {

            // Out-of-range positions bind nothing. Otherwise the row id chooses which cached
            // holder to bind; the holder passed in is the same object, since onCreateViewHolder
            // returned it for this row's view type.
            if (position < 0 || position >= mListItems.size())
                return;

            int item = mListItems.get(position);

            // Every case relies on its cached holder having been created by onCreateViewHolder for
            // this row's view type.
            switch (item) {

                case LIST_ITEM_HEADER_TIME: {
                    mHeaderTimeViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_FROM: {
                    mFromViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_TO: {
                    mToViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_HEADER_DAYS: {
                    mHeaderDaysViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_SUNDAY: {
                    mSundayViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_MONDAY: {
                    mMondayViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_TUESDAY: {
                    mTuesdayViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_WEDNESDAY: {
                    mWednesdayViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_THURSDAY: {
                    mThursdayViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_FRIDAY: {
                    mFridayViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_SATURDAY: {
                    mSaturdayViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_FOOTER: {
                    mFooterViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_HEADER_BUTTONS: {
                    mHeaderButtonsViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_DELETE: {
                    mDeleteButtonViewHolder.bind(item);
                    break;
                }

                case LIST_ITEM_SAVE: {
                    mSaveButtonViewHolder.bind(item);
                    break;
                }

                default: {
                    break;
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getItemCount() {
            // Fifteen rows: thirteen fixed ones, plus either Delete or Save, plus the footer.
            return mListItems.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getItemViewType(int position) {

            // Positions outside the list, and unknown ids in the default case below, are shown as
            // the footer.
            if (position < 0 || position >= mListItems.size())
                return RECYCLER_VIEW_TYPE_FOOTER;

            int item = mListItems.get(position);

            switch (item) {

                case LIST_ITEM_HEADER_TIME: {
                    return RECYCLER_VIEW_TYPE_HEADER_TIME;
                }

                case LIST_ITEM_FROM: {
                    return RECYCLER_VIEW_TYPE_FROM;
                }

                case LIST_ITEM_TO: {
                    return RECYCLER_VIEW_TYPE_TO;
                }

                case LIST_ITEM_HEADER_DAYS: {
                    return RECYCLER_VIEW_TYPE_HEADER_DAYS;
                }

                case LIST_ITEM_SUNDAY: {
                    return RECYCLER_VIEW_TYPE_SUNDAY;
                }

                case LIST_ITEM_MONDAY: {
                    return RECYCLER_VIEW_TYPE_MONDAY;
                }

                case LIST_ITEM_TUESDAY: {
                    return RECYCLER_VIEW_TYPE_TUESDAY;
                }

                case LIST_ITEM_WEDNESDAY: {
                    return RECYCLER_VIEW_TYPE_WEDNESDAY;
                }

                case LIST_ITEM_THURSDAY: {
                    return RECYCLER_VIEW_TYPE_THURSDAY;
                }

                case LIST_ITEM_FRIDAY: {
                    return RECYCLER_VIEW_TYPE_FRIDAY;
                }

                case LIST_ITEM_SATURDAY: {
                    return RECYCLER_VIEW_TYPE_SATURDAY;
                }

                case LIST_ITEM_HEADER_BUTTONS: {
                    return RECYCLER_VIEW_TYPE_HEADER_BUTTONS;
                }

                case LIST_ITEM_DELETE: {
                    return RECYCLER_VIEW_TYPE_DELETE;
                }

                case LIST_ITEM_SAVE: {
                    return RECYCLER_VIEW_TYPE_SAVE;
                }

                default: {
                    return RECYCLER_VIEW_TYPE_FOOTER;
                }
            }
        }

        /**
         * Replaces the row list without notifying; updateAdapter notifies or reattaches right
         * after calling it.
         */
        public void setListItems(List<Integer> items) {
            mListItems = items;
        }
    }

    /**
     * List item view holder for header section of list.
     */
    private class HeaderViewHolder extends DoNotDisturbScheduleViewHolder {

        /**
         * Every header uses the same layout resource. The layout argument is a LIST_ITEM_* id that
         * only picks the text, and the Buttons header gets blank text so it acts as a spacer above
         * the button.
         */
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup container, int layout) {

            super(inflater, container, R.layout.header_item_text);

            TextView headerTextView = itemView.findViewById(R.id.header_text_view);

            // Headers react to no touches; this undoes the clickable state set by the base
            // constructor's click listener.
            itemView.setClickable(false);
            headerTextView.setClickable(false);

            switch (layout) {

                case LIST_ITEM_HEADER_TIME: {

                    headerTextView.setText(getString(R.string.dnd_schedule_time_header));
                    break;
                }

                case LIST_ITEM_HEADER_DAYS: {

                    headerTextView.setText(getString(R.string.dnd_schedule_days_header));
                    break;
                }

                case LIST_ITEM_HEADER_BUTTONS: {

                    headerTextView.setText("");
                    break;
                }

                default: {

                    break;
                }
            }
        }

        private void bind(int item) {

            super.bind(item);
        }
    }

    /**
     * List item view holder for list item which displays a title and a selectable time.
     */
    private class TitleTextViewHolder extends DoNotDisturbScheduleViewHolder {

        /**
         * Used only to convert stored minutes to the hour and minute that seed the time picker;
         * the date fields it carries do not affect the stored value.
         */
        private final Calendar mCalendar;
        private final TextView mTimeTextView;
        /**
         * Created on first tap and reused afterwards; since each holder serves one row, one dialog
         * edits either the start or the end time.
         */
        private TimePickerDialog mTimePickerDialog;

        private TitleTextViewHolder(LayoutInflater inflater, ViewGroup container, int layout) {

            super(inflater, container, R.layout.title_item_text);

            mCalendar = Calendar.getInstance();
            TextView titleTextView = itemView.findViewById(R.id.name_text_view);
            mTimeTextView = itemView.findViewById(R.id.text_view);
            // The time is end-aligned and drawn in the hyperlink colour to mark it as tappable;
            // the colour is set only while an activity is present.
            mTimeTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

            if (getActivity() != null) {
                mTimeTextView.setTextColor(getActivity().getColor(R.color.color_hyperlink));
            }

            // Only the time text responds to taps, not the whole row.
            itemView.setClickable(false);

            switch (layout) {

                case LIST_ITEM_FROM: {

                    titleTextView.setText(getString(R.string.dnd_schedule_from_title));
                    mTimeTextView.setText(Format.get().timeFromMinutes(mSchedule.getStartTime()));
                    mTimeTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The picker is seeded from the schedule on every tap, so it shows the
                            // current stored value, not the last value picked.
                            mCalendar.setTime(Format.get().dateFromMinutes(mSchedule.getStartTime()));

                            // The first tap builds a 12-hour picker with the current time; later
                            // taps only move the existing dialog to the current value.
                            if (mTimePickerDialog == null) {

                                mTimePickerDialog = new TimePickerDialog(getActivity(), R.style.AppTheme_TimePicker, (view, hour, minute) -> {

                                    // Keeps the calendar in step with the choice; the stored value
                                    // comes only from the next line.
                                    mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), hour, minute, mCalendar.get(Calendar.SECOND));
                                    // Stored as minutes since midnight: picking 6:30 stores 6 * 60
                                    // + 30 = 390.
                                    mSchedule.setStartTime((hour * 60) + minute);
                                    mTimeTextView.setText(Format.get().timeFromMinutes(mSchedule.getStartTime()));
                                }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), false);
                            }
                            else {

                                // A dialog created earlier would otherwise reopen at the time it
                                // was built with.
                                mTimePickerDialog.updateTime(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
                            }

                            mTimePickerDialog.show();
                        }
                    });
                    break;
                }

                case LIST_ITEM_TO: {

                    titleTextView.setText(getString(R.string.dnd_schedule_to_title));
                    mTimeTextView.setText(Format.get().timeFromMinutes(mSchedule.getEndTime()));
                    mTimeTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Same flow as the From row, applied to the end time.
                            mCalendar.setTime(Format.get().dateFromMinutes(mSchedule.getEndTime()));

                            if (mTimePickerDialog == null) {

                                mTimePickerDialog = new TimePickerDialog(getActivity(), R.style.AppTheme_TimePicker, (view, hour, minute) -> {

                                    mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), hour, minute, mCalendar.get(Calendar.SECOND));
                                    // Picking 23:15 stores 23 * 60 + 15 = 1395 as the end time.
                                    mSchedule.setEndTime((hour * 60) + minute);
                                    mTimeTextView.setText(Format.get().timeFromMinutes(mSchedule.getEndTime()));
                                }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), false);
                            }
                            else {

                                mTimePickerDialog.updateTime(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
                            }

                            mTimePickerDialog.show();
                        }
                    });
                    break;
                }

                default: {

                    break;
                }
            }
        }

        private void bind(int position) {

            super.bind(position);
        }
    }

    /**
     * List item view holder for list item which displays a title and switch.
     */
    private class TitleSwitchViewHolder extends DoNotDisturbScheduleViewHolder {

        /**
         * Day value kept in mSchedule's day list: 0 for Sunday through 6 for Saturday, or -1 for
         * an unknown row id. It is an Integer, so the list calls in the switch listener use it as
         * a value, not a position.
         */
        private Integer mDayOfWeek;

        private TitleSwitchViewHolder(LayoutInflater inflater, ViewGroup container, int layout) {

            super(inflater, container, R.layout.title_switch_item);

            itemView.setClickable(false);

            TextView titleTextView = itemView.findViewById(R.id.title_text_view);
            SwitchCompat contentSwitch = itemView.findViewById(R.id.switch_view);

            // Only the switch toggles; the row itself is not clickable.
            itemView.setClickable(false);
            contentSwitch.setClickable(true);

            // The label index shifts Sunday to the end: Sunday 0 gives (0 + 6) % 7 = 6, and Monday
            // 1 gives 0.
            mDayOfWeek = -1;
            switch (layout) {

                case LIST_ITEM_SUNDAY: {
                    mDayOfWeek = 0;
                    break;
                }

                case LIST_ITEM_MONDAY: {
                    mDayOfWeek = 1;
                    break;
                }

                case LIST_ITEM_TUESDAY: {
                    mDayOfWeek = 2;
                    break;
                }

                case LIST_ITEM_WEDNESDAY: {
                    mDayOfWeek = 3;
                    break;
                }

                case LIST_ITEM_THURSDAY: {
                    mDayOfWeek = 4;
                    break;
                }

                case LIST_ITEM_FRIDAY: {
                    mDayOfWeek = 5;
                    break;
                }

                case LIST_ITEM_SATURDAY: {
                    mDayOfWeek = 6;
                    break;
                }

                default: {
                    break;
                }
            }

            // dayOfWeek counts from Monday
            titleTextView.setText(com.peldaria.qummute.model.Calendar.get().dayOfWeek((mDayOfWeek + 6) % 7));

            // A row with no known day keeps the switch with no initial state and no listener.
            if (mDayOfWeek != -1) {

                boolean value = mSchedule.getDays().contains(mDayOfWeek);
                contentSwitch.setChecked(value);
                contentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // A new list is built and passed to setDays, so the list read from
                        // mSchedule is not changed in place.
                        List<Integer> days = new ArrayList<>(mSchedule.getDays());
                        // Adding only when absent and removing only when present keeps each day at
                        // most once; turning Wednesday off in [1, 2, 3, 4, 5] gives [1, 2, 4, 5],
                        // because remove(Integer) drops the value 3 and not the element at
                        // position 3.
                        if (days.contains(mDayOfWeek)) {
                            if (!isChecked)
                                days.remove(mDayOfWeek);
                        }
                        else {
                            if (isChecked)
                                days.add(mDayOfWeek);
                        }
                        // Only mSchedule changes here; nothing is persisted until saveSchedule
                        // runs.
                        mSchedule.setDays(days);
                    }
                });
            }
        }

        private void bind(int position) {

            super.bind(position);
        }
    }

    /**
     * List item view holder for list item which displays a button.
     */
    private class ButtonViewHolder extends DoNotDisturbScheduleViewHolder {

        /**
         * The layout argument is a LIST_ITEM_* id that chooses Delete or Save; both buttons share
         * one layout resource.
         */
        private ButtonViewHolder(LayoutInflater inflater, ViewGroup container, int layout) {

            super(inflater, container, R.layout.button_item_text);

            Button button = itemView.findViewById(R.id.button_item_text_button);

            // Only the button reacts; the row's clickable state from the base constructor is
            // turned off.
            itemView.setClickable(false);
            button.setClickable(true);

            switch (layout) {

                case LIST_ITEM_DELETE: {

                    button.setText(getString(R.string.delete_playlist));
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.buttonBackground));
                        button.setTextColor(getActivity().getColor(R.color.destructiveText));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Deletes immediately, with no confirmation step.
                            deleteSchedule();
                        }
                    });
                    break;
                }

                case LIST_ITEM_SAVE: {

                    button.setText(getString(R.string.done));
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.actionButtonBackground));
                        button.setTextColor(getActivity().getColor(R.color.buttonBackground));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Same validation and save path as the menu item.
                            checkToSave();
                        }
                    });
                    break;
                }

                default: {

                    break;
                }
            }
        }

        private void bind(int position) {

            super.bind(position);
        }
    }

    /**
     * List item view holder for footer section of list.
     */
    private class FooterViewHolder extends DoNotDisturbScheduleViewHolder {

        /**
         * An empty trailing row with no click handling.
         */
        private FooterViewHolder(LayoutInflater inflater, ViewGroup container) {

            super(inflater, container, R.layout.footer_item);

            itemView.setClickable(false);
        }

        /**
         * Only stores the row id in the tag, through the base class.
         */
        private void bind(int item) {

            super.bind(item);
        }
    }
}
