/*
 * Shows the do-not-disturb settings as a RecyclerView of typed rows built from the shared state
 * returned by DoNotDisturb.get(). updateSectionsAndAnimate turns that state into a list of
 * LIST_ITEM_* codes. Basic mode gets weekends and nights rows; custom mode gets a schedule header,
 * one row per custom schedule and an add row. It then either notifies the adapter position by
 * position or resets it through updateUI and updateAdapter. Row holders write user changes into
 * the shared state and call saveDoNotDisturb, whose callback rebuilds the rows on the UI thread.
 * Adapter resets are held back while the fragment's transition animation runs and are replayed
 * when it ends.
 */
package com.peldaria.qummute.controller;

import android.app.TimePickerDialog;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.DoNotDisturb;
import com.peldaria.qummute.model.DoNotDisturbSchedule;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DoNotDisturbFragment extends BaseFragment {
    private final static String TAG = "QM_DnDFragment";

    // ======================
    // Section for constants
    // ======================
    private static final int RECYCLER_VIEW_TYPE_HEADER = 11;
    /**
     * Each row has two codes. The LIST_ITEM_* value is stored in mListItems, and the
     * RECYCLER_VIEW_TYPE_* value is what the adapter reports as its view type. getItemViewType
     * translates one into the other, and onCreateViewHolder and onBindViewHolder must pick the
     * same holder class for a matching pair.
     */
    private static final int LIST_ITEM_HEADER = 1;

    private static final int RECYCLER_VIEW_TYPE_SETTINGS = 12;
    private static final int LIST_ITEM_SETTINGS = 2;

    private static final int RECYCLER_VIEW_TYPE_WEEKENDS = 13;
    private static final int LIST_ITEM_WEEKENDS = 3;

    private static final int RECYCLER_VIEW_TYPE_NIGHTS = 14;
    private static final int LIST_ITEM_NIGHTS = 4;

    private static final int RECYCLER_VIEW_TYPE_HEADER_SCHEDULE = 15;
    private static final int LIST_ITEM_HEADER_SCHEDULE = 5;

    private static final int RECYCLER_VIEW_TYPE_SCHEDULE = 16;
    private static final int LIST_ITEM_SCHEDULE = 6;

    private static final int RECYCLER_VIEW_TYPE_ADD_SCHEDULE = 17;
    private static final int LIST_ITEM_ADD_SCHEDULE = 7;

    private static final int RECYCLER_VIEW_TYPE_FOOTER = 18;
    private static final int LIST_ITEM_FOOTER = 8;


    //------------------
    // Section for views
    //------------------
    private RecyclerView mRecyclerView;

    //---------------------------------
    // Members used by view controllers
    //---------------------------------

    private Menu mOptionsMenu;
    /**
     * The current row codes, one per adapter position. The adapter is given this same list
     * instance in updateAdapter and setListItems, so rebuilds refill it with clear and addAll
     * rather than assigning a new list, and the adapter sees the change at once.
     */
    private List<Integer> mListItems;
    /**
     * Set when updateAdapter was asked to run during the transition animation; onAnimationEnd
     * checks it and runs updateAdapter then.
     */
    private boolean mRefreshAdapter;
    /**
     * True between the start and end of an animation loaded in onCreateAnimation; updateAdapter
     * defers its work while it is set.
     */
    private boolean mFragmentAnimating;
    /**
     * Adapter position of the first schedule row, used to turn a position into a schedule index.
     * In the custom layout it is always 3, after the header, settings and schedule header rows. It
     * is assigned only when the custom layout is built.
     */
    private int mCustomSchedulesStartingIndex;


    // ===============================
    // Factory constructor for fragment
    // ===============================

    public static DoNotDisturbFragment newInstance()
    {

        // No arguments are attached; every row reads its data from DoNotDisturb.get() when it is
        // created or bound.
        DoNotDisturbFragment fragment = new DoNotDisturbFragment();

        return fragment;
    }

    //===================================
    // Fragment lifecycle related methods
    //===================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance rather than per view, so the adapter kept in mAdapter
        // keeps pointing at a live list across view recreation.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_do_not_disturb, container, false);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.do_not_disturb_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));


        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        // The shared layout's pull-to-refresh, empty message and progress bar are switched off,
        // since the rows are built directly from in-memory state with no loading step here.
        swipeRefreshLayout.setEnabled(false);


        TextView empty_trips_text_view = (TextView)view.findViewById(R.id.empty_trips_message);
        empty_trips_text_view.setVisibility(View.GONE);
        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        // Drag is disabled (no drag flags) and only left swipes are accepted. Every callback below
        // acts only on TitleSubtitleViewHolder, so only custom schedule rows are drawn moving and
        // deleted. The default UI helper is given the holder's foreground view rather than the
        // item view, so only that inner layer slides.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // Returning false rejects every move, so rows cannot be reordered.
                        return false;
                    }

                    @Override
                    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                        if(viewHolder instanceof TitleSubtitleViewHolder) {
                            TitleSubtitleViewHolder holder = (TitleSubtitleViewHolder)viewHolder;
                            getDefaultUIUtil().onSelected(holder.getForegroundView());
                        }
                    }

                    @Override
                    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        if(viewHolder instanceof TitleSubtitleViewHolder) {
                            TitleSubtitleViewHolder holder = (TitleSubtitleViewHolder)viewHolder;
                            getDefaultUIUtil().onDrawOver(c, recyclerView, holder.getForegroundView(), dX, dY, actionState, isCurrentlyActive);
                        }
                    }

                    @Override
                    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        if(viewHolder instanceof TitleSubtitleViewHolder) {
                            TitleSubtitleViewHolder holder = (TitleSubtitleViewHolder)viewHolder;
                            getDefaultUIUtil().clearView(holder.getForegroundView());
                        }
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        if(viewHolder instanceof TitleSubtitleViewHolder) {
                            TitleSubtitleViewHolder holder = (TitleSubtitleViewHolder)viewHolder;
                            getDefaultUIUtil().onDraw(c, recyclerView, holder.getForegroundView(), dX, dY, actionState, isCurrentlyActive);
                        }
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        if(viewHolder instanceof TitleSubtitleViewHolder) {
                            TitleSubtitleViewHolder holder = (TitleSubtitleViewHolder)viewHolder;
                            // Only the schedule is removed from the model here; the adapter learns
                            // of it when the save callback rebuilds the rows. With two schedules,
                            // [1,2,5,6,6,7,8] becomes [1,2,5,6,7,8]. Positions 3, 4 and 5 are
                            // notified as changed and position 6 as removed, so the remaining
                            // schedule rows rebind to their new indexes.
                            holder.delete();
                        }
                    }

                    @Override
                    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                        return super.convertToAbsoluteDirection(flags, layoutDirection);
                    }
                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);



        // The provider is tied to the view lifecycle, so it is removed when the view is destroyed.
        // onCreateMenu keeps the menu so updateOptionsMenu can clear it later, and returning false
        // leaves every item selection unhandled here.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    private void updateOptionsMenu()
    {
        // onResume may call this before any menu has been created; onCreateMenu calls it again
        // once the menu exists.
        if((getActivity() == null) || (mOptionsMenu == null)) {
            return;
        }

        // Removes every item present in the menu at this point, so this screen adds no option
        // items of its own.
        mOptionsMenu.clear();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only a real animation resource is wrapped with the listener. For 0 the superclass result
        // is returned and mFragmentAnimating is left unchanged, so adapter updates are not
        // deferred.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mFragmentAnimating = false;
                    // Runs the adapter reset that updateAdapter skipped while the animation was
                    // playing; without it, rows requested mid-animation would never be attached.
                    if(mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On every resume where updateTripsFragment() returns true, the title, menu and rows are
        // refreshed, and the rows are rebuilt from the current DoNotDisturb.get() state without
        // animation.
        if(updateTripsFragment()) {
            showActionBar();
            updateOptionsMenu();
            setTitle();
            updateSectionsAndAnimate(false);

        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Builds the new list of row codes and applies it. Basic mode gives [1,2,3,4,8]; custom mode
     * with n schedules gives [1,2,5], then n sixes, then [7,8]. With animate true and an adapter
     * already attached, it compares old and new lists position by position and sends fine-grained
     * notifications. Otherwise it refills mListItems and resets the adapter.
     */
    private void updateSectionsAndAnimate(boolean animate)
    {

        List<Integer> listItems = new ArrayList<>();

        listItems.add(LIST_ITEM_HEADER);
        listItems.add(LIST_ITEM_SETTINGS);

        if(DoNotDisturb.get().isCustom()) {

            listItems.add(LIST_ITEM_HEADER_SCHEDULE);

            // Three rows precede the schedules here, so this is 3.
            mCustomSchedulesStartingIndex = listItems.size();
            for (DoNotDisturbSchedule doNotDisturbSchedule : DoNotDisturb.get().getCustomSchedules()) {
                listItems.add(LIST_ITEM_SCHEDULE);
            }
            listItems.add(LIST_ITEM_ADD_SCHEDULE);

        } else {
            listItems.add(LIST_ITEM_WEEKENDS);
            listItems.add(LIST_ITEM_NIGHTS);
        }

        listItems.add(LIST_ITEM_FOOTER);

        // The incremental path needs an adapter that is both created and attached. Before the
        // first updateAdapter, even an animated request falls through to the full reset below.
        if ((mRecyclerView.getAdapter() != null) && (mAdapter != null)) {
            if(animate) {
                List<Integer> insertItemPositions = new ArrayList<>();
                List<Integer> changeItemPositions = new ArrayList<>();
                List<Integer> removeItemPositions = new ArrayList<>();

                int firstInsertedItemPos = -1;

                List<Integer> compareList;

                // Only the length of compareList is used, as the loop bound, so the loop visits
                // every position present in either list; its contents are never read.
                if(listItems.size() > mListItems.size()) {
                    compareList = new ArrayList<>(listItems);
                } else {
                    compareList = new ArrayList<>((mListItems));
                }

                // Rows are compared by position and type only, not aligned like a real diff.
                // Example: basic [1,2,3,4,8] to custom with one schedule [1,2,5,6,7,8] gives
                // changes at 2, 3 and 4 and an insert at 5. A row whose type is unchanged at its
                // position gets no notification and keeps its bound content, except schedule rows,
                // which are always rebound because the schedules behind them may have shifted.
                for(int i=0; i<compareList.size(); i++) {
                    int compareTypeOld = -1;
                    int compareTypeNew = -1;

                    if(i < mListItems.size()) {
                        compareTypeOld = mListItems.get(i);
                    }

                    if(i < listItems.size()) {
                        compareTypeNew = listItems.get(i);
                    }

                    // A position present in both lists becomes a change, one only in the new list
                    // becomes an insert, and one only in the old list becomes a remove. Because
                    // the lists differ only at their tail, a single call never yields both inserts
                    // and removes.
                    if (compareTypeNew > -1) {
                        if (compareTypeOld > -1) {
                            if ((compareTypeNew != compareTypeOld) || (compareTypeNew == LIST_ITEM_SCHEDULE)) {
                                changeItemPositions.add(i);
                            }
                        } else {
                            insertItemPositions.add(i);
                            if (firstInsertedItemPos == -1) {
                                // then this is our first inserted item
                                firstInsertedItemPos = i;
                            }
                        }
                    } else if (compareTypeOld > -1) {
                        removeItemPositions.add(i);
                    }
                }

                // The shared list must hold the new rows before any notification goes out, because
                // the adapter reads counts and types from it while handling notifyItem* calls.
                mListItems.clear();
                mListItems.addAll(listItems);

                mAdapter.setListItems(mListItems);

                // Change positions all lie below the shorter list's length, so notifying them
                // first is unaffected by the removals or insertions that follow at the tail.
                if(!changeItemPositions.isEmpty()) {
                    for (Integer pos : changeItemPositions) {
                        mAdapter.notifyItemChanged(pos);
                    }
                }

                if(!removeItemPositions.isEmpty()) {
                    // Removals are sent from the highest position down, so each notified position
                    // still refers to the same old row after earlier removals.
                    for (int j = removeItemPositions.size() - 1; j >= 0; j--)
                    {
                        mAdapter.notifyItemRemoved(removeItemPositions.get(j));
                    }
                }

                if(!insertItemPositions.isEmpty()) {
                    for (Integer pos : insertItemPositions)
                    {
                        mAdapter.notifyItemInserted(pos);
                    }
                    // Brings the first added row into view. For example, adding a third schedule
                    // inserts at position 8, the first position past the old list's end.
                    if(firstInsertedItemPos > 0) {
                        mRecyclerView.smoothScrollToPosition(firstInsertedItemPos);
                    }
                }


            } else {
                // Without animation the list is refilled and the adapter reattached, so every row
                // is bound again from the model.
                mListItems.clear();
                mListItems.addAll(listItems);
                updateUI();
            }
        } else {

            mListItems.clear();
            mListItems.addAll(listItems);
            updateUI();
        }
    }

    /**
     * Sends the current DoNotDisturb state to saveDoNotDisturb. The outcome is handled inside
     * runOnUiThread, so view updates happen on the main thread whatever thread done() runs on. The
     * whole call is skipped when the fragment has no activity.
     */
    private void saveDoNotDisturb()
    {
        if(getActivity() != null) {
            DoNotDisturb.get().saveDoNotDisturb(getActivity(), new DoNotDisturb.VerifiedTripsDoNotDisturbCallbackInterface() {
                @Override
                public void done(Exception e) {
                    // The fragment may have been detached while the save was in progress; then
                    // there is no activity to post to and the result is dropped.
                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (e != null) {
                                // After a failure the model supplies a code: 509 and 510 select
                                // their own message resources, and any other code gets the general
                                // error message.
                                int errorCode = DoNotDisturb.get().getSaveDoNotDisturbErrorCode();
                                String errorMsg;
                                switch (errorCode) {
                                    case 509:
                                        errorMsg = getString(R.string.do_not_disturb_custom_schedules_error_overlap);
                                        break;
                                    case 510:
                                        errorMsg = getString(R.string.do_not_disturb_custom_schedules_error_numerous);
                                        break;
                                    default:
                                        errorMsg = getString(R.string.do_not_disturb_error_gen);
                                        break;
                                }
                                // The rows are rebuilt without animation so they match the model
                                // as it stands after the failure, and then the alert is shown.
                                updateSectionsAndAnimate(false);
                                showOKAlert(getString(R.string.error), errorMsg);
                            } else {
                                // On success the rows are rebuilt with animation. For example, a
                                // schedule removed by swiping drops out of the list here.
                                updateSectionsAndAnimate(true);
                            }
                        }
                    });
                }
            });
        }
    }

    //--------------
    //
    // Set Views
    //
    //--------------

    private void setTitle()
    {
        // The title is set only when updateTripsFragment() returns true and an activity is
        // attached.
        if(updateTripsFragment() && (getActivity() != null)) {
            getActivity().setTitle(getString(R.string.title_do_not_disturb));
        }
    }

    //--------------
    //
    // Update UI and Adapter
    //
    //--------------

    private void updateUI()
    {
        // Reattaches the adapter so every row rebinds; updateAdapter may defer this until the
        // transition animation ends.
        updateAdapter();
    }

    //-----------------------
    //
    // RecyclerView.ViewHolder for items
    //
    //-----------------------


    private class DoNotDisturbAdapter extends RecyclerView.Adapter<DoNotDisturbHolder>
    {
        /**
         * The same instance as the fragment's mListItems, so position lookups always see the
         * latest rebuild.
         */
        List<Integer> mListItems;


        private DoNotDisturbAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public DoNotDisturbHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Any unrecognised view type gets a footer holder, matching getItemViewType, which
            // falls back to the footer type.
            switch(viewType)
            {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderTextViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_SETTINGS:
                    return new TitleSpinnerViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_WEEKENDS:
                    return new TitleSwitchViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_NIGHTS:
                    return new NightsViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_HEADER_SCHEDULE:
                    return new HeaderViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_SCHEDULE:
                    return new TitleSubtitleViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_ADD_SCHEDULE:
                    return new TitleViewHolder(inflater, parent);
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(DoNotDisturbHolder holder, int position) {
            // Positions outside the current list are ignored instead of throwing.
            if((position < 0) || (position >= mListItems.size())) {
                return;
            }

            // Each cast holds because getItemViewType maps the same code to the view type whose
            // holder is created above. Adding a row kind needs all three switches updated
            // together.
            switch (mListItems.get(position))
            {
                case LIST_ITEM_HEADER:
                    ((HeaderTextViewHolder)holder).bind();
                    break;
                case LIST_ITEM_SETTINGS:
                    ((TitleSpinnerViewHolder)holder).bind();
                    break;
                case LIST_ITEM_WEEKENDS:
                    ((TitleSwitchViewHolder)holder).bind();
                    break;
                case LIST_ITEM_NIGHTS:
                    ((NightsViewHolder)holder).bind();
                    break;
                case LIST_ITEM_HEADER_SCHEDULE:
                    ((HeaderViewHolder)holder).bind();
                    break;
                case LIST_ITEM_SCHEDULE:
                    ((TitleSubtitleViewHolder)holder).bind(position);
                    break;
                case LIST_ITEM_ADD_SCHEDULE:
                    ((TitleViewHolder)holder).bind();
                    break;
                case LIST_ITEM_FOOTER:
                    ((FooterViewHolder)holder).bind();
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {

            // Out-of-range positions report the footer type, so they never reach a cast to another
            // holder class.
            if((position < 0) || (position >= mListItems.size())) {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }

            switch (mListItems.get(position))
            {
                case LIST_ITEM_HEADER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_SETTINGS:
                    return RECYCLER_VIEW_TYPE_SETTINGS;
                case LIST_ITEM_WEEKENDS:
                    return RECYCLER_VIEW_TYPE_WEEKENDS;
                case LIST_ITEM_NIGHTS:
                    return RECYCLER_VIEW_TYPE_NIGHTS;
                case LIST_ITEM_HEADER_SCHEDULE:
                    return RECYCLER_VIEW_TYPE_HEADER_SCHEDULE;
                case LIST_ITEM_SCHEDULE:
                    return RECYCLER_VIEW_TYPE_SCHEDULE;
                case LIST_ITEM_ADD_SCHEDULE:
                    return RECYCLER_VIEW_TYPE_ADD_SCHEDULE;
            }

            return RECYCLER_VIEW_TYPE_FOOTER;
        }

        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Base class for every row holder. It inflates the given layout and registers itself as the
     * item's click listener; subclasses override onClick to react.
     */
    private static abstract class DoNotDisturbHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private DoNotDisturbHolder(LayoutInflater inflater, ViewGroup parent, int layoutId)
        {
            super(inflater.inflate(layoutId, parent, false));
            // Setting a click listener makes the item view clickable, which is why subclasses call
            // setClickable(false) after this constructor for rows that should not react.
            itemView.setOnClickListener(this);
        }

        /**
         * Every subclass passes its LIST_ITEM_* code here, not the adapter position, so the tag
         * holds the row's code.
         */
        private void bind(int position)
        {
            itemView.setTag(position);
        }

        @Override
        public void onClick(View v) {

        }
    }

    //-----------------------------
    //
    // RecyclerView.ViewHolder Header View Class...
    //
    //-----------------------------

    private class HeaderTextViewHolder extends DoNotDisturbHolder {
        /**
         * The header text is set once at creation; bind only refreshes the tag.
         */
        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.field_header_text);

            TextView headerTextView = itemView.findViewById(R.id.field_header_text_view);
            headerTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            // Undoes the clickability granted by the base constructor's click listener.
            itemView.setClickable(false);
            headerTextView.setClickable(false);

            headerTextView.setText(DoNotDisturbFragment.this.getString(R.string.do_not_disturb_header1));
        }

        private void bind() {
            super.bind(LIST_ITEM_HEADER);
        }
    }

    private class HeaderViewHolder extends DoNotDisturbHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.field_header);

            TextView headerTextView = itemView.findViewById(R.id.field_header_text_view);

            headerTextView.setText(DoNotDisturbFragment.this.getString(R.string.do_not_disturb_header2));

            itemView.setClickable(false);
            headerTextView.setClickable(false);
        }

        private void bind() {
            super.bind(LIST_ITEM_HEADER_SCHEDULE);
        }
    }

    /**
     * The "add schedule" row; it is the one row besides schedule rows that stays clickable.
     */
    private class TitleViewHolder extends DoNotDisturbHolder {
        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.field_title);

            TextView textView = itemView.findViewById(R.id.field_title_text_view);
            textView.setText(DoNotDisturbFragment.this.getString(R.string.do_not_disturb_add_schedule));

            itemView.setClickable(true);
        }

        private void bind() {
            super.bind(LIST_ITEM_ADD_SCHEDULE);
        }

        @Override
        public void onClick(View v) {
            // Opens the schedule screen with index -1, whereas existing schedule rows pass their
            // own list index.
            DoNotDisturbScheduleFragment doNotDisturbScheduleFragment = DoNotDisturbScheduleFragment.newInstance(-1);
            // The cast assumes the host activity is a BottomNavActivity; the null check only
            // covers a detached fragment.
            BottomNavActivity bottomNavActivity = ((BottomNavActivity) getActivity());
            if(bottomNavActivity != null) {
                bottomNavActivity.changeFragment(doNotDisturbScheduleFragment);
            }
        }
    }

    /**
     * Weekends toggle row, shown only in basic mode. The switch state is read from the model once,
     * when the holder is created; bind does not refresh it.
     */
    private class TitleSwitchViewHolder extends DoNotDisturbHolder {
        private TitleSwitchViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.field_title_switch);

            itemView.setClickable(false);

            TextView textView = itemView.findViewById(R.id.field_text_view);
            SwitchCompat switchCompat = itemView.findViewById(R.id.field_check_box);

            itemView.setClickable(false);
            switchCompat.setClickable(true);

            textView.setText(DoNotDisturbFragment.this.getString(R.string.do_not_disturb_weekends));
            switchCompat.setChecked(DoNotDisturb.get().isWeekends());
            // Each toggle stores the value and saves at once. On success the animated rebuild
            // finds the basic layout unchanged, so this row is not rebound.
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DoNotDisturb.get().setWeekends(isChecked);
                    saveDoNotDisturb();
                }
            });
        }

        private void bind() {
            super.bind(LIST_ITEM_WEEKENDS);
        }
    }

    /**
     * Basic/custom selector row. Its selection is set from the model before the listener is
     * attached.
     */
    private class TitleSpinnerViewHolder extends DoNotDisturbHolder {
        final private BaseSpinner mSpinner;

        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.field_title_spinner);

            TextView textView = itemView.findViewById(R.id.field_text_view);
            mSpinner = itemView.findViewById(R.id.field_spinner);

            itemView.setClickable(false);
            textView.setClickable(false);
            mSpinner.setClickable(true);


            // Returning false lets the spinner still handle the touch itself after performClick.
            mSpinner.setOnTouchListener((v, ev) -> {
                mSpinner.performClick();
                return false;
            });

            textView.setText(DoNotDisturbFragment.this.getString(R.string.do_not_disturb_settings));

            mSpinner.setAdapter(new BasicCustomSpinnerAdapter());
            if(DoNotDisturb.get().isCustom()) {
                // Index 1 is the custom entry and 0 the basic entry, matching
                // BasicCustomSpinnerAdapter.getItem and the position == 1 test below.
                mSpinner.setSelection(1);
            } else {
                mSpinner.setSelection(0);
            }

            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The handler acts only when mSpinner.userMadeSelection() returns true. It
                    // switches modes, starts the save and rebuilds the rows with animation at
                    // once. The save callback then rebuilds them again once the result arrives.
                    if(mSpinner.userMadeSelection()) {
                        DoNotDisturb.get().setCustom(position == 1);
                        saveDoNotDisturb();
                        updateSectionsAndAnimate(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        /**
         * Leaves the tag and the spinner selection as set in the constructor.
         */
        private void bind() {

        }
    }

    /**
     * Fixed two-entry list for the settings spinner: position 0 is basic, and any other position
     * returns the custom label.
     */
    private class BasicCustomSpinnerAdapter extends BaseSpinnerAdapter {
        private BasicCustomSpinnerAdapter() {
            super(DoNotDisturbFragment.this.getActivity(), null, 0);
        }
        @Override
        public Object getItem(int i) {
            if (i == 0) {
                return DoNotDisturbFragment.this.getString(R.string.do_not_disturb_settings_basic);
            } else {
                return DoNotDisturbFragment.this.getString(R.string.do_not_disturb_settings_custom);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Nights row with an on/off switch and tappable start and end times. Times are stored in the
     * model as minutes since midnight. mCalendar is only a scratch value used to turn those
     * minutes into hour and minute fields for the pickers.
     */
    private class NightsViewHolder extends DoNotDisturbHolder {
        final private TextView mStartTimeTextView;
        final private TextView mHyphenTextView;
        final private TextView mEndTimeTextView;
        private final Calendar mCalendar;
        /**
         * Each picker dialog is created on first use and then reused, with updateTime resetting it
         * to the model's value on each later open.
         */
        private TimePickerDialog mStartTimePickerDialog;
        private TimePickerDialog mEndTimePickerDialog;

        private NightsViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.field_time12_switch);

            itemView.setClickable(false);

            mCalendar = Calendar.getInstance();

            TextView textView = itemView.findViewById(R.id.field_text_view);

            mStartTimeTextView = itemView.findViewById(R.id.field_time_start_text_view);
            mHyphenTextView = itemView.findViewById(R.id.field_hyphen_text_view);
            mEndTimeTextView = itemView.findViewById(R.id.field_time_end_text_view);

            SwitchCompat switchCompat = itemView.findViewById(R.id.field_check_box);

            itemView.setClickable(false);
            switchCompat.setClickable(true);

            textView.setText(DoNotDisturbFragment.this.getString(R.string.do_not_disturb_nights));
            mHyphenTextView.setText("-");

            switchCompat.setChecked(DoNotDisturb.get().isNights());

            // Sets the time labels and their visibility from the model before the switch listener
            // exists.
            updateTimeButtons();

            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DoNotDisturb.get().setNights(isChecked);
                    // Visibility is updated before the save so the times appear or hide as soon as
                    // the switch moves.
                    updateTimeButtons();
                    saveDoNotDisturb();
                }
            });


            mStartTimeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reloads the stored start minutes on every open so the picker starts at the
                    // model's value, not at the last value picked.
                    mCalendar.setTime(Format.get().dateFromMinutes(DoNotDisturb.get().getNightSchedule().getStartTime()));

                    if (mStartTimePickerDialog == null) {

                        // The final false requests a 12-hour picker; the hour and minute come from
                        // mCalendar as loaded above.
                        mStartTimePickerDialog = new TimePickerDialog(getActivity(),
                                R.style.CustomDialogTheme,
                                (t, h, m) -> {
                                    mCalendar.set(mCalendar.get(Calendar.YEAR),
                                            mCalendar.get(Calendar.MONTH),
                                            mCalendar.get(Calendar.DAY_OF_MONTH),
                                            h, m, mCalendar.get(Calendar.SECOND));
                                    // Converts the picked time back to minutes since midnight, for
                                    // example 22:30 gives 22*60 + 30 = 1350.
                                    DoNotDisturb.get().getNightSchedule().setStartTime(h*60 + m);
                                    saveDoNotDisturb();
                                    updateTimeButtons();
                                },
                                mCalendar.get(Calendar.HOUR_OF_DAY),
                                mCalendar.get(Calendar.MINUTE),
                                false);
                    } else {
                        mStartTimePickerDialog.updateTime(mCalendar.get(Calendar.HOUR_OF_DAY),
                                mCalendar.get(Calendar.MINUTE));
                    }

                    mStartTimePickerDialog.show();
                }
            });


            mEndTimeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the start time, but reading and writing the night schedule's
                    // end time.
                    mCalendar.setTime(Format.get().dateFromMinutes(DoNotDisturb.get().getNightSchedule().getEndTime()));

                    if (mEndTimePickerDialog == null) {

                        mEndTimePickerDialog = new TimePickerDialog(getActivity(),
                                R.style.CustomDialogTheme,
                                (tp, h, m) -> {
                                    mCalendar.set(mCalendar.get(Calendar.YEAR),
                                            mCalendar.get(Calendar.MONTH),
                                            mCalendar.get(Calendar.DAY_OF_MONTH),
                                            h, m, mCalendar.get(Calendar.SECOND));
                                    // For example, 7:15 is stored as 7*60 + 15 = 435.
                                    DoNotDisturb.get().getNightSchedule().setEndTime(h*60 + m);
                                    saveDoNotDisturb();
                                    updateTimeButtons();
                                },
                                mCalendar.get(Calendar.HOUR_OF_DAY),
                                mCalendar.get(Calendar.MINUTE),
                                false);
                    } else {
                        mEndTimePickerDialog.updateTime(mCalendar.get(Calendar.HOUR_OF_DAY),
                                mCalendar.get(Calendar.MINUTE));
                    }

                    mEndTimePickerDialog.show();
                }
            });
        }

        /**
         * The start, hyphen and end labels are shown only while nights is enabled; otherwise all
         * three are GONE, so they take no space.
         */
        private void updateTimeButtons() {
            if(DoNotDisturb.get().isNights()) {
                mStartTimeTextView.setText(Format.get().timeFromMinutes(DoNotDisturb.get().getNightSchedule().getStartTime()));
                mEndTimeTextView.setText(Format.get().timeFromMinutes(DoNotDisturb.get().getNightSchedule().getEndTime()));
                mStartTimeTextView.setVisibility(View.VISIBLE);
                mHyphenTextView.setVisibility(View.VISIBLE);
                mEndTimeTextView.setVisibility(View.VISIBLE);
            } else {
                mStartTimeTextView.setVisibility(View.GONE);
                mHyphenTextView.setVisibility(View.GONE);
                mEndTimeTextView.setVisibility(View.GONE);
            }
        }

        private void bind() {
            super.bind(LIST_ITEM_NIGHTS);
        }
    }

    /**
     * Row for one custom schedule. It maps its adapter position to an index in the model's custom
     * schedule list, and its foreground view is what the swipe callback slides.
     */
    private class TitleSubtitleViewHolder extends DoNotDisturbHolder {
        final private TextView mTitleTextView;
        final private TextView mSubtitleTextView;
        final private RelativeLayout mForegroundView;

        /**
         * Index of the schedule bound to this row, or -1 when the position maps to no schedule;
         * delete and onClick do nothing while it is -1.
         */
        private int mCustomScheduleSelectedIndex = -1;

        private TitleSubtitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.field_title_subtitle);

            mTitleTextView = itemView.findViewById(R.id.field_text_view);
            mSubtitleTextView = itemView.findViewById(R.id.field_subtitle_text_view);
            mForegroundView = itemView.findViewById(R.id.field_title_subtitle_foreground_view);

            itemView.setClickable(true);
        }

        public RelativeLayout getForegroundView() {
            return mForegroundView;
        }

        private void bind(int position) {
            super.bind(LIST_ITEM_SCHEDULE);

            // For example, with schedules starting at position 3, position 4 maps to schedule
            // index 1.
            int tmpScheduleIndex = position - mCustomSchedulesStartingIndex;

            if((tmpScheduleIndex >= 0) && (tmpScheduleIndex < DoNotDisturb.get().getCustomSchedules().size())) {
                mCustomScheduleSelectedIndex = tmpScheduleIndex;
            } else {
                // When the index is out of range, the title and subtitle keep whatever text they
                // held before.
                mCustomScheduleSelectedIndex = -1;
            }

            if((mCustomScheduleSelectedIndex >= 0) && (mCustomScheduleSelectedIndex < DoNotDisturb.get().getCustomSchedules().size()))
            {
                DoNotDisturbSchedule schedule = DoNotDisturb.get().getCustomSchedules().get(mCustomScheduleSelectedIndex);

                mTitleTextView.setText(schedule.timesString());
                mSubtitleTextView.setText(schedule.daysString(DoNotDisturbFragment.this.getActivity()));
            }
        }

        /**
         * Removes the bound schedule from the model's list and saves. The adapter is notified only
         * when the save callback rebuilds the rows.
         */
        public void delete() {
            if((mCustomScheduleSelectedIndex >= 0) && (mCustomScheduleSelectedIndex < DoNotDisturb.get().getCustomSchedules().size()))
            {
                DoNotDisturb.get().getCustomSchedules().remove(mCustomScheduleSelectedIndex);
                saveDoNotDisturb();
            }
        }

        @Override
        public void onClick(View v) {
            // The index is checked against the current list size because schedules may have been
            // removed since this row was bound.
            if((mCustomScheduleSelectedIndex >= 0) && (mCustomScheduleSelectedIndex < DoNotDisturb.get().getCustomSchedules().size()))
            {
                DoNotDisturbScheduleFragment doNotDisturbScheduleFragment = DoNotDisturbScheduleFragment.newInstance(mCustomScheduleSelectedIndex);
                BottomNavActivity bottomNavActivity = ((BottomNavActivity) getActivity());
                if(bottomNavActivity != null) {
                    bottomNavActivity.changeFragment(doNotDisturbScheduleFragment);
                }
            }
        }
    }

    private class FooterViewHolder extends DoNotDisturbHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.field_footer);

            itemView.setClickable(false);

            // The footer takes the activity's background colour from getActivityBackgroundColor().
            itemView.setBackgroundColor(DoNotDisturbFragment.this.getActivityBackgroundColor());
        }

        private void bind() {

        }
    }

    //-------------------------
    //
    // Adapters
    //
    //-------------------------
    private DoNotDisturbAdapter mAdapter;

    /**
     * Attaches the adapter, creating it on first use. It does nothing while the fragment is not
     * added. During a transition animation it only sets mRefreshAdapter, and onAnimationEnd then
     * calls it again.
     */
    private void updateAdapter() {

        if (!isAdded()) {
            return;
        }

        if(mFragmentAnimating) {
            mRefreshAdapter = true;
            return;
        }

        mRefreshAdapter = false;

        if(mAdapter == null) {
            // The adapter is created once and given mListItems itself, so later rebuilds that
            // refill that list reach it without a new adapter.
            mAdapter = new DoNotDisturbAdapter(mListItems);
        }

        // setAdapter is called even when the adapter is unchanged, which makes the RecyclerView
        // lay out and bind every row again.
        mRecyclerView.setAdapter(mAdapter);

    }
}
