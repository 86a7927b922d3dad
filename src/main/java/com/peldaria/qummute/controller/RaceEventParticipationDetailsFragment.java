/*
 * Shows the ranked leaders of one race from the currently selected race event as a list, where
 * each row has a name, a value label, an icon and a horizontal bar scaled against a reference
 * value. onCreate picks the race: it looks for the event's selected metric first among the team
 * participation races, then among its results, and dismisses the fragment when no match has
 * leaders. onCreateView builds the list. Each onResume, and each configuration change message from
 * the event bus, reattaches a single adapter. The adapter, its view holders and the bar sizing all
 * share the fragment's race, leader list, reference value and cached width fields.
 */
package com.peldaria.qummute.controller;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.RaceEvent;
import com.peldaria.qummute.model.RaceEvents;
import com.peldaria.qummute.model.SpecialEventLeader;
import com.peldaria.qummute.model.SpecialEventRace;
import com.peldaria.qummute.model.SpecialEventResult;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BorderConstraintLayout;
import com.peldaria.qummute.view.SpecialEventLeaderBar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RaceEventParticipationDetailsFragment extends BaseFragment {
    private static final String TAG = "QM_RaceEvtPDtlsFragment";
    /**
     * Menu handed over by the menu provider, kept so updateOptionsMenu can clear it again later.
     */
    private Menu mOptionsMenu;
    private RecyclerView mRecyclerView;
    private RaceEvent mEvent;
    private RaceEventParticipationDetailsAdapter mAdapter;
    /**
     * Race chosen in onCreate; the adapter and every holder read it together with mLeaders, so all
     * rows describe the same race.
     */
    private SpecialEventRace mRace;
    private List<SpecialEventLeader> mLeaders;
    /**
     * Screen width and the horizontal space a row reserves for its name margins and icon. Both are
     * computed lazily on the first bind and reset to zero on a configuration change so they are
     * recomputed.
     */
    private int mScreenWidth;
    /**
     * Value that maps to a full-width bar, taken from the first leader in onCreate.
     */
    private double mMaxValue;
    private int mResultBarMargin;
    private int mMinResultBarWidth;

    /**
     * Creates the fragment with an empty argument bundle; all data comes from the shared
     * RaceEvents selection rather than from arguments.
     */
    public static RaceEventParticipationDetailsFragment newInstance() {
        Bundle args = new Bundle();
        RaceEventParticipationDetailsFragment fragment = new RaceEventParticipationDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays false unless one of the two searches below finds a race with at least one leader.
        boolean success = false;

        if (RaceEvents.get().selectedEvent() != null){
            mEvent = RaceEvents.get().selectedEvent();
            // Both the event id and the selected metric must be positive before any race is
            // searched.
            if ((mEvent != null) && (mEvent.getEventId() > 0) && (mEvent.getSelectedRaceMetric() > 0)){
                // First pass: the first team participation race whose criterion metric equals the
                // selected metric and whose leader list is non-empty wins.
                for (SpecialEventRace race : mEvent.getTeamParticipation().getRaces()){
                    if ((race.getCriterionMetric() == mEvent.getSelectedRaceMetric()) &&
                            ((race.getLeaders() != null) && (! race.getLeaders().isEmpty()))){
                        mRace = race;
                        mLeaders = mRace.getLeaders();
                        // The first leader's value is the full-width reference; with a value of
                        // 100 here, a leader with 50 fills half the available bar width.
                        mMaxValue = mLeaders.get(0).getValue();

                        success = true;
                        break;
                    }
                }

                // Second pass, reached only when no race matched: search the results for one with
                // the selected metric whose team race has leaders.
                if (! success){
                    for (SpecialEventResult result : mEvent.getTeamParticipation().getResults()){
                        if ((result.getMetric() == mEvent.getSelectedRaceMetric()) &&
                                (result.getTeamRace() != null) &&
                                (result.getTeamRace().getLeaders() != null) &&
                                (! result.getTeamRace().getLeaders().isEmpty())){
                            mRace = result.getTeamRace();
                            mLeaders = mRace.getLeaders();
                            mMaxValue = mLeaders.get(0).getValue();

                            success = true;
                            break;
                        }
                    }
                }
            }
        }

        if (success) {
            // The minimum bar width is 10 passed through Device.scaledDimension, so even a zero
            // value leaves a visible bar.
            mMinResultBarWidth = (int)Device.scaledDimension(10.0f);
        } else {
            // Without a race that has leaders, the adapter would have nothing to list or size
            // against, so the fragment is dismissed.
            dismissFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers with the event bus so onConfigurationChangedMessage is delivered on the main
        // thread.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recycler_custom_background, container, false);

        matchActivityBackgroundColor(view);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // The shared layout contains a swipe-to-refresh container, but this screen has nothing to
        // refresh, so the gesture is disabled.
        swipeRefreshLayout.setEnabled(false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The provider is bound to the view lifecycle, so it is removed when the view is
        // destroyed. It clears the menu as soon as the menu is created and handles no items, so
        // this screen shows no options.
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

    /**
     * Clears any options. Does nothing while the fragment is detached or before the menu has been
     * created.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null){
            if (mOptionsMenu != null){
                mOptionsMenu.clear();
            }
        }
    }

    @Override
    public void onResume() {
        // Each time the fragment becomes visible, it restores the action bar, empties the menu,
        // sets the title and reattaches the list adapter.
        super.onResume();

        showActionBar();
        updateOptionsMenu();
        setTitle();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onConfigurationChangedMessage(BottomNavActivity.ConfigurationChangedMessage message) {
        // Zeroing the cached widths makes the next bind recompute them for the new screen size;
        // updateUI then reattaches the adapter so the rows are bound again.
        mScreenWidth = 0;
        mResultBarMargin = 0;

        updateUI();
    }

    private void setTitle(){
        if (getActivity() != null) {
            // The title is the team participation name of the selected event.
            getActivity().setTitle(mEvent.getTeamParticipation().getName());
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        // The fragment must be added, since binding needs its activity and resources. One adapter
        // is reused across resumes; setting it on the recycler view again makes the list bind its
        // rows afresh.
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new RaceEventParticipationDetailsAdapter();
            }
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Base holder that inflates the given layout without attaching it and registers itself as the
     * row's click listener. onClick does nothing, and each subclass marks its row not clickable.
     */
    private abstract static class RaceEventParticipationDetailsHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private RaceEventParticipationDetailsHolder(LayoutInflater inflater, ViewGroup viewGroup, int resource){
            super(inflater.inflate(resource, viewGroup, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Row kinds by position: the header is at 0, leaders are at 1 through the leader count, and
     * the footer comes after them.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    private static final int RECYCLER_VIEW_TYPE_LEADER = 2;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 3;

    private class RaceEventParticipationDetailsAdapter extends RecyclerView.Adapter<RaceEventParticipationDetailsHolder> {
        @NonNull
        @Override
        public RaceEventParticipationDetailsHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType) {
            RaceEventParticipationDetailsHolder holder;
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Any unknown view type falls through to the footer layout.
            switch (viewType){
                case RECYCLER_VIEW_TYPE_HEADER:
                    holder = new HeaderViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_LEADER:
                    holder =  new RaceViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    holder = new FooterViewHolder(inflater, parent);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RaceEventParticipationDetailsHolder holder, int position) {
            // Only leader positions are bound, since the header text is set once in its
            // constructor and the footer holds no data. With 3 leaders, positions 1 to 3 bind
            // leaders 0 to 2, and position 4 is the footer.
            if (position > 0) {
                if ((position - 1) < mLeaders.size()) {
                    ((RaceViewHolder)holder).bind(position);
                }
            }
        }

        @Override
        public int getItemCount() {
            return (mLeaders.size() + 2);  // Include a header and a footer...
        }

        @Override
        public int getItemViewType(int position) {
            // Defaults to the footer, so any position past the leaders (position 4 with 3 leaders)
            // becomes the footer.
            int viewType = RECYCLER_VIEW_TYPE_FOOTER;

            if (position == 0) {
                viewType = RECYCLER_VIEW_TYPE_HEADER;
            } else if ((position - 1) < mLeaders.size()){
                viewType = RECYCLER_VIEW_TYPE_LEADER;
            }

            return viewType;
        }
    }

    /**
     * Header row showing the race name, set once at creation because it does not depend on
     * position.
     */
    private class HeaderViewHolder extends RaceEventParticipationDetailsHolder{
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
            super(inflater, viewGroup, R.layout.list_item_content_label);

            TextView raceNameTextView = itemView.findViewById(R.id.race_name_text_view);

            itemView.setClickable(false);
            raceNameTextView.setClickable(false);

            raceNameTextView.setText(mRace.getName());
        }
    }

    private class FooterViewHolder extends RaceEventParticipationDetailsHolder{
        private FooterViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
            super(inflater, viewGroup, R.layout.list_item_content_footer);

            itemView.setClickable(false);
        }
    }

    private class RaceViewHolder extends RaceEventParticipationDetailsHolder{
        private final TextView mNameTextView;
        private final TextView mValueTextView;
        private final ImageView mIconImageView;
        private final SpecialEventLeaderBar mResultView;
        /**
         * Assigned only when the inflated row root is a BorderConstraintLayout.
         */
        private BorderConstraintLayout mBorderConstraintLayout;

        private RaceViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_item_special_event_race);

            mNameTextView = itemView.findViewById(R.id.name_text_view);
            mValueTextView = itemView.findViewById(R.id.value_text_view);
            mResultView = itemView.findViewById(R.id.result_view);
            mIconImageView = itemView.findViewById(R.id.icon_image_view);

            itemView.setClickable(false);
            // Rows draw only a bottom border at first; bind adds the top border for the first
            // leader so the list gets a top edge.
            if (itemView instanceof BorderConstraintLayout){
                mBorderConstraintLayout = (BorderConstraintLayout)itemView;
                mBorderConstraintLayout.setStrokeColor(
                        ResourcesCompat.getColor(getResources(), R.color.lightest_grey, null));
                mBorderConstraintLayout.setLeft(false);
                mBorderConstraintLayout.setRight(false);
                mBorderConstraintLayout.setTop(false);
                mBorderConstraintLayout.setBottom(true);
            }
        }

        /**
         * Maps the adapter position to a leader index, fills and caches that leader's display name
         * and value on first use, then sizes and animates the result bar.
         */
        private void bind(int position) {
            int teamMembersIndex = position - 1;  // Not the header..

            if (((teamMembersIndex) >= 0) && ((teamMembersIndex) < mLeaders.size())) {
                SpecialEventLeader leader = mLeaders.get(teamMembersIndex);

                // A missing name is filled from the participation's members by matching the member
                // id to the leader's individual id. The current user's row gets a fixed string
                // resource instead of a full name. The name is stored on the leader, so later
                // binds skip the lookup. If no member matches, the name stays empty.
                if ((leader.getFormattedName() == null) || (leader.getFormattedName().isEmpty())){
                    for (Member member : mEvent.getTeamParticipation().getMembers()){
                        if (member.getMemberId() == leader.getIndividualId()) {
                            if (member.getMemberId() == User.get(getActivity()).getMemberId()) {
                                leader.setFormattedName(getString(2132019787));
                            } else {
                                leader.setFormattedName(member.getFullname());
                            }
                            break;
                        }
                    }
                }

                // The formatted value is also cached on the leader. For the listed metrics the
                // label depends only on whether the value is zero, and metric 1004 always uses one
                // label. Every other metric is formatted by the race itself.
                if ((leader.getFormattedValue() == null) || (leader.getFormattedValue().length() == 0)){
                    // Some metrics show a fixed label instead of the numeric value
                    switch (mRace.getCriterionMetric()){
                        case 1003:
                            if (leader.getValue() == 0) {
                                leader.setFormattedValue(new SpannableString(getString(2132019781)));
                            } else {
                                leader.setFormattedValue(new SpannableString(getString(2132019783)));
                            }
                            break;

                        case 1004:
                            leader.setFormattedValue(new SpannableString(getString(2132019782)));
                            break;

                        case 1019:
                        case 1020:
                        case 1111:
                            if (leader.getValue() == 0) {
                                leader.setFormattedValue(new SpannableString(getString(2132019785)));
                            } else {
                                leader.setFormattedValue(new SpannableString(getString(2132019786)));
                            }
                            break;

                        case 1116:
                            if (leader.getValue() == 0) {
                                leader.setFormattedValue(new SpannableString(getString(2132019784)));
                            } else {
                                leader.setFormattedValue(new SpannableString(getString(2132019780)));
                            }
                            break;

                        default:
                            leader.setFormattedValue(mRace.formattedLeaderValueString(leader.getValue()));
                    }
                }

                // Set on every bind because holders are recycled, so a former first row loses its
                // top border.
                mBorderConstraintLayout.setTop((teamMembersIndex == 0));

                // Computed once from the first bound row's layout parameters and shared by all
                // rows: both name margins plus the icon's left margin and width, which is the
                // horizontal space the bar cannot use.
                if (mResultBarMargin == 0){
                    ViewGroup.MarginLayoutParams nameTextViewLayoutParams = (ViewGroup.MarginLayoutParams)mNameTextView.getLayoutParams();
                    ViewGroup.MarginLayoutParams iconImageViewLayoutParams = (ViewGroup.MarginLayoutParams)mIconImageView.getLayoutParams();

                    int nameLeftMargin = nameTextViewLayoutParams.leftMargin;
                    int nameRightMargin = nameTextViewLayoutParams.rightMargin;
                    int iconLeftMargin = iconImageViewLayoutParams.leftMargin;
                    int iconWidth = mIconImageView.getLayoutParams().width;

                    mResultBarMargin = nameLeftMargin + nameRightMargin + iconLeftMargin + iconWidth;
                }

                if (mScreenWidth == 0){
                    // The screen width is also cached until a configuration change zeroes it.
                    mScreenWidth = (int)Device.scaledDimension(Device.screenWidth());
                }

                mNameTextView.setText(leader.getFormattedName());
                mValueTextView.setText(leader.getFormattedValue());
                mIconImageView.setImageResource(mRace.getIcon());
                mResultView.setFillColor(mRace.getColor());

                // Fallback when the reference is zero: the current leader's value becomes the
                // reference. If that value is zero too, 0/0 gives NaN, the int cast turns it into
                // 0, and the minimum width applies.
                if (mMaxValue == 0){
                    mMaxValue = leader.getValue();
                }

                // Bar width is the usable width times the leader's share of the reference; with a
                // screen width of 1080, a margin of 200, a value of 50 and a reference of 100, it
                // is 880 × 0.5 = 440.
                double dResultBarWidth = (mScreenWidth - mResultBarMargin) * (leader.getValue() / mMaxValue);
                int resultBarWidth = (int)dResultBarWidth;

                // Small or zero results are raised to the minimum so every leader shows a bar.
                if (resultBarWidth < mMinResultBarWidth) {
                    resultBarWidth = mMinResultBarWidth;
                }

                ViewGroup.LayoutParams layoutParams = mResultView.getLayoutParams();
                // Animates from the bar's current width, so a recycled row grows or shrinks from
                // its previous leader's width to the new one over 500 ms. Each step writes the
                // width into the same layout params object and requests a layout.
                ValueAnimator widthAnimator = ValueAnimator.ofInt(layoutParams.width, resultBarWidth);
                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(@NonNull ValueAnimator valueAnimator) {
                        layoutParams.width = (int)valueAnimator.getAnimatedValue();
                        mResultView.requestLayout();
                    }
                });
                widthAnimator.setDuration(500);
                widthAnimator.start();
            }
        }
    }
}
