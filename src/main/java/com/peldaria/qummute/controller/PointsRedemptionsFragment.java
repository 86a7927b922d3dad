/*
 * Shows a points summary list with header, points awarded, rewards redeemed, new balance and
 * footer rows, built only once the user's points balance has an update date. On resume it may
 * first open a detail screen chosen by the creation arguments, then starts a balance fetch behind
 * a loading dialog and rebuilds the rows from the user's current data. EventBus messages from User
 * then hide the dialog and refresh the list, or show an error whose OK closes the screen. The
 * adapter is created only when no fragment transition animation is running; otherwise creation
 * waits until the animation ends. Each row kind has one cached view holder field, cleared when the
 * view is destroyed.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PointsRedemptionsFragment extends BaseFragment {

    private static final String TAG = "QM_PointsRedemptionsFr";

    /**
     * Keys for the two booleans written by newInstance and read back in onCreate.
     */
    private static final String ARGUMENT_GOTO_REWARDS_REDEEMED = "go_to_rewards_redeemed";
    private static final String ARGUMENT_GOTO_POINTS_AWARDED = "go_to_points_awarded";

    /**
     * Captured in the menu provider's onCreateMenu; updateOptionsMenu clears it so this screen
     * shows no options items.
     */
    private Menu mOptionsMenu;

    /**
     * Set when updateAdapter had to postpone creating the adapter because an animation was
     * running; onAnimationEnd checks it.
     */
    private boolean mRefreshAdapter;
    private boolean mGotoRewardsRedeemed;
    private boolean mGotoPointsAwarded;
    private boolean mFragmentAnimating;

    private RecyclerView mRecyclerView;
    private PointsRedemptionsAdapter mAdapter;
    private ProgressBar mRecyclerProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private TextView mEmptyListTextView;

    /**
     * Ordered row kinds (LIST_ITEM_* values). The adapter is given this same list object, so the
     * clear and add calls in updateSectionsAndTitle change the adapter's data directly, and the
     * adapter must then be notified.
     */
    private List<Integer> mListItems;

    /**
     * View type codes kept apart from the LIST_ITEM_* codes; getItemViewType maps list item 1 to 5
     * onto view type 6 to 10.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 6;
    private static final int RECYCLER_VIEW_TYPE_POINTS_AWARDED = 7;
    private static final int RECYCLER_VIEW_TYPE_POINTS_REDEEMED = 8;
    private static final int RECYCLER_VIEW_TYPE_BALANCE = 9;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 10;

    private static final int LIST_ITEM_HEADER = 1;
    private static final int LIST_ITEM_POINTS_AWARDED = 2;
    private static final int LIST_ITEM_POINTS_REDEEMED = 3;
    private static final int LIST_ITEM_BALANCE = 4;
    private static final int LIST_ITEM_FOOTER = 5;

    /**
     * One holder per row kind, reused by onCreateViewHolder instead of inflating a new one. This
     * works because each kind appears at most once in mListItems. onBindViewHolder binds these
     * fields rather than its holder argument, which is the same object.
     */
    private HeaderViewHolder mHeaderView;
    private TitleDetailViewHolder mAwardedView;
    private TitleDetailViewHolder mRedeemedView;
    private TitleDetailViewHolder mBalanceView;
    private FooterViewHolder mFooterView;

    /**
     * Built on first use in showPointsBalanceDialog and reused afterwards.
     */
    private AlertDialog mPointsBalanceDialog;

    private SystemActivityDialog mSystemActivityDialog;

    /**
     * The flags pick a detail screen that onResume opens first; if both are true, points awarded
     * wins because it is checked first.
     */
    public static PointsRedemptionsFragment newInstance(final boolean isRewardsRedeemCall,
                                                        final boolean gotoPointsAwardedFragment){
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_GOTO_REWARDS_REDEEMED, isRewardsRedeemCall);
        args.putBoolean(ARGUMENT_GOTO_POINTS_AWARDED, gotoPointsAwardedFragment);
        PointsRedemptionsFragment fragment = new PointsRedemptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Without arguments both flags stay false and no detail screen is opened.
        if(args != null){
            mGotoRewardsRedeemed = args.getBoolean(ARGUMENT_GOTO_REWARDS_REDEEMED);
            mGotoPointsAwarded = args.getBoolean(ARGUMENT_GOTO_POINTS_AWARDED);
        }

        // Created once per fragment instance, so it outlives view recreation along with mAdapter.
        mListItems = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Register with EventBus
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        matchActivityBackgroundColor(view);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.pull_to_refresh);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        // Starts a refresh only when no balance request is already running. If one is running, the
        // spinner is stopped only while the progress bar is visible; otherwise it keeps spinning
        // until a balance message arrives.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!User.get(getActivity()).isGettingPointsBalance()) {
                    refreshPointsBalance();
                } else{
                    //If the progress bar is showing, close the pull to refresh view.
                    if((mRecyclerProgressBar != null) &&
                            (mRecyclerProgressBar.getVisibility() == View.VISIBLE)){
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        mEmptyListTextView = view.findViewById(R.id.no_items_text_view);

        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        // Visible from the start; updateProgressBar later sets its visibility from
        // User.isGettingProfile.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        //Dialog to show loading status
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Bound to the view lifecycle, so the provider is removed when the view is destroyed.
        // onMenuItemSelected returns false, so this screen handles no menu items.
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
     * Does nothing until onCreateMenu has stored the menu or while the fragment has no activity.
     */
    private void updateOptionsMenu(){
        if(getActivity() != null) {
            if(mOptionsMenu != null){
                mOptionsMenu.clear();
            }

        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource, so the base class handles the transition
        // and the animating flag is never set.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Retries the adapter creation that updateAdapter postponed during the
                    // animation.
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
        // All resume work depends on updateTripsFragment, inherited from BaseFragment, returning
        // true.
        if(updateTripsFragment()) {
            showActionBar();
            updateOptionsMenu();
            // The show methods clear their flag, so the redirect happens once and returning to
            // this screen does not open the detail screen again. The fetch below still runs.
            if(mGotoPointsAwarded) {
                showPointsAwarded();
            } else if(mGotoRewardsRedeemed){
                showPointsRedeemed();
            }
            // The fetch result arrives through the subscribed handlers. Meanwhile the rows are
            // built from the data User already holds, so an earlier balance is shown at once and
            // replaced when the success message arrives.
            fetchPoints();
            setTitle();
            updateSectionsAndTitle();
            updateUI();
        }
    }

    @Override
    public void onPause() {
        // The loading dialog is hidden here but kept for reuse; onDestroyView dismisses it.
        super.onPause();
        //Hide the system activity dialog
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detach the retained adapter so it no longer references the destroyed view.
        mRecyclerView.setAdapter(null);

        mHeaderView = null;
        mAwardedView = null;
        mRedeemedView = null;
        mBalanceView = null;
        mFooterView = null;

        //Dismiss the system activity dialog
        mSystemActivityDialog.dismiss();

        //Un-register from EventBus
        EventBus.getDefault().unregister(this);
    }

    private void fetchPoints(){
        // The initial load shows the loading dialog; pull to refresh goes through
        // refreshPointsBalance and shows only the swipe spinner.
        mSystemActivityDialog.showLoading(false);

        User.get(getActivity()).fetchPointsBalance(getActivity());
    }

    private void refreshPointsBalance(){
        //Refresh the points for the user.
        User.get(getActivity()).refreshPoints(getActivity());
    }

    /**
     * Delivered on the main thread, so views can be updated here. It stops both kinds of loading
     * indicator, then rebuilds the rows and redraws the list.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onGotPointsBalanceMessage(User.GotPointsBalanceMessage message){
        mSwipeRefreshLayout.setRefreshing(false);
        //Hide the system activity dialog
        mSystemActivityDialog.hide();
        updateSectionsAndTitle();
        updateUI();
    }

    /**
     * On failure the loading indicators are stopped and an alert is shown. Its OK button closes
     * this whole screen, not just the alert.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onFailedToGetPointsBalanceMessage(User.FailedToGetPointsBalanceMessage message){
        //Hide the system activity dialog
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.points_error_title));
        builder.setMessage(getString(R.string.points_error_message));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissFragment();
            }
        });
        builder.show();
    }

    /**
     * Rebuilds the row list only; no title is set here. With a balance update date the list
     * becomes [1, 2, 3, 4, 5], which maps to view types [6, 7, 8, 9, 10]. Without one it stays
     * empty and updateAdapter then does nothing.
     */
    private void updateSectionsAndTitle(){
        mListItems.clear();
        //Add the points fragment content
        if(User.get(getActivity()).getPointsBalancedUpdatedDate() != null) {
            mListItems.add(LIST_ITEM_HEADER);
            mListItems.add(LIST_ITEM_POINTS_AWARDED);
            mListItems.add(LIST_ITEM_POINTS_REDEEMED);
            mListItems.add(LIST_ITEM_BALANCE);
            mListItems.add(LIST_ITEM_FOOTER);
        }
    }

    private void setTitle(){
        // Only sets the title under the same updateTripsFragment check used in onResume, and only
        // while attached to an activity.
        if(updateTripsFragment()) {
            if(getActivity() != null) {
                getActivity().setTitle(getString(R.string.nav_points_title));
            }
        }
    }

    private void updateUI(){
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar(){
        // Both branches clear the empty list text; only the progress bar visibility depends on
        // whether the profile is being fetched.
        if(User.get(getActivity()).isGettingProfile()){
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        } else {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Updates the adapter with the points fragment info for the user
     */
    private void updateAdapter(){
        // An empty list or a detached fragment skips the update. The first call creates and
        // attaches the adapter, unless an animation is running, in which case creation waits for
        // onAnimationEnd. Later calls reuse the adapter.
        if(isAdded() && mListItems != null && !mListItems.isEmpty()) {
            if (mAdapter == null) {
                if(!mFragmentAnimating) {
                    mAdapter = new PointsRedemptionsAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else{
                    mRefreshAdapter = true;
                }
            } else {
                // Usually the same list object the adapter already holds, since mListItems is
                // never replaced.
                mAdapter.setListItems(mListItems);
                // After the view is recreated the new RecyclerView has no adapter, so the retained
                // one is attached again instead of being notified.
                if(mRecyclerView.getAdapter() == null){
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showPointsAwarded(){
        // Cleared before navigating so onResume does not redirect again when the user comes back.
        mGotoPointsAwarded = false;
        showFragment(PointsAwardedFragment.newInstance(), false);
    }

    private void showPointsRedeemed(){
        mGotoRewardsRedeemed = false;
        showFragment(PointsRedeemedFragment.newInstance(), false);
    }

    private void showPointsBalanceDialog(){
        if(mPointsBalanceDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.points_balance_redeem_title));
            builder.setMessage(getString(R.string.points_balance_redeem_text));

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(getString(R.string.cd_rewards), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showRewards();
                }
            });

            mPointsBalanceDialog = builder.create();
        }
        mPointsBalanceDialog.show();
    }

    private void showRewards(){
        // The cast assumes the host is a BottomNavActivity; any other host would throw here before
        // the null check. The back stack is cleared first, then the bottom navigation switches to
        // the rewards screen.
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        clearBackStack();
        RewardsFragment fragment = RewardsFragment.newInstance(false, -1, -1);
        if(activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Inflates the given layout and registers itself as its item's click listener; bind stores the
     * row kind as the item view's tag.
     */
    private abstract static class PointsRedemptionsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private PointsRedemptionsViewHolder(LayoutInflater inflater, ViewGroup parent, final int resWViewHolder){
            super(inflater.inflate(resWViewHolder, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(final int listItemType){
            itemView.setTag(listItemType);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private class PointsRedemptionsAdapter extends RecyclerView.Adapter<PointsRedemptionsViewHolder>{
        List<Integer> mListItems;

        private PointsRedemptionsAdapter(List<Integer> listItems){
            mListItems = listItems;
        }

        @NonNull
        @Override
        public PointsRedemptionsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            if (viewType == RECYCLER_VIEW_TYPE_HEADER) {
                if(mHeaderView == null){
                    mHeaderView = new HeaderViewHolder(inflater, parent);
                }
                return mHeaderView;
            } else if(viewType == RECYCLER_VIEW_TYPE_POINTS_AWARDED){
                if(mAwardedView == null){
                    mAwardedView = new TitleDetailViewHolder(inflater, parent, LIST_ITEM_POINTS_AWARDED);
                }
                return mAwardedView;
            } else if(viewType == RECYCLER_VIEW_TYPE_POINTS_REDEEMED){
                if(mRedeemedView == null){
                    mRedeemedView = new TitleDetailViewHolder(inflater, parent, LIST_ITEM_POINTS_REDEEMED);
                }
                return mRedeemedView;
            } else if(viewType == RECYCLER_VIEW_TYPE_BALANCE){
                if(mBalanceView == null){
                    mBalanceView = new TitleDetailViewHolder(inflater, parent, LIST_ITEM_BALANCE);
                }
                return mBalanceView;
            }
            if (mFooterView == null) {
                mFooterView = new FooterViewHolder(inflater, parent);
            }
            return mFooterView;
        }

        @Override
        public void onBindViewHolder(@NonNull PointsRedemptionsViewHolder holder, int position) {
            // Reads the row kind at this position and binds the matching cached holder. The title
            // rows also receive their position, which their bind and onClick rely on.
            final int listItemType = mListItems.get(position);
            switch(listItemType){
                case LIST_ITEM_HEADER:
                    mHeaderView.bind(listItemType);
                    break;
                case LIST_ITEM_POINTS_AWARDED:
                    mAwardedView.bind(listItemType, position);
                    break;
                case LIST_ITEM_POINTS_REDEEMED:
                    mRedeemedView.bind(listItemType, position);
                    break;
                case LIST_ITEM_BALANCE:
                    mBalanceView.bind(listItemType, position);
                    break;
                default:
                    mFooterView.bind(listItemType);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // For example, position 3 holds LIST_ITEM_BALANCE (4) and so gets
            // RECYCLER_VIEW_TYPE_BALANCE (9); any unknown kind becomes the footer type.
            final int listItemType = mListItems.get(position);
            switch(listItemType){
                case LIST_ITEM_HEADER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_POINTS_AWARDED:
                    return RECYCLER_VIEW_TYPE_POINTS_AWARDED;
                case LIST_ITEM_POINTS_REDEEMED:
                    return RECYCLER_VIEW_TYPE_POINTS_REDEEMED;
                case LIST_ITEM_BALANCE:
                    return RECYCLER_VIEW_TYPE_BALANCE;
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        public void setListItems(List<Integer> listItems){
            mListItems = listItems;
        }
    }

    private class HeaderViewHolder extends PointsRedemptionsViewHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent){
            super(inflater, parent, R.layout.header_points_summary);
            // setOnClickListener in the base constructor makes the item clickable, so this
            // clickable reset must come after it for the header to ignore taps.
            TextView textView = itemView.findViewById(R.id.header_text);
            itemView.setClickable(false);
            textView.setClickable(false);
            textView.setText(getString(R.string.points_summary_header));
        }

        private void bind(final int listItemType){
            super.bind(listItemType);
        }
    }

    /**
     * A row showing a fixed title and a points value. The constructor chooses the title and
     * background from the row kind, and only the balance row gets the accent background.
     */
    private class TitleDetailViewHolder extends PointsRedemptionsViewHolder {
        private final TextView mDetailTextView;
        private TitleDetailViewHolder(LayoutInflater inflater, ViewGroup parent, final int listItemType){
            super(inflater, parent, R.layout.item_points_summary);
            itemView.setOnClickListener(this);
            TextView titleTextView = itemView.findViewById(R.id.title_text_view);
            mDetailTextView = itemView.findViewById(R.id.detail_text_view);

            ConstraintLayout constraintLayout = itemView.findViewById(R.id.item_background);
            if(getActivity() != null){
                constraintLayout.setBackgroundColor(getActivity().getColor(R.color.colorTransparent));
            }

            if (listItemType == LIST_ITEM_POINTS_AWARDED) {
                titleTextView.setText(getString(R.string.points_awarded_title));
            } else if (listItemType == LIST_ITEM_POINTS_REDEEMED) {
                titleTextView.setText(getString(R.string.rewards_redeemed_title));
            } else if (listItemType == LIST_ITEM_BALANCE) {
                if(getActivity() != null){
                    constraintLayout.setBackgroundColor(getActivity().getColor(R.color.colorSlightAccent));
                }
                titleTextView.setText(getString(R.string.new_points_balance));
            }
        }

        /**
         * The tag set by the base bind is overwritten with the position, so onClick reads a
         * position, not a row kind. With the header at 0, positions 1, 2 and 3 are awarded,
         * redeemed and balance. For example, 0 points redeemed shows in the primary text color,
         * while any value above 0 shows in green.
         */
        private void bind(final int listItemType, final int position){
            super.bind(listItemType);
            itemView.setTag(position);
            if (position == 1) {
                mDetailTextView.setText(Format.get().points(User.get(getActivity()).getPointsAwarded()));

                if (getActivity() != null) {
                    mDetailTextView.setTextColor(User.get(getActivity()).getPointsAwarded() > 0 ?
                            getActivity().getColor(R.color.colorGreen) :
                            getActivity().getColor(R.color.textColorPrimary));
                }
            } else if (position == 2) {
                mDetailTextView.setText(Format.get().points(User.get(getActivity()).getPointsRedeemed()));

                if (getActivity() != null) {
                    mDetailTextView.setTextColor(User.get(getActivity()).getPointsRedeemed() > 0 ?
                            getActivity().getColor(R.color.colorGreen) :
                            getActivity().getColor(R.color.textColorPrimary));
                }
            } else if (position == 3) {
                mDetailTextView.setText(Format.get().points(User.get(getActivity()).getPointsBalance()));

                if (getActivity() != null) {
                    mDetailTextView.setTextColor(User.get(getActivity()).getPointsBalance() > 0 ?
                            getActivity().getColor(R.color.colorGreen) :
                            getActivity().getColor(R.color.textColorPrimary));
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Uses the position stored by bind. Each row acts only when its value is above 0:
            // awarded and redeemed open their detail screens, and the balance shows the redeem
            // dialog.
            int position = (Integer) view.getTag();
            if (position == 1) {
                if(User.get(getActivity()).getPointsAwarded() > 0) {
                    showPointsAwarded();
                }
            } else if (position == 2) {
                if(User.get(getActivity()).getPointsRedeemed() > 0) {
                    showPointsRedeemed();
                }
            } else if (position == 3) {
                if(User.get(getActivity()).getPointsBalance() > 0) {
                    showPointsBalanceDialog();
                }
            }
        }
    }

    private class FooterViewHolder extends PointsRedemptionsViewHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent){
            super(inflater, parent, R.layout.footer_points_summary);
            // Placed after the base constructor's setOnClickListener, which makes the item
            // clickable, so the footer ignores taps.
            itemView.setClickable(false);
        }

        private void bind(final int listItemType){
            super.bind(listItemType);
        }
    }
}
