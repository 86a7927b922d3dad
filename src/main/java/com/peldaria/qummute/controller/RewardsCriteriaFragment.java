/*
 * Shows the rewards sort choices as a checkmark list and saves the chosen sort back to the shared
 * Rewards criteria. onResume rebuilds the rows, and updateAdapter binds them to the RecyclerView,
 * waiting until any transition animation has ended. Tapping a sort row changes the fragment's
 * working RewardsCriteria; the distance sorts first need a valid user location. The Save menu item
 * passes the working criteria to Rewards only if they differ, then closes the fragment.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Rewards;
import com.peldaria.qummute.model.RewardsCriteria;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

public class RewardsCriteriaFragment extends BaseFragment
{
    // Log
    private static final String TAG = "QM_RewardsCriteriaFrag";

    /**
     * Value returned by getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    // Recycler
    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    /**
     * View types that getItemViewType returns and onCreateViewHolder switches on. They are
     * separate from the ListItem types below; getItemViewType maps one set to the other.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 4;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 5;

    // List items
    private static final int LIST_ITEM_HEADER_SORT = 6;
    /**
     * Values stored in ListItem.type. onBindViewHolder casts the holder according to these, so
     * each must map to the matching holder class in getItemViewType.
     */
    private static final int LIST_ITEM_SORT = 7;
    private static final int LIST_ITEM_FOOTER = 8;

    /**
     * True from the start to the end of a transition animation loaded in onCreateAnimation. While
     * set, updateAdapter does not touch the adapter.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter was called during an animation, so onAnimationEnd knows to run the
     * refresh it skipped.
     */
    private boolean mRefreshAdapter;

    private List<ListItem> mListItems;
    /**
     * Working criteria that row taps change. Rewards receives a new RewardsCriteria built from it
     * only in saveCriteria.
     */
    private RewardsCriteria mCriteria;

    private RecyclerView mRecyclerView;
    private CriteriaAdapter mAdapter;
    
    // Dialogs
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Built the first time they are needed, then reused on later taps. onDestroyView dismisses and
     * clears them, so the next view builds new ones.
     */
    private AlertDialog mErrorSelectingSortDistanceHomeDialog;
    private AlertDialog mErrorSelectingSortDistanceOrgDialog;
    
    // Options Menu
    private Menu mOptionsMenu;
    /**
     * Re-read on every menu inflation, so onMenuItemSelected compares against the item in the
     * current menu.
     */
    private MenuItem mSaveMenuItem;    

    public static RewardsCriteriaFragment newInstance()
    {
        return new RewardsCriteriaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Starts from the criteria Rewards currently holds, so the list opens with the active sort
        // checked.
        mCriteria = new RewardsCriteria(Rewards.get(getActivity()).getCriteria());
        mListItems = new ArrayList<ListItem>();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    { 
        View view = inflater.inflate(R.layout.fragment_criteria_list, container, false);
        
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.rewards_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeContainer = view.findViewById(R.id.swipe_container);
        swipeContainer.setEnabled(false);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        
        ProgressBar progressBar = view.findViewById(R.id.system_activity_progress);
        progressBar.setVisibility(View.INVISIBLE);

        // Create the menu for the fragment (and not the activity).
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                boolean menuItemSelected = false;

                // Compares references, not ids, so only the item from the latest inflation in
                // updateOptionsMenu matches.
                if(menuItem == mSaveMenuItem)
                {
                    menuItemSelected = true;
                    saveCriteria();
                }

                return menuItemSelected;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Called from onCreateMenu and again in onResume. It does nothing until the menu provider has
     * given a Menu.
     */
    private void updateOptionsMenu()
    {
        if(getActivity() != null)
        {
            if(mOptionsMenu != null)
            {
                // Clearing first keeps repeated calls from stacking duplicate Save items.
                mOptionsMenu.clear();

                getActivity().getMenuInflater().inflate(R.menu.fragment_rewards_criteria, mOptionsMenu);

                // Save menu item
                mSaveMenuItem = mOptionsMenu.findItem(R.id.action_save);

                if(mSaveMenuItem != null)
                {
                    mSaveMenuItem.setTitle(getString(R.string.action_save));
                }
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // A nextAnim of 0 means no animation resource, so the superclass result is used and the
        // animating flag stays false.
        if(nextAnim > 0)
        {
            // There is an animation resource passed in for this transition. Load and set a listener
            // to get notified when the animation is over so a pending adapter refresh can run.
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mFragmentAnimating = false;

                    // Applies a refresh that updateAdapter put off while the animation ran. For
                    // example, onResume during an enter animation only sets mRefreshAdapter; the
                    // list appears here.
                    if(mRefreshAdapter)
                    {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            return anim;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();

        showActionBar();
        updateOptionsMenu();
        setTitle();
        
        // The list is rebuilt on each resume. Clearing it first stops the rows from doubling after
        // a pause and resume.
        mListItems.clear();
        
        // Header and footer rows use -1 as their id. They are never checked against the sort,
        // because only TitleImageViewHolder compares ids.
        mListItems.add(new ListItem(LIST_ITEM_HEADER_SORT, -1, getString(R.string.title_fragment_rewards_criteria_sort)));
        mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.SORT_DEFAULT, getString(R.string.title_fragment_rewards_criteria_sort_default)));
        // These ids are what mCriteria.setSort receives and getSort is compared with. onClick
        // gives special handling to 2004 and 2005.
        mListItems.add(new ListItem(LIST_ITEM_SORT, 2004, getString(R.string.title_fragment_rewards_criteria_sort_distance_home)));
        mListItems.add(new ListItem(LIST_ITEM_SORT, 2005, getString(R.string.title_fragment_rewards_criteria_sort_distance_orgloc)));
        mListItems.add(new ListItem(LIST_ITEM_SORT, 2001, getString(R.string.title_fragment_rewards_criteria_sort_expires)));
        mListItems.add(new ListItem(LIST_ITEM_SORT, 2006, getString(R.string.title_fragment_rewards_criteria_sort_newest)));
        mListItems.add(new ListItem(LIST_ITEM_SORT, 2007, getString(R.string.title_fragment_rewards_criteria_sort_oldest)));
        mListItems.add(new ListItem(LIST_ITEM_SORT, 2008, getString(R.string.title_fragment_rewards_criteria_sort_highest_rent)));
        mListItems.add(new ListItem(LIST_ITEM_SORT, 2009, getString(R.string.title_fragment_rewards_criteria_sort_lowest_rent)));
        mListItems.add(new ListItem(LIST_ITEM_SORT, 2013, getString(R.string.title_fragment_rewards_criteria_sort_least_reservations)));
        // The footer has no name; its holder's bind ignores the item.
        mListItems.add(new ListItem(LIST_ITEM_FOOTER, -1, null));
        
        updateUI();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Hides the activity dialog when leaving the screen. onDestroyView later dismisses it for
        // good.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Dismisses every dialog tied to this view's activity before the view goes away. The error
        // dialogs are set to null so the lazy check in onClick rebuilds them.
        mSystemActivityDialog.dismiss();

        if(mErrorSelectingSortDistanceHomeDialog != null)
        {
            mErrorSelectingSortDistanceHomeDialog.dismiss();
            mErrorSelectingSortDistanceHomeDialog = null;
        }

        if(mErrorSelectingSortDistanceOrgDialog != null)
        {
            mErrorSelectingSortDistanceOrgDialog.dismiss();
            mErrorSelectingSortDistanceOrgDialog = null;
        }
    }

    private void setTitle()
    {
        if(getActivity() != null)
        {
            getActivity().setTitle(getString(R.string.title_fragment_rewards_criteria));
        }
    }
    
    private void updateUI()
    {
        updateAdapter();
    }

    /**
     * Does nothing if the fragment is detached. During an animation it only records a pending
     * refresh. Otherwise it creates the adapter once, reattaches it to a new RecyclerView, or
     * tells it the data changed.
     */
    private void updateAdapter()
    {
        if(isAdded())
        {
            if (!mFragmentAnimating)
            {
                mRefreshAdapter = false;

                if (mAdapter == null)
                {
                    mAdapter = new CriteriaAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                }
                else
                {
                    // mAdapter outlives the view, but a RecyclerView inflated in a later
                    // onCreateView starts with no adapter, so the existing adapter is attached
                    // again here.
                    if (mRecyclerView.getAdapter() == null)
                    {
                        mAdapter.setListItems(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    else
                    {
                        mAdapter.setListItems(mListItems);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
            else
            {
                mRefreshAdapter = true;
            }
        }
    }
    
    /**
     * Called from the Save menu item. The equality check avoids replacing Rewards' criteria when
     * the user only looked. The fragment closes either way.
     */
    private void saveCriteria()
    {
        // If the criteria changed, store a copy in the Rewards object.
        if(!Rewards.get(getActivity()).getCriteria().isEqualToRewardsCriteria(mCriteria))
        {
            Rewards.get(getActivity()).setCriteria(new RewardsCriteria(mCriteria));
        }

        dismissFragment();
    }
    
    /**
     * Reached from the Yes button of a location error dialog. It acts only when the rewards tab is
     * selected and its current fragment is a RewardsFragment: that fragment is flagged to open the
     * profile, then this one is dismissed. In any other case, nothing happens and this screen
     * stays open.
     */
    private void showProfile()
    {
        if(getActivity() != null)
        {
            BottomNavActivity activity = (BottomNavActivity)getActivity();
            
            if((activity != null) && (activity.rewardsTabSelected()))
            {
                BaseFragment baseFragment = activity.currentRewardsFragment();

                if(baseFragment instanceof RewardsFragment)
                {
                    RewardsFragment rewardsFragment = (RewardsFragment)baseFragment;

                    rewardsFragment.setGotoProfile(true);
                    dismissFragment();
                }
            }
        }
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
    
    // VIEW HOLDERS

    private abstract static class CriteriaHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * Every row gets this holder as its click listener. Subclasses that must not respond turn
         * clickability off after this constructor runs.
         */
        private CriteriaHolder(LayoutInflater inflater, ViewGroup parent, int resourceID)
        {
            super(inflater.inflate(resourceID, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * Does nothing by default; only TitleImageViewHolder overrides it.
         */
        @Override
        public void onClick(View v)
        {
        }
    }
    
    private class HeaderViewHolder extends CriteriaHolder
    {
        private final TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            super(inflater, parent, R.layout.list_item_title);

            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            
            // Must come after the super constructor, because setting a click listener makes the
            // view clickable again.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind(ListItem listItem)
        {
            if (listItem != null)
            {
                mTitleTextView.setText(listItem.name);
            }
        }
    }
    
    private class FooterViewHolder extends CriteriaHolder
    {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            super(inflater, parent, R.layout.list_item_line_separator);

            itemView.setClickable(false);
        }

        private void bind()
        {
        }
    }

    /**
     * A sort option row with a title and a check image. The check shows when the row's id equals
     * the working criteria's sort.
     */
    private class TitleImageViewHolder extends CriteriaHolder
    {
        private final TextView mTitleTextView;
        private final ImageView mCheckImageView;
        private ListItem mListItem;

        ImageView getCheckImageView()
        {
            return mCheckImageView;
        }

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            super(inflater, parent, R.layout.list_item_title_image_indented);

            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            mCheckImageView = itemView.findViewById(R.id.image_view);
            // The check is always present but starts invisible, so showing or hiding it never
            // changes the row's layout.
            mCheckImageView.setImageResource(R.drawable.ic_check_grey600_24dp);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.greyDarker, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(ListItem listItem)
        {
            // The tag marks the view as a sort row. The refresh loop in onClick uses it to find
            // rows whose checkmark may need changing.
            itemView.setTag(listItem);

            if (listItem != null)
            {
                mListItem = listItem;
                
                mTitleTextView.setText(listItem.name);

                updateSortSelection();
            }
        }

        @Override
        public void onClick(View v)
        {
            // mListItem is null until the first bind with a non-null item, so a tap before that is
            // ignored.
            if (mListItem != null)
            {
                switch (mListItem.id)
                {
                    // Sort by distance from home
                    case 2004:
                    {
                        // If user has a valid home location entered and selected it to sort by
                        // it will be used when calculating the distance values to determine sort.

                        if(User.get(getActivity()).validHomeLocation())
                        {
                            // The sort changes only when the location is valid. Otherwise the
                            // previous sort stays checked and the dialog is shown.
                            mCriteria.setSort(mListItem.id);
                        }
                        else if(getActivity() != null)
                        {
                            // If the home location is not valid, inform the user
                            // that it is required to use this feature.
                            if (mErrorSelectingSortDistanceHomeDialog == null)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.title_fragment_rewards_error_criteria_sort_distance_home));
                                builder.setMessage(getString(R.string.message_fragment_rewards_error_criteria_sort_distance_home));
                                builder.setNegativeButton(android.R.string.cancel, null);
                                builder.setPositiveButton(getString(R.string.alert_dialog_list_item_text_yes), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showProfile();
                                    }
                                });
                                mErrorSelectingSortDistanceHomeDialog = builder.create();
                            }
                            
                            mErrorSelectingSortDistanceHomeDialog.show();
                        }
                        break;
                    }
                    // Sort by distance from organization location
                    case 2005:
                    {
                        // If user has a valid organization location entered and selected it to sort by
                        // it will be used when calculating the distance values to determine sort.

                        if(User.get(getActivity()).validOrgLocation())
                        {
                            // Same rule as the home case, using the organization location check.
                            mCriteria.setSort(mListItem.id);
                        }
                        else if(getActivity() != null)
                        {
                            // If the organization location is not valid, inform the user
                            // that it is required to use this feature.
                            if (mErrorSelectingSortDistanceOrgDialog == null)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.title_fragment_rewards_error_criteria_sort_distance_orgloc));
                                builder.setMessage(getString(R.string.message_fragment_rewards_error_criteria_sort_distance_orgloc));
                                builder.setNegativeButton(android.R.string.cancel, null);
                                builder.setPositiveButton(getString(R.string.alert_dialog_list_item_text_yes), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showProfile();
                                    }
                                });
                                mErrorSelectingSortDistanceOrgDialog = builder.create();
                            }
                            
                            mErrorSelectingSortDistanceOrgDialog.show();
                        }
                        break;
                    }
                    default:
                    {
                        // Every other sort id is accepted without conditions.
                        mCriteria.setSort(mListItem.id);
                    }
                }

                // Update selections on all visible list items.
                for(int i = 0; i < mRecyclerView.getChildCount(); i++)
                {
                    View view = mRecyclerView.getChildAt(i);

                    // Header and footer views have no ListItem tag, so they are skipped. Rows that
                    // are off screen pick up the new check when they are bound again.
                    if(view.getTag() instanceof ListItem)
                    {
                        RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(view);

                        if(holder instanceof TitleImageViewHolder)
                        {
                            ((TitleImageViewHolder)holder).updateSortSelection();
                        }
                    }
                }
            }
        }

        /**
         * Shared by bind and by the refresh loop in onClick. It sets visibility in both cases, so
         * a recycled view never keeps a stale check.
         */
        void updateSortSelection()
        {
            if(mListItem != null)
            {
                if(mListItem.id == mCriteria.getSort())
                {
                    mCheckImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mCheckImageView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
    // ADAPTER
    
    private class CriteriaAdapter extends RecyclerView.Adapter<CriteriaHolder>
    {
        /**
         * Points to the fragment's list, not its own copy. onResume clears and refills that list
         * before updateAdapter asks for a redraw.
         */
        private List<ListItem> mListItems;

        private CriteriaAdapter(List<ListItem> listItems)
        {
            mListItems = listItems;
        }

        /**
         * The default branch also catches view types not listed here. For example, the footer's
         * view type 8 from getItemViewType lands there and gets a FooterViewHolder.
         */
        @Override
        public CriteriaHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            CriteriaHolder holder;

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch(viewType)
            {
                case RECYCLER_VIEW_TYPE_HEADER:
                {
                    holder = new HeaderViewHolder(inflater, parent);
                    break;
                }
                case RECYCLER_VIEW_TYPE_TITLE:
                {
                    holder = new TitleImageViewHolder(inflater, parent);
                    break;
                }
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                {
                    holder = new FooterViewHolder(inflater, parent);
                    break;
                }
            }
            
            return holder;
        }

        /**
         * The casts rely on getItemViewType having picked the holder class from the same item
         * type. If the two mappings disagree, the cast throws a ClassCastException.
         */
        @Override
        public void onBindViewHolder(CriteriaHolder holder, int position)
        {
            ListItem listItem = mListItems.get(position);
            
            switch(listItem.type)
            {
                case LIST_ITEM_HEADER_SORT:
                {
                    ((HeaderViewHolder)holder).bind(listItem);
                    break;
                }
                case LIST_ITEM_SORT:
                {
                    ((TitleImageViewHolder)holder).bind(listItem);
                    break;
                }
                default:
                {
                    ((FooterViewHolder)holder).bind();
                    break;
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return mListItems.size();
        }

        /**
         * For example, a header item (type 6) becomes view type 1 and a sort item (type 7) becomes
         * 4. The footer returns 8, which onCreateViewHolder handles in its default branch.
         */
        @Override
        public int getItemViewType(int position)
        {
            int viewType;
            
            ListItem listItem = mListItems.get(position);
            
            switch(listItem.type)
            {
                case LIST_ITEM_HEADER_SORT:
                {
                    viewType = RECYCLER_VIEW_TYPE_HEADER;
                    break;
                }
                case LIST_ITEM_SORT:
                {
                    viewType = RECYCLER_VIEW_TYPE_TITLE;
                    break;
                }
                default:
                {
                    viewType = LIST_ITEM_FOOTER;
                    break;
                }
            }
            
            return viewType;
        }

        /**
         * Only swaps the list reference; the caller must then attach the adapter or call
         * notifyDataSetChanged.
         */
        void setListItems(List<ListItem> listItems)
        {
            mListItems = listItems;
        }
    }
    
    /**
     * One row of the list. type chooses the holder, id is the sort value for sort rows and -1 for
     * the header and footer, and name is the shown title, null for the footer.
     */
    private static class ListItem
    {
        int type;
        int id;
        String name;
        
        ListItem(int type, int id, String name)
        {
            this.type = type;
            this.id = id;
            this.name = name;
        }
    }
}
