/*
 * newInstance passes the event and two scroll flags as arguments. onResume dismisses the screen
 * when no event arrived; otherwise it calls updateUI and starts fetching the participating
 * organizations if it has none and no fetch is running. Both outcomes of that fetch come back on
 * the default EventBus and call updateUI again. updateUI rebuilds listItems, a list of row kinds
 * in display order, and hands it to the adapter. Each kind also serves as the adapter's view type,
 * which picks the holder. Leader and result rows repeat one kind, so a row's offset from the first
 * row of its kind gives the index into the race's leaders or the cumulative results.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.SpecialEvent;
import com.peldaria.qummute.model.SpecialEventLeader;
import com.peldaria.qummute.model.SpecialEventRace;
import com.peldaria.qummute.model.SpecialEventResult;
import com.peldaria.qummute.view.HTML;
import com.peldaria.qummute.view.SpecialEventLeaderBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One special event of the More tab: its rules and prizes (the participants' descriptions), the
 * leaderboard of the selected race or the cumulative results, the row that opens the leaderboard
 * criteria, and the rows that open the participating organizations, teams and individuals. The
 * leaderboard and rules flags scroll to that part once.
 */
public class SpecialEventFragment extends BaseFragment {

    private static final String TAG = "QM_SpecialEventFrag";

    /**
     * Argument keys; newInstance writes them and onCreate reads them back.
     */
    private static final String ARGUMENT_SPECIAL_EVENT = "special_event";
    private static final String ARGUMENT_GOTO_LEADERBOARD = "goto_leaderboard";
    private static final String ARGUMENT_GOTO_RULES_PRIZES = "goto_rules_prizes";

    /**
     * Each value is both a row kind and a view type, so the values must stay distinct.
     * onCreateViewHolder maps 1 and 3 to header rows, 5 to leader rows, 10 to the footer, and all
     * others to title rows.
     */
    private static final int LIST_ITEM_HEADER = 1;
    private static final int LIST_ITEM_RULES_PRIZES = 2;
    private static final int LIST_ITEM_LEADERBOARD_HEADER = 3;
    private static final int LIST_ITEM_CRITERIA = 4;
    private static final int LIST_ITEM_LEADER = 5;
    private static final int LIST_ITEM_RESULT = 6;
    private static final int LIST_ITEM_ORGANIZATIONS = 7;
    private static final int LIST_ITEM_TEAMS = 8;
    private static final int LIST_ITEM_INDIVIDUALS = 9;
    private static final int LIST_ITEM_FOOTER = 10;

    private SpecialEvent mSpecialEvent;
    /**
     * Each flag is true from the arguments until the first updateUI scrolls and clears both.
     */
    private boolean mGotoLeaderboard;
    private boolean mGotoRulesPrizes;

    private RecyclerView mRecyclerView;
    private ProgressBar mRecyclerProgressBar;
    private SpecialEventAdapter mAdapter;
    private Menu mOptionsMenu;

    public static SpecialEventFragment newInstance(SpecialEvent specialEvent, boolean gotoLeaderboard, boolean gotoRulesPrizes) {
        Bundle args = new Bundle();
        // The criteria screen changes this same event object, so the leaderboard follows it.
        args.putSerializable(ARGUMENT_SPECIAL_EVENT, specialEvent);
        args.putBoolean(ARGUMENT_GOTO_LEADERBOARD, gotoLeaderboard);
        args.putBoolean(ARGUMENT_GOTO_RULES_PRIZES, gotoRulesPrizes);

        SpecialEventFragment fragment = new SpecialEventFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mSpecialEvent = (SpecialEvent) args.getSerializable(ARGUMENT_SPECIAL_EVENT);
            // getBoolean gives false for a missing key, so no scroll happens unless a flag was
            // set.
            mGotoLeaderboard = args.getBoolean(ARGUMENT_GOTO_LEADERBOARD);
            mGotoRulesPrizes = args.getBoolean(ARGUMENT_GOTO_RULES_PRIZES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered with the view and unregistered in onDestroyView.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        // The event comes from the More list, which refreshes it; nothing to pull here.
        swipeRefreshLayout.setEnabled(false);

        // Visible only while the participating organizations are being fetched.
        mRecyclerProgressBar = view.findViewById(R.id.recyclerViewProgressBar);

        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Kept so that onResume can clear the menu; the provider goes away with the view
                // lifecycle.
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every item selection to other handlers.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    private void updateOptionsMenu() {
        // onResume can run before a menu exists, so the null check is needed.
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Everything below reads the event, so the screen is dismissed before any of it runs.
        if (mSpecialEvent == null) {
            dismissFragment();
            return;
        }

        if (updateMoreFragment()) {
            showActionBar();
            updateOptionsMenu();

            if (getActivity() != null) {
                getActivity().setTitle(mSpecialEvent.getName());
            }

            updateUI();

            // Organization leaders are named from the participating organizations.
            if (mSpecialEvent.getParticipatingOrgs().isEmpty() && !mSpecialEvent.isGettingParticipatingOrgs()) {
                // The fetch check keeps a second onResume from starting a second fetch while one
                // runs. A fetch that yields no organizations leaves the list empty, so the next
                // onResume asks again.
                mSpecialEvent.fetchParticipatingOrganizations(getActivity());
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After this no more fetch messages reach the fragment, whose views are gone.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotParticipatingOrganizationsMessage(SpecialEvent.GotParticipatingOrganizationsMessage message) {
        // Rebuilds the list so leader names can use the new organizations and the progress bar can
        // hide.
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetParticipatingOrganizationsMessage(SpecialEvent.FailedToGetParticipatingOrganizationsMessage message) {
        // A failure still redraws; names are then formed from whatever organizations the event
        // holds.
        updateUI();
    }

    /**
     * Joins the three descriptions in the order organizations, teams, individuals, skipping null
     * or empty ones. For example, "<p>A</p>", null and "<p>B</p>" give "<p>A</p><p>B</p>". All
     * empty gives "", and then listItems leaves out the rules row.
     */
    private String rulesPrizesHTML() {
        StringBuilder html = new StringBuilder();
        for (String description : new String[]{mSpecialEvent.getOrgsDescriptionHTML(),
                mSpecialEvent.getTeamsDescriptionHTML(), mSpecialEvent.getIndividualDescriptionHTML()}) {
            if (description != null && !description.isEmpty()) {
                html.append(description);
            }
        }
        return html.toString();
    }

    /**
     * Builds the rows in display order. For example, with rules present, cumulative results of
     * three entries and team aggregates only, the list is 1, 2, 3, 4, 6, 6, 6, 8, 10.
     */
    private List<Integer> listItems() {
        List<Integer> listItems = new ArrayList<>();
        listItems.add(LIST_ITEM_HEADER);
        if (!rulesPrizesHTML().isEmpty()) {
            listItems.add(LIST_ITEM_RULES_PRIZES);
        }

        listItems.add(LIST_ITEM_LEADERBOARD_HEADER);
        listItems.add(LIST_ITEM_CRITERIA);
        // Cumulative results take precedence over the selected race; missing results add no rows.
        if (mSpecialEvent.isShowCumulativeResults()) {
            if (mSpecialEvent.getResults() != null && mSpecialEvent.getResults().getResults() != null) {
                for (int i = 0; i < mSpecialEvent.getResults().getResults().size(); i++) {
                    listItems.add(LIST_ITEM_RESULT);
                }
            }
        } else if (mSpecialEvent.getSelectedRace() != null) {
            for (int i = 0; i < mSpecialEvent.getSelectedRace().getLeaders().size(); i++) {
                listItems.add(LIST_ITEM_LEADER);
            }
        }

        if (mSpecialEvent.isOrganizationAggregatesAvailable()) {
            listItems.add(LIST_ITEM_ORGANIZATIONS);
        }
        if (mSpecialEvent.isTeamAggregatesAvailable()) {
            listItems.add(LIST_ITEM_TEAMS);
        }
        if (mSpecialEvent.isIndividualAggregatesAvailable()) {
            listItems.add(LIST_ITEM_INDIVIDUALS);
        }
        listItems.add(LIST_ITEM_FOOTER);
        return listItems;
    }

    private void updateUI() {
        if (!isAdded()) {
            return;
        }

        mRecyclerProgressBar.setVisibility(mSpecialEvent.isGettingParticipatingOrgs() ? View.VISIBLE : View.INVISIBLE);

        // The list is rebuilt on every update, because the event's race, results and organizations
        // can change between calls.
        List<Integer> listItems = listItems();
        if (mAdapter == null) {
            mAdapter = new SpecialEventAdapter(listItems);
        } else {
            mAdapter.setListItems(listItems);
        }
        // Setting the adapter again makes the list rebind, since setListItems does not notify it.
        mRecyclerView.setAdapter(mAdapter);

        // Each flag scrolls once, to its part of the list.
        if (mGotoLeaderboard || mGotoRulesPrizes) {
            // The leaderboard wins when both flags are set. indexOf gives -1 when the target row
            // is absent, as with no rules text, and then nothing scrolls, though both flags are
            // still cleared.
            int position = listItems.indexOf(mGotoLeaderboard ? LIST_ITEM_LEADERBOARD_HEADER : LIST_ITEM_RULES_PRIZES);
            mGotoLeaderboard = false;
            mGotoRulesPrizes = false;
            if (position >= 0) {
                mRecyclerView.scrollToPosition(position);
            }
        }
    }

    private void showCriteria() {
        // The criteria screen receives this same event and changes its selection there.
        showFragment(SpecialEventLeadersCriteriaFragment.newInstance(mSpecialEvent), true);
    }

    private void showLeader(SpecialEventLeader leader) {
        // Opens one leader with the event, so the next screen has its organizations, teams and
        // individuals.
        showFragment(SpecialEventParticipantFragment.newInstance(mSpecialEvent, leader), true);
    }

    private void showParticipants(boolean showOrganizations, boolean showTeams, boolean showIndividuals) {
        // Exactly one of the three flags is true for each participant row that calls this.
        showFragment(SpecialEventParticipantsFragment.newInstance(mSpecialEvent, showOrganizations, showTeams, showIndividuals), true);
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private abstract static class SpecialEventHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SpecialEventHolder(LayoutInflater inflater, ViewGroup parent, int layoutResID) {
            super(inflater.inflate(layoutResID, parent, false));

            // Each row handles its own taps; the base onClick does nothing.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }

    private class HeaderViewHolder extends SpecialEventHolder {

        private final TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_item_header);

            mTitleTextView = itemView.findViewById(R.id.recyclerItemHeaderText);
            // Headers only label sections and take no taps.
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            // Kind 1 shows the event name, and kind 3 the leaderboard title.
            mTitleTextView.setText(listItem == LIST_ITEM_HEADER ? mSpecialEvent.getName() : getString(R.string.special_event_leaderboard));
        }
    }

    /**
     * The rules and prizes, the criteria row, a cumulative result and the participant rows.
     */
    private class TitleViewHolder extends SpecialEventHolder {

        private final TextView mTitleTextView;
        private int mListItem;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_item_title);

            mTitleTextView = itemView.findViewById(R.id.recyclerItemTitleText);
        }

        private void bind(int listItem, int position) {
            mListItem = listItem;
            // Rules and result rows take no taps, and onClick has no case for them either.
            itemView.setClickable(listItem != LIST_ITEM_RULES_PRIZES && listItem != LIST_ITEM_RESULT);
            // Holders are recycled, so the link handling a rules row sets must be removed before
            // any other row reuses the holder.
            mTitleTextView.setMovementMethod(null);

            switch (listItem) {
                case LIST_ITEM_RULES_PRIZES:
                    mTitleTextView.setText(HTML.decodeHTMLFromString(rulesPrizesHTML()));
                    mTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    break;
                case LIST_ITEM_CRITERIA:
                    SpecialEventRace race = mSpecialEvent.getSelectedRace();
                    mTitleTextView.setText(mSpecialEvent.isShowCumulativeResults() || race == null
                            ? getString(R.string.special_event_leaders_filter_checkbox_cumulative_results) : race.getName());
                    break;
                case LIST_ITEM_RESULT:
                    // Here position is the index within the run of result rows, not the adapter
                    // position.
                    SpecialEventResult result = mSpecialEvent.getResults().getResults().get(position);
                    // The value string, a space, then the label with its HTML removed.
                    mTitleTextView.setText(result.getValueString() + " " + HTML.removeHTMLFromString(result.getLabel()));
                    break;
                case LIST_ITEM_ORGANIZATIONS:
                    mTitleTextView.setText(getString(R.string.title_special_event_orgs));
                    break;
                case LIST_ITEM_TEAMS:
                    mTitleTextView.setText(getString(R.string.title_special_event_teams));
                    break;
                case LIST_ITEM_INDIVIDUALS:
                    mTitleTextView.setText(getString(R.string.title_special_event_individuals));
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            switch (mListItem) {
                case LIST_ITEM_CRITERIA:
                    showCriteria();
                    break;
                case LIST_ITEM_ORGANIZATIONS:
                    showParticipants(true, false, false);
                    break;
                case LIST_ITEM_TEAMS:
                    showParticipants(false, true, false);
                    break;
                case LIST_ITEM_INDIVIDUALS:
                    showParticipants(false, false, true);
                    break;
            }
        }
    }

    /**
     * A leader of the selected race: name, value and a bar as long as its share of the first
     * leader's value.
     */
    private class LeaderViewHolder extends SpecialEventHolder {

        private final TextView mNameTextView;
        private final TextView mValueTextView;
        private final SpecialEventLeaderBar mResultView;
        private final ImageView mIconImageView;
        private SpecialEventLeader mLeader;

        private LeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.listitem_special_event_leader);

            mNameTextView = itemView.findViewById(R.id.name_text_view);
            mValueTextView = itemView.findViewById(R.id.value_text_view);
            mResultView = itemView.findViewById(R.id.result_view);
            mIconImageView = itemView.findViewById(R.id.icon_image_view);
        }

        private void bind(SpecialEventRace race, int index) {
            // index is the offset within the run of leader rows, so it matches the order of
            // race.getLeaders().
            mLeader = race.getLeaders().get(index);

            // The rank shown is index plus one, so the first leader reads "1. ".
            mNameTextView.setText((index + 1) + ". " + race.formattedLeaderNameString(mLeader,
                    mSpecialEvent.getParticipatingOrgs(), mSpecialEvent.getTeams(), mSpecialEvent.getIndividuals()));
            mValueTextView.setText(race.formattedLeaderValueString(mLeader.getValue()));
            mIconImageView.setImageResource(race.getIcon());
            mResultView.setFillColor(race.getColor());

            // The bar scales against the first leader's value, using 80% of the list width. For
            // example, first 200, this leader 50 and width 1000 give 0.25 × 800 = 200 px. A first
            // value of 0 or a negative share gives a fraction of 0, and the width is kept at least
            // 1 px.
            double first = race.getLeaders().get(0).getValue();
            double fraction = first > 0 ? Math.max(0.0, mLeader.getValue() / first) : 0.0;
            // Before the list is laid out its width is 0, so the screen width is used.
            int width = mRecyclerView.getWidth() > 0 ? mRecyclerView.getWidth() : getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams layoutParams = mResultView.getLayoutParams();
            layoutParams.width = Math.max(1, (int) (width * 0.8 * fraction));
            mResultView.setLayoutParams(layoutParams);
        }

        @Override
        public void onClick(View view) {
            showLeader(mLeader);
        }
    }

    private class FooterViewHolder extends SpecialEventHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_item_footer);

            itemView.setClickable(false);
        }
    }

    /**
     * Serves rows from mListItems, whose values are both row kinds and view types.
     */
    private class SpecialEventAdapter extends RecyclerView.Adapter<SpecialEventHolder> {

        private List<Integer> mListItems;

        private SpecialEventAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public SpecialEventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case LIST_ITEM_HEADER:
                case LIST_ITEM_LEADERBOARD_HEADER:
                    return new HeaderViewHolder(inflater, parent);
                case LIST_ITEM_LEADER:
                    return new LeaderViewHolder(inflater, parent);
                case LIST_ITEM_FOOTER:
                    return new FooterViewHolder(inflater, parent);
                default:
                    return new TitleViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull SpecialEventHolder holder, int position) {
            // indexOf finds the first row of that kind. For example, in 1, 3, 4, 5, 5, 5, 10,
            // position 5 gives 5 − 3 = 2, the third leader. Single rows get index 0.
            int listItem = mListItems.get(position);
            // Leaders and results are counted from their first row.
            int index = position - mListItems.indexOf(listItem);
            // Footer holders match no branch and are never bound.
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).bind(listItem);
            } else if (holder instanceof LeaderViewHolder) {
                ((LeaderViewHolder) holder).bind(mSpecialEvent.getSelectedRace(), index);
            } else if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).bind(listItem, index);
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The row kind itself serves as the view type, so every row kind gets its own pool of
            // recycled holders.
            return mListItems.get(position);
        }

        void setListItems(List<Integer> listItems) {
            // Does not notify the adapter; updateUI sets the adapter again after calling this.
            mListItems = listItems;
        }
    }
}
