/*
 * Lets the user choose which leaderboard of a special event to show, either cumulative results or
 * one metric plus a participants category, and writes that choice back into the event. onResume
 * seeds three working selection fields from the event's selected race. updateUI then rebuilds the
 * participant options and the flat row list, and pushes the rows into a RecyclerView adapter,
 * putting the refresh off while a fragment animation runs. Row clicks change only the working
 * fields and rerun updateUI. The event itself is changed only when the save menu item calls
 * saveCriteria, which then dismisses the fragment.
 */
package com.peldaria.qummute.controller;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Comparators;
import com.peldaria.qummute.model.SpecialEvent;
import com.peldaria.qummute.model.SpecialEventRace;
import com.peldaria.qummute.model.SpecialEventRaceCriterion;
import com.peldaria.qummute.view.Format;

import java.util.ArrayList;
import java.util.List;

public class SpecialEventLeadersCriteriaFragment extends BaseFragment
{
    public static final String TAG = "QM_SpecialEventLdrCF";
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String ARGUMENT_SPECIAL_EVENT = "special_event";

    /**
     * Adapter view types, mapped from ListItem types in getItemViewType; the two numberings (1-6
     * and 11-16) don't overlap, so a row type is never passed where a view type is expected
     * without going through that mapping.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_CATEGORY = 1;
    private static final int RECYCLER_VIEW_TYPE_HEADER_PARTICIPANTS = 2;
    private static final int RECYCLER_VIEW_TYPE_CATEGORY = 3;
    private static final int RECYCLER_VIEW_TYPE_CUMULATIVE_RESULTS = 4;
    private static final int RECYCLER_VIEW_TYPE_PARTICIPANTS = 5;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 6;

    /**
     * ListItem.type values; bind and onClick switch on these, while onCreateViewHolder switches on
     * the view types above.
     */
    private static final int LIST_ITEM_HEADER_CATEGORY = 11;
    private static final int LIST_ITEM_HEADER_PARTICIPANTS = 12;
    private static final int LIST_ITEM_CUMULATIVE_RESULTS = 13;
    private static final int LIST_ITEM_CATEGORY = 14;
    private static final int LIST_ITEM_PARTICIPANTS = 15;
    private static final int LIST_ITEM_FOOTER = 16;

    private RecyclerView mRecyclerView;
    private CriteriaAdapter mAdapter;

    private Menu mOptionsMenu;
    private MenuItem mSaveMenuItem;

    /**
     * True from onAnimationStart to onAnimationEnd of a resource animation; while set,
     * updateAdapter only records a pending refresh in mRefreshAdapter.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    /**
     * Working selection: copied from the event in onResume, changed by row clicks, written back
     * only by saveCriteria. mCriterionMetric is -1 while cumulative results are chosen.
     */
    private boolean mShowCumulativeResults;
    private int mCriterionMetric;
    private int mCriterionParticipants;

    /**
     * Rows on screen, cleared and refilled in place; the adapter keeps this same list reference,
     * so a refill shows up after notifyDataSetChanged.
     */
    private List<ListItem> mListItems;
    /**
     * Participant criteria offered for the current metric, rebuilt by updateParticipantsOptions
     * and sorted with the type comparator.
     */
    private List<SpecialEventRaceCriterion> mParticipantsOptions;

    private SpecialEvent mSpecialEvent;

    /**
     * The event travels as a Serializable argument, so the fragment can be recreated by the
     * framework from its arguments alone.
     */
    public static SpecialEventLeadersCriteriaFragment newInstance(final SpecialEvent specialEvent)
    {
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_SPECIAL_EVENT, specialEvent);

        final SpecialEventLeadersCriteriaFragment fragment = new SpecialEventLeadersCriteriaFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();

        // With no arguments or no event key, mSpecialEvent stays null and onResume dismisses the
        // fragment.
        if(arguments != null)
        {
            if (arguments.containsKey(ARGUMENT_SPECIAL_EVENT))
                mSpecialEvent = (SpecialEvent) arguments.getSerializable(ARGUMENT_SPECIAL_EVENT);
        }

        // Both lists are created once and then only cleared and refilled, so the adapter's
        // reference to mListItems stays valid.
        mListItems = new ArrayList<>();
        mParticipantsOptions = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {
        final View fragmentView;
        fragmentView = layoutInflater.inflate(R.layout.fragment_recycler_view, container, false);

        matchActivityBackgroundColor(fragmentView);

        mRecyclerView = fragmentView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final SwipeRefreshLayout swipeRefreshLayout = fragmentView.findViewById(R.id.swipe_refresh_layout);
        // The shared layout wraps the list in a SwipeRefreshLayout; disabling it keeps the pull
        // gesture from starting a refresh on this screen.
        swipeRefreshLayout.setEnabled(false);

        // The provider is bound to the view lifecycle, so the save item is added with the view and
        // removed when the view is destroyed. Selection compares by identity, so mSaveMenuItem
        // must be the item found in updateOptionsMenu.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
            {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
            {
                if(menuItem == mSaveMenuItem)
                {
                    saveCriteria();
                    return true;
                }

                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return fragmentView;
    }

    private void updateOptionsMenu()
    {
        // Clears whatever the host menu holds before inflating the save menu, so only the save
        // action is shown. If the id is not found, mSaveMenuItem is null and no item is handled as
        // a save.
        if (getActivity() != null && mOptionsMenu != null)
        {
            mOptionsMenu.clear();

            getActivity().getMenuInflater().inflate(R.menu.menu_save, mOptionsMenu);

            mSaveMenuItem = mOptionsMenu.findItem(R.id.menu_action_btn_save);

            if (mSaveMenuItem != null)
            {
                mSaveMenuItem.setTitle(getString(R.string.menu_btn_save));
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // A positive nextAnim is an animation resource id; otherwise no listener is attached and
        // mFragmentAnimating stays false.
        if(nextAnim > 0)
        {
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { mFragmentAnimating = true; }
                @Override public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mFragmentAnimating = false;

                    // Replays an updateAdapter call that was only flagged while the animation ran.
                    if(mRefreshAdapter)
                        updateAdapter();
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
        showActionBar();

        if(mSpecialEvent != null)
        {
            // Without a selected race, metric and participants keep their current values, which
            // are 0 on the first resume.
            if(mSpecialEvent.getSelectedRace() != null)
            {
                mCriterionMetric = mSpecialEvent.getSelectedRace().getCriterionMetric();
                mCriterionParticipants = mSpecialEvent.getSelectedRace().getCriterionParticipants();
            }

            // Re-read on every resume, so unsaved clicks are dropped when the fragment resumes
            // again.
            mShowCumulativeResults = mSpecialEvent.isShowCumulativeResults();

            setTitle();

            updateUI();
        }
        else
        {
            dismissFragment();
        }
    }

    /**
     * For each race whose metric equals mCriterionMetric, adds the first participants criterion
     * whose type equals that race's participants type. Example: races (metric, participants)
     * (3,1), (3,2), (5,1) with metric 3 give options of types 1 and 2. With metric -1
     * (cumulative), only races with metric -1 would match.
     */
    private void updateParticipantsOptions()
    {
        mParticipantsOptions.clear();

        for(SpecialEventRace race : mSpecialEvent.getRaces())
        {
            if(race.getCriterionMetric() == mCriterionMetric)
            {
                for(SpecialEventRaceCriterion participant : mSpecialEvent.getCriteria().getParticipants())
                {
                    if(participant.getType() == race.getCriterionParticipants())
                    {
                        mParticipantsOptions.add(participant);
                        break;
                    }
                }
            }
        }

        mParticipantsOptions.sort(Comparators.SpecialEventRaceCriterionTypeComparator);

        // The current participants choice is kept if it is still offered. Otherwise it falls back
        // to the first sorted option, so current 4 with options 1 and 2 becomes 1. With no options
        // it is left unchanged.
        for(SpecialEventRaceCriterion participant : mParticipantsOptions)
        {
            if(participant.getType() == mCriterionParticipants)
                return;
        }

        if(!mParticipantsOptions.isEmpty())
            mCriterionParticipants = mParticipantsOptions.get(0).getType();
    }

    private void setTitle()
    {
        if(getActivity() != null)
            getActivity().setTitle(getString(R.string.special_event_leaders_filter_title));
    }

    private void updateUI()
    {
        // Order matters: options must be rebuilt before the rows are laid out, and rows before the
        // adapter is refreshed.
        updateParticipantsOptions();
        updateSectionsAndTitle();
        updateAdapter();
    }

    private void updateSectionsAndTitle()
    {
        // Row order: category header, cumulative row only when the event has results, one row per
        // metric, then a participants header and its options only when a metric is chosen and
        // options exist.
        mListItems.clear();

        mListItems.add(new ListItem(LIST_ITEM_HEADER_CATEGORY, null));

        if(mSpecialEvent.getResults() != null)
        {
            mListItems.add(new ListItem(LIST_ITEM_CUMULATIVE_RESULTS, null));
        }

        for(SpecialEventRaceCriterion metric : mSpecialEvent.getCriteria().getMetrics())
        {
            mListItems.add(new ListItem(LIST_ITEM_CATEGORY, metric));
        }

        if(!mShowCumulativeResults && !mParticipantsOptions.isEmpty())
        {
            mListItems.add(new ListItem(LIST_ITEM_HEADER_PARTICIPANTS, null));

            for(SpecialEventRaceCriterion participant : mParticipantsOptions)
                mListItems.add(new ListItem(LIST_ITEM_PARTICIPANTS, participant));
        }
    }

    private void updateAdapter()
    {
        // Skipped when the fragment is not attached, because the recycler view and activity may
        // not be available.
        if(isAdded())
        {
            if(!mFragmentAnimating)
            {
                mRefreshAdapter = false;

                // The first call creates and attaches the adapter; later calls rebind every row,
                // since the list can change shape after any click.
                if (mAdapter == null)
                {
                    mAdapter = new CriteriaAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                }
                else
                {
                    mAdapter.setListItems(mListItems);
                    mAdapter.notifyDataSetChanged();
                }
            }
            else
            {
                mRefreshAdapter = true;
            }
        }
    }

    private void saveCriteria()
    {
        // Choosing cumulative only sets the flag and leaves the event's selected race as it was.
        if(mShowCumulativeResults)
        {
            mSpecialEvent.setShowCumulativeResults(true);
        }
        else
        {
            mSpecialEvent.setShowCumulativeResults(false);

            // When no participant options exist, -1 is passed as the participants type instead of
            // the stale mCriterionParticipants.
            mSpecialEvent.selectRace(mCriterionMetric, (!mParticipantsOptions.isEmpty() ? mCriterionParticipants : -1));
        }

        dismissFragment();
    }

    @Override
    public String getTAG()
    {
        return TAG;
    }

    @Override
    public int getFragmentContainerType()
    {
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * One row of the list. criterion is null for headers and the cumulative row, and set for
     * metric and participant rows.
     */
    private static class ListItem
    {
        int type;
        SpecialEventRaceCriterion criterion;

        ListItem(final int type, final SpecialEventRaceCriterion criterion)
        {
            this.type = type;
            this.criterion = criterion;
        }
    }

    /**
     * Binds mListItems to three holder classes; selection state is read from the enclosing
     * fragment's fields at bind time.
     */
    private class CriteriaAdapter extends RecyclerView.Adapter<CriteriaHolder>
    {
        private List<ListItem> mListItems;

        private CriteriaAdapter(final List<ListItem> listItems)
        {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public CriteriaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // The three selectable row types share TitleImageViewHolder; unknown types fall back
            // to the footer holder.
            switch (viewType)
            {
                case RECYCLER_VIEW_TYPE_HEADER_CATEGORY:
                case RECYCLER_VIEW_TYPE_HEADER_PARTICIPANTS:
                {
                    return new HeaderViewHolder(layoutInflater, parent);
                }

                case RECYCLER_VIEW_TYPE_CATEGORY:
                case RECYCLER_VIEW_TYPE_CUMULATIVE_RESULTS:
                case RECYCLER_VIEW_TYPE_PARTICIPANTS:
                {
                    return new TitleImageViewHolder(layoutInflater, parent);
                }

                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                {
                    return new FooterViewHolder(layoutInflater, parent);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull CriteriaHolder holder, int position)
        {
            final ListItem listItem = mListItems.get(position);

            // The casts rely on getItemViewType mapping each row type to the view type whose
            // holder class onCreateViewHolder creates; changing one switch without the other gives
            // a ClassCastException.
            switch(listItem.type)
            {
                case LIST_ITEM_HEADER_CATEGORY:
                case LIST_ITEM_HEADER_PARTICIPANTS:
                {
                    final HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
                    headerViewHolder.bind(listItem.type);
                    break;
                }

                case LIST_ITEM_CATEGORY:
                case LIST_ITEM_CUMULATIVE_RESULTS:
                case LIST_ITEM_PARTICIPANTS:
                {
                    final TitleImageViewHolder criteriaViewHolder = (TitleImageViewHolder)holder;
                    criteriaViewHolder.bind(listItem);
                    break;
                }

                case LIST_ITEM_FOOTER:
                default:
                {
                    final FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
                    footerViewHolder.bind();
                    break;
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            switch(mListItems.get(position).type)
            {
                case LIST_ITEM_HEADER_CATEGORY:
                {
                    return RECYCLER_VIEW_TYPE_HEADER_CATEGORY;
                }

                case LIST_ITEM_HEADER_PARTICIPANTS:
                {
                    return RECYCLER_VIEW_TYPE_HEADER_PARTICIPANTS;
                }

                case LIST_ITEM_CATEGORY:
                {
                    return RECYCLER_VIEW_TYPE_CATEGORY;
                }

                case LIST_ITEM_CUMULATIVE_RESULTS:
                {
                    return RECYCLER_VIEW_TYPE_CUMULATIVE_RESULTS;
                }

                case LIST_ITEM_PARTICIPANTS:
                {
                    return RECYCLER_VIEW_TYPE_PARTICIPANTS;
                }

                case LIST_ITEM_FOOTER:
                default:
                {
                    return RECYCLER_VIEW_TYPE_FOOTER;
                }
            }
        }

        public void setListItems(List<ListItem> listItems)
        {
            mListItems = listItems;
        }
    }

    /**
     * Makes the whole row the click target. The base onClick does nothing, so only
     * TitleImageViewHolder reacts; the header and footer also mark their views not clickable.
     */
    private static abstract class CriteriaHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private CriteriaHolder(LayoutInflater layoutInflater, ViewGroup parent, int layout)
        {
            super(layoutInflater.inflate(layout, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override public void onClick(View view) {}
    }

    private class HeaderViewHolder extends CriteriaHolder
    {
        private final TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
        {
            super(layoutInflater, parent, R.layout.complete_recycler_view_item_column_spacer);

            mTitleTextView = itemView.findViewById(R.id.fragment_column_spacer_tv_title);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        /**
         * titleId is the ListItem type. The participants header shows the categories string and
         * the category header shows the rankings filter string.
         */
        private void bind(final int titleId)
        {
            switch (titleId)
            {
                case LIST_ITEM_HEADER_PARTICIPANTS:
                    mTitleTextView.setText(getString(R.string.rankings_filter_categories));
                    break;

                case LIST_ITEM_HEADER_CATEGORY:
                    mTitleTextView.setText(getString(R.string.special_event_rankings_filter));
                    break;

                default:
                    break;
            }
        }
    }

    private class FooterViewHolder extends CriteriaHolder
    {
        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
        {
            super(layoutInflater, parent, R.layout.complete_recycler_view_item_footer);

            itemView.setClickable(false);
        }

        private void bind() {}
    }

    private class TitleImageViewHolder extends CriteriaHolder
    {
        private final TextView mTitleTextView;
        private final ImageView mCheckImageView;

        private ListItem mListItem;

        ImageView getCheckImageView() { return mCheckImageView; }

        private TitleImageViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
        {
            super(layoutInflater, parent, R.layout.complete_recycler_view_item_title_image);

            mTitleTextView = itemView.findViewById(R.id.fragment_title_image_tv_title);
            mCheckImageView = itemView.findViewById(R.id.fragment_title_image_iv_main_image);

            // The check icon is tinted white and starts INVISIBLE rather than GONE, so it keeps
            // its space and titles stay aligned whether or not it is shown.
            mCheckImageView.setImageResource(R.drawable.ic_check);
            mCheckImageView.setColorFilter(
                    ResourcesCompat.getColor(SpecialEventLeadersCriteriaFragment.this.getResources(),
                            R.color.white, null),
                    PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(final ListItem listItem)
        {
            mListItem = listItem;

            switch(mListItem.type)
            {
                case LIST_ITEM_CUMULATIVE_RESULTS:
                {
                    mTitleTextView.setText(SpecialEventLeadersCriteriaFragment.this.getString(R.string.special_event_leaders_filter_checkbox_cumulative_results));

                    if (mShowCumulativeResults)
                        mCheckImageView.setVisibility(View.VISIBLE);
                    else
                        mCheckImageView.setVisibility(View.INVISIBLE);
                    break;
                }

                case LIST_ITEM_CATEGORY:
                {
                    mTitleTextView.setText(Format.get().capitalizeFirstLetter(mListItem.criterion.getName()));

                    // A metric row is checked only while cumulative results are off, so the
                    // cumulative row and a metric row never show a check together.
                    if (mListItem.criterion.getType() == mCriterionMetric && !mShowCumulativeResults)
                        mCheckImageView.setVisibility(View.VISIBLE);
                    else
                        mCheckImageView.setVisibility(View.INVISIBLE);
                    break;
                }

                case LIST_ITEM_PARTICIPANTS:
                {
                    // Names starting with "xx" in any case use capitalizeFirstLetters with 2
                    // instead of capitalizeFirstLetter.
                    if (mListItem.criterion.getName().toLowerCase().startsWith("xx"))
                        mTitleTextView.setText(Format.get().capitalizeFirstLetters(2, mListItem.criterion.getName()));
                    else
                        mTitleTextView.setText(Format.get().capitalizeFirstLetter(mListItem.criterion.getName()));

                    if (mListItem.criterion.getType() == mCriterionParticipants)
                        mCheckImageView.setVisibility(View.VISIBLE);
                    else
                        mCheckImageView.setVisibility(View.INVISIBLE);
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public void onClick(View view)
        {
            // mListItem is set in bind, so a click acts on the row last bound to this holder. Each
            // case changes the fragment's working fields and reruns updateUI to rebuild all rows.
            switch(mListItem.type)
            {
                case LIST_ITEM_CUMULATIVE_RESULTS:
                {
                    mShowCumulativeResults = true;
                    // With metric -1, updateParticipantsOptions finds no matching race in the
                    // usual case, and the participants section disappears.
                    mCriterionMetric = -1;

                    updateUI();
                    break;
                }

                case LIST_ITEM_CATEGORY:
                {
                    mShowCumulativeResults = false;
                    // Picking a metric recomputes the options, which may switch
                    // mCriterionParticipants to the first option when the old choice is not
                    // offered for this metric.
                    mCriterionMetric = mListItem.criterion.getType();

                    updateUI();
                    break;
                }

                case LIST_ITEM_PARTICIPANTS:
                {
                    mShowCumulativeResults = false;
                    mCriterionParticipants = mListItem.criterion.getType();

                    updateUI();
                    break;
                }

                default:
                    break;
            }
        }
    }
}
