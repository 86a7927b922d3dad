/*
 * Shows the rewards screen as one RecyclerView whose rows come from a flat mixed list, mListItems,
 * holding Integer marker values, CategoryItem rows and Reward rows. On resume, a logged-in user
 * may first be sent to the password screen, the profile screen or a preselected reward. Otherwise
 * a chain of EventBus messages fetches the profile, then the points balance, then the rewards, and
 * for a guest in a branded app with an operating region, the welcome regions as well. Each
 * completion rebuilds the rows through updateSectionsAndTitle, which filters the shared Rewards
 * store into a per-category cache for the selected category id. updateUI then refreshes the title,
 * the progress bar and the adapter. NewRewardAdapter maps each list entry to a view-type constant
 * and a holder; tapping a category row rewrites the shared criteria and rebuilds the list, and
 * adapter refreshes wait until the fragment's transition animation ends.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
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

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.Rewards;
import com.peldaria.qummute.model.RewardsCriteria;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.WelcomeRegions;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on the hosting activity being a BottomNavActivity, because every navigation helper below
 * casts getActivity() to that type.
 */
public class RewardsFragment extends BaseFragment {

    public static final String TAG = "QM_RewardsFragment";

    /**
     * Returned by getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 1;

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use these same
     * constants or the arguments are lost.
     */
    private static final String ARGUMENT_GOTO_REWARD = "goto_reward";
    private static final String ARGUMENT_PRESELECTED_REWARD_ID = "preselected_reward_id";
    private static final String ARGUMENT_PRESELECTED_CATEGORY_ID = "preselected_category_id";

    // RecyclerView Item Types.
    private static final int RECYCLER_VIEW_TYPE_CATEGORY = 20;
    /**
     * View-type constants returned by getItemViewType and switched on in onCreateViewHolder. They
     * only need to differ from each other; both header types share NewHeaderViewHolder.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_CATEGORY = 21;
    private static final int RECYCLER_VIEW_TYPE_HEADER_REWARD = 22;
    private static final int RECYCLER_VIEW_TYPE_REWARD = 23;
    private static final int RECYCLER_VIEW_TYPE_HEADER_JOIN = 26;
    private static final int RECYCLER_VIEW_TYPE_BECOME_MEMBER = 27;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 28;

    // List Item Types for the RecyclerView.
    private static final int LIST_ITEM_HEADER_CATEGORY = 10;
    /**
     * Integer markers stored in mListItems next to CategoryItem and Reward objects.
     * getItemViewType tests instanceof first, so a marker can't be mistaken for another row kind,
     * and any Integer other than 10 to 13 maps to the footer type.
     */
    private static final int LIST_ITEM_HEADER_REWARDS = 11;
    private static final int LIST_ITEM_HEADER_JOIN = 12;
    private static final int LIST_ITEM_BECOME_MEMBER = 13;
    private static final int LIST_ITEM_FOOTER = 14;

    // Arguments.
    private boolean mGotoReward;
    /**
     * Reward opened straight away on resume when mGotoReward is true and this id is positive;
     * showReward sets it to -1, so the jump happens once.
     */
    private int mPreselectedRewardId;
    /**
     * Category id applied to the shared criteria on the next resume only when it is one of 200 to
     * 206, then reset to 0.
     */
    private int mPreselectedCategoryId;

    /**
     * Set by updateAdapter when it has to skip work because mFragmentAnimating is true; the
     * animation end listener checks it and replays the update.
     */
    private boolean mRefreshAdapter;
    private boolean mFragmentAnimating;

    // Persistent Class Data.
    private TextView mEmptyListTextView;
    // Widgets.
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Created lazily in updateAdapter around mListItems and kept across calls, so later refreshes
     * only notify it.
     */
    private NewRewardAdapter mNewAdapter;
    // Views.
    private ProgressBar mRecyclerProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SystemActivityDialog mSystemActivityDialog;
    // RecyclerView Data.
    private List<Object> mListItems;

    /**
     * Set from outside through setGotoProfile; onResume uses it to open the profile, and
     * showProfile clears it.
     */
    private boolean mGotoProfile;

    // Menu.
    private Menu mOptionsMenu;
    /**
     * Looked up again after each menu inflation; onMenuItemSelected compares the tapped item to it
     * by identity.
     */
    private MenuItem mRefineItem;

    /**
     * The seven category rows built once in onCreate, shown in this order under the category
     * header.
     */
    private List<CategoryItem> mCategoryItems;

    /**
     * Built on the first tap of any mobile icon and reused afterwards. Its positive button acts on
     * mSelectedReward, which is set just before each show.
     */
    private AlertDialog mExplainMobileIconDialog;

    /**
     * Used only to compare its sort with the shared criteria's sort, which chooses between the
     * active and plain refine icons.
     */
    private RewardsCriteria mDefaultCriteria;

    /**
     * Picasso instance built by this fragment in onCreate and shut down in onDestroy; it loads
     * every reward logo.
     */
    private Picasso mPicasso;

    /**
     * Reward handed to showReward. A row tap, a mobile-icon tap or a preselected id sets it.
     */
    private Reward mSelectedReward;

    /**
     * Per-category caches, one for each category id from 200 to 206. null means not built yet:
     * updateSectionsAndTitle fills the one for the selected category, and onGotRewardsDoneMessage
     * sets all of them back to null so fresh data is filtered again.
     */
    private List<Reward> mFeaturedRewards;
    private List<Reward> mDrawingsRewards;
    private List<Reward> mDiningRewards;
    private List<Reward> mActivitiesRewards;
    private List<Reward> mShoppingRewards;
    private List<Reward> mServicesRewards;
    private List<Reward> mOnlineRewards;

    /**
     * Packs the three values into the arguments Bundle so that they survive the fragment being
     * recreated; onCreate unpacks them.
     */
    public static RewardsFragment newInstance(boolean gotoReward, int preselectedRewardId, int preselectedCategoryId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARGUMENT_GOTO_REWARD, gotoReward);
        bundle.putInt(ARGUMENT_PRESELECTED_REWARD_ID, preselectedRewardId);
        bundle.putInt(ARGUMENT_PRESELECTED_CATEGORY_ID, preselectedCategoryId);
        RewardsFragment fragment = new RewardsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep Java defaults, false and 0, so no reward opens and no
        // category is preselected.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mGotoReward = bundle.getBoolean(ARGUMENT_GOTO_REWARD);
            mPreselectedRewardId = bundle.getInt(ARGUMENT_PRESELECTED_REWARD_ID);
            mPreselectedCategoryId = bundle.getInt(ARGUMENT_PRESELECTED_CATEGORY_ID);
        }
        mDefaultCriteria = new RewardsCriteria(getActivity());
        mCategoryItems = new ArrayList<>();
        // Each type id from 200 to 206 is also the value stored in the shared criteria's category
        // id, and updateSectionsAndTitle, sortNewRewards and the header title switch on it; adding
        // a category means adding a case in all three.
        mCategoryItems.add(new CategoryItem(200, getString(R.string.rewards_filter_featured), R.drawable.ic_filter_featured));
        mCategoryItems.add(new CategoryItem(201, getString(R.string.rewards_filter_drawings), R.drawable.ic_filter_drawing));
        mCategoryItems.add(new CategoryItem(202, getString(R.string.rewards_filter_dining), R.drawable.ic_filter_dining));
        mCategoryItems.add(new CategoryItem(203, getString(R.string.rewards_filter_activities), R.drawable.ic_filter_activities));
        mCategoryItems.add(new CategoryItem(204, getString(R.string.rewards_filter_shopping), R.drawable.ic_filter_shopping));
        mCategoryItems.add(new CategoryItem(205, getString(R.string.rewards_filter_services), R.drawable.ic_filter_services));
        mCategoryItems.add(new CategoryItem(206, getString(R.string.rewards_filter_online), R.drawable.ic_filter_online));
        // Created here, before any view exists, so the adapter built later can wrap this same
        // list.
        mListItems = new ArrayList<>();

        // Picasso is built only while attached; if the activity is null, mPicasso stays null and
        // onDestroy skips the shutdown.
        if (getActivity() != null) {
            Picasso.Builder picassoBuilder = new Picasso.Builder(getActivity());
            mPicasso = picassoBuilder.build();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        // Register for EventBus messages.
        EventBus.getDefault().register(this);
        // The EventBus registration just above is paired with the unregister in onDestroyView, so
        // messages arrive only while the view exists. Registering twice without unregistering
        // would make EventBus throw.
        View v = inflater.inflate(R.layout.fragment_rewards, parent, false);
        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setVisibility(RecyclerView.VISIBLE);

        mSwipeRefreshLayout = v.findViewById(R.id.recycler_swipe_refresh_layout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        // Pull-to-refresh. A guest's spinner stops at once. A logged-in user starts a refresh
        // unless a fetch is already running; in that case the swipe spinner is stopped only when
        // the central progress bar is already showing, so the two indicators don't show together.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (User.get(getActivity()).isLoggedIn()) {
                    if (!Rewards.get(getActivity()).isGettingRewards()) {
                        refreshRewards();
                    } else {
                        if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mEmptyListTextView = v.findViewById(R.id.empty_list_text_view);
        mRecyclerProgressBar = v.findViewById(R.id.recycler_progress_bar);
        // Shown from the start; updateProgressBar later decides whether it stays.
        mRecyclerProgressBar.setVisibility(RecyclerView.VISIBLE);

        // Tied to the view lifecycle at CREATED, so the provider is removed with the view. The
        // menu is kept and rebuilt only when updateRewardsFragment() returns true.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                if (updateRewardsFragment()) {
                    mOptionsMenu = menu;
                    updateOptionsMenu();
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                // Identity comparison with the item cached by updateOptionsMenu.
                if (item == mRefineItem) {
                    showCriteria();
                    return true;
                }

                // Returning false lets other menu providers handle items this one doesn't own.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }

    /**
     * Clears the menu before inflating so that repeated calls don't stack duplicate items, then
     * refreshes the refine item's visibility and icon.
     */
    private void updateOptionsMenu() {
        Log.d(TAG, "updateOptionsMenu: ");
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
            getActivity().getMenuInflater().inflate(R.menu.menu_list, mOptionsMenu);
            mRefineItem = mOptionsMenu.findItem(R.id.menu_item_refine);
            updateOptionMenuItems();
        }
    }

    /**
     * The refine item shows only when rewards have been fetched at least once (non-null updated
     * date), the user is logged in and a category is selected (id not 0). Example: fetched, logged
     * in, category 202 and the same sort as the defaults gives a visible plain icon; a changed
     * sort gives the active icon.
     */
    private void updateOptionMenuItems() {
        if (mRefineItem != null) {
            if (Rewards.get(getActivity()).getUpdatedDate() != null) {
                if (User.get(getActivity()).isLoggedIn() && Rewards.get(getActivity()).getCriteria().getCategoryId() != 0) {
                    if (mDefaultCriteria.getSort() != Rewards.get(getActivity()).getCriteria().getSort()) {
                        mRefineItem.setIcon(R.drawable.ic_refine_active);
                    } else {
                        mRefineItem.setIcon(R.drawable.ic_refine);
                    }
                    mRefineItem.setVisible(true);
                } else {
                    mRefineItem.setVisible(false);
                }
            } else {
                mRefineItem.setVisible(false);
            }
        }
    }

    /**
     * Only custom animations (nextAnim > 0) get a listener. While one runs, mFragmentAnimating
     * makes updateAdapter defer, and onAnimationEnd replays a deferred update. With nextAnim 0 the
     * base behaviour is used and the flag stays false.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Takes one branch per resume, in priority order: expired password, expired profile, email
     * verification, preselected reward, pending profile request, and otherwise normal loading.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (updateRewardsFragment()) {
            showActionBar();
            updateOptionsMenu();
            setTitle();

            // The three blocking dialogs can't be cancelled, so their only way out is the OK
            // button, which leads to the password or profile screen.
            if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isPasswordExpired()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.password_expired_title));
                builder.setMessage(getString(R.string.password_expired_message));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPassword();
                    }
                });
                builder.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isProfileExpired()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.profile_expired_title));
                builder.setMessage(getString(R.string.profile_expired_message));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProfile();
                    }
                });
                builder.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isVerifyEmail()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.verify_needed_title));
                builder.setMessage(getString(R.string.verify_needed_message));
                builder.setPositiveButton(R.string.verify_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProfile();
                    }
                });
                builder.show();

            } else if (User.get(getActivity()).isLoggedIn() && mGotoReward && mPreselectedRewardId > 0) {
                // The 200 ms delay runs the jump after resume finishes. The Reward built here
                // carries only the id; showReward clears mGotoReward and the id so a later resume
                // doesn't reopen it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSelectedReward = new Reward();
                        mSelectedReward.setRewardId(mPreselectedRewardId);
                        showReward();
                    }
                }, 200);
            } else if (mGotoProfile && User.get(getActivity()).isLoggedIn()) {
                // Reached only when none of the earlier branches matched; showProfile clears the
                // flag.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showProfile();
                    }
                }, 200);
            } else {
                // A preselected category is applied only if it is one of the seven known ids, then
                // reset to 0 so it applies once; for example 203 selects the row listed fourth.
                if (mPreselectedCategoryId == 200
                        || mPreselectedCategoryId == 201
                        || mPreselectedCategoryId == 202
                        || mPreselectedCategoryId == 203
                        || mPreselectedCategoryId == 204
                        || mPreselectedCategoryId == 205
                        || mPreselectedCategoryId == 206) {
                    Rewards.get(getActivity()).getCriteria().setCategoryId(mPreselectedCategoryId);
                    mPreselectedCategoryId = 0;
                }
                // A logged-in user starts the fetch chain, and the list is rebuilt when the
                // rewards message arrives. A guest gets the join rows built and shown immediately.
                if (User.get(getActivity()).isLoggedIn()) {
                    fetchUsersProfile();
                    // This dialog opens right away while the fetch chain started above keeps
                    // running behind it.
                    if (User.get(getActivity()).isLoggedIn() && !User.get(getActivity()).isAccountSetup() && getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.setup_incomplete_title));
                        builder.setMessage(getString(R.string.setup_incomplete_message));
                        builder.setPositiveButton(getString(R.string.verify_now), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProfile();
                            }
                        });
                        builder.show();
                    }
                } else {
                    updateSectionsAndTitle();
                    updateOptionMenuItems();
                    updateUI();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering here matches the registration in onCreateView; messages that arrive after
        // this point don't reach this fragment.
        super.onDestroyView();
        // Deregister for EventBus messages.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // Shutting down the fragment's Picasso ends its pending logo loads; onDestroy skips it
        // when onCreate had no activity.
        super.onDestroy();
        if (mPicasso != null) {
            mPicasso.shutdown();
        }
    }

    /**
     * Starts the chain profile, then points balance, then rewards. The loading dialog shown here
     * is hidden by the reward or region handlers. Both success and failure messages move to the
     * next step, so a failed profile or balance request still ends in a rewards fetch.
     */
    private void fetchUsersProfile() {
        mSystemActivityDialog.showLoading(false);
        if (User.get(getActivity()).isLoggedIn()) {
            // Fetch the User's profile, then the points balance, then the Rewards.
            User.get(getActivity()).fetchProfile(getActivity());
        } else {
            fetchRewards();
        }
    }

    /**
     * Runs on the main thread; only the arrival of the message matters, its content is not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotProfileMessage(User.GotProfileMessage message) {
        fetchUsersPointsBalance();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetProfileMessage(User.FailedToGetProfileMessage message) {
        fetchUsersPointsBalance();
    }

    private void fetchUsersPointsBalance() {
        User.get(getActivity()).refreshPoints(getActivity());
    }

    /**
     * As with the profile step, success and failure of the balance request both lead to
     * fetchRewards.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPointsBalanceMessage(User.GotPointsBalanceMessage message) {
        fetchRewards();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetPointsBalanceMessage(User.FailedToGetPointsBalanceMessage message) {
        fetchRewards();
    }

    /**
     * Results come back through onGotRewardsDoneMessage and onFailedToGetRewardsMessage below.
     */
    private void fetchRewards() {
        Rewards.get(getActivity()).fetchRewards(getActivity());
    }

    private void refreshRewards() {
        Rewards.get(getActivity()).refreshRewards(getActivity());
    }

    /**
     * A logged-in user gets the caches dropped and the list rebuilt. A guest's list is not rebuilt
     * here: if there was no error and the app is branded with a positive operating region, the
     * spinner and dialog are left for the region handlers, otherwise they are finished now.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRewardsDoneMessage(Rewards.GotRewardsDoneMessage message) {
        // When the user is not logged in and the app is branded, fetch the welcome regions first.
        if (User.get(getActivity()).isLoggedIn()) {
            mSwipeRefreshLayout.setRefreshing(false);

            // Nulling every cache forces updateSectionsAndTitle to filter the selected category
            // again from the new rewards; other categories are filtered lazily when they are
            // picked.
            mFeaturedRewards = null;
            mDrawingsRewards = null;
            mDiningRewards = null;
            mActivitiesRewards = null;
            mShoppingRewards = null;
            mServicesRewards = null;
            mOnlineRewards = null;

            updateSectionsAndTitle();
            mSystemActivityDialog.hide();
            updateOptionMenuItems();
            updateUI();
        } else {
            showRecyclerView();
            if (Rewards.get(getActivity()).getErrorGettingRewards() == null && Branding.get(getActivity()).isBranded() && Branding.get(getActivity()).getOperatingRegionId() > 0) {
                if (getActivity() != null) {
                    // Get regions.
                    WelcomeRegions.get().fetchRegions(getActivity());
                }
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                mSystemActivityDialog.hide();
                updateOptionMenuItems();
                updateUI();
            }
        }
    }

    /**
     * Stops both indicators but leaves the rows as they were; updateProgressBar shows the error
     * text when the store holds no rewards.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRewardsMessage(Rewards.FailedToGetRewardsMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        updateUI();
    }

    /**
     * Filters the stored rewards for the branding before updating the UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotWelcomeRegionsMessage(WelcomeRegions.GotWelcomeRegionsMessage message) {
        if (getActivity() != null) {
            // Filter the rewards for the branding.
            Rewards.get(getActivity()).filterRewardsForBranding(getActivity());
        }
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        updateUI();
    }

    /**
     * Reuses the success handler, which doesn't read its argument, so the rewards are still
     * filtered for the branding when the regions request fails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetWelcomeRegionsMessage(WelcomeRegions.FailedToGetWelcomeRegionsMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        onGotWelcomeRegionsMessage(null);
    }

    private void showRecyclerView() {
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(RecyclerView.VISIBLE);
        }
    }

    /**
     * Before sorting, sort 2004 becomes 2006 when the user has no valid home location, and 2005
     * becomes 2006 when there is no valid organization location. The change is written into the
     * shared criteria, so it persists beyond this call.
     */
    private void sortNewRewards() {
        // Fall back to another sort when the home or organization location is not valid.
        if (Rewards.get(getActivity()).getCriteria().getSort() == 2004) {
            if (!User.get(getActivity()).validHomeLocation()) {
                Rewards.get(getActivity()).getCriteria().setSort(2006);
            }
        } else if (Rewards.get(getActivity()).getCriteria().getSort() == 2005) {
            if (!User.get(getActivity()).validOrgLocation()) {
                Rewards.get(getActivity()).getCriteria().setSort(2006);
            }
        }
        // Sorts only the cache of the selected category, replacing it with the list
        // Rewards.sortNewRewards returns. A category id outside 200 to 206, including 0, sorts
        // nothing, and a null cache is skipped.
        switch (Rewards.get(getActivity()).getCriteria().getCategoryId()) {
            case 200:
                if (mFeaturedRewards != null) {
                    mFeaturedRewards = Rewards.get(getActivity()).sortNewRewards(getActivity(), mFeaturedRewards);
                }
                break;
            case 201:
                if (mDrawingsRewards != null) {
                    mDrawingsRewards = Rewards.get(getActivity()).sortNewRewards(getActivity(), mDrawingsRewards);
                }
                break;
            case 202:
                if (mDiningRewards != null) {
                    mDiningRewards = Rewards.get(getActivity()).sortNewRewards(getActivity(), mDiningRewards);
                }
                break;
            case 203:
                if (mActivitiesRewards != null) {
                    mActivitiesRewards = Rewards.get(getActivity()).sortNewRewards(getActivity(), mActivitiesRewards);
                }
                break;
            case 204:
                if (mShoppingRewards != null) {
                    mShoppingRewards = Rewards.get(getActivity()).sortNewRewards(getActivity(), mShoppingRewards);
                }
                break;
            case 205:
                if (mServicesRewards != null) {
                    mServicesRewards = Rewards.get(getActivity()).sortNewRewards(getActivity(), mServicesRewards);
                }
                break;
            case 206:
                if (mOnlineRewards != null) {
                    mOnlineRewards = Rewards.get(getActivity()).sortNewRewards(getActivity(), mOnlineRewards);
                }
                break;
        }
    }

    /**
     * Distances below 0.1 are converted to feet (times 5280) with 0 passed as the digit count:
     * 0.05 gives 264 feet. Below 5 the miles value is passed with 1, and from 5 up with 0. A
     * negative distance returns an empty string, so the location suffix is dropped too.
     */
    private String distanceString(double distanceFrom, List<Location> locations) {
        StringBuilder string = new StringBuilder();
        if (distanceFrom >= 0) {
            if (distanceFrom < 0.1) {
                string.append(Format.get().numberWithSignificantDigits((distanceFrom * 5280), 0));
                string.append(" ");
                string.append(getString(R.string.rewards_distance_feet));
            } else if (distanceFrom < 5) {
                string.append(Format.get().numberWithSignificantDigits(distanceFrom, 1));
                string.append(" ");
                string.append(getString(R.string.rewards_distance_miles));
            } else {
                string.append(Format.get().numberWithSignificantDigits(distanceFrom, 0));
                string.append(" ");
                string.append(getString(R.string.rewards_distance_miles));
            }

            // Appends a bullet and the location summary only when there are locations.
            if (locations != null && !locations.isEmpty() && string.length() > 0) {
                string.append(" \u2022 ");
                string.append(locationString(locations));
            }
        }
        return string.toString();
    }

    /**
     * Points formatted with Format.integer followed by the points label, then a bullet and the
     * location summary when the reward has locations.
     */
    private String pointsString(int pointsString, List<Location> locations) {
        StringBuilder string = new StringBuilder();
        string.append(Format.get().integer(pointsString));
        string.append(" ");
        string.append(getString(R.string.rewards_points));

        if (locations != null && !locations.isEmpty() && string.length() > 0) {
            string.append(" \u2022 ");
            string.append(locationString(locations));
        }

        return string.toString();
    }

    /**
     * The date is formatted through Format.dateWithTimeZoneId with -1 passed as the zone id, then
     * the location summary is added as in the other subtitles.
     */
    private String dateString(Date date, List<Location> locations) {
        StringBuilder string = new StringBuilder();
        string.append(Format.get().dateWithTimeZoneId(date, -1));

        if (locations != null && !locations.isEmpty() && string.length() > 0) {
            string.append(" \u2022 ");
            string.append(locationString(locations));
        }

        return string.toString();
    }

    /**
     * Several locations give the count string, e.g. three locations pass "3" to rewards_locations;
     * exactly one gives its own description; null or empty gives "".
     */
    private String locationString(List<Location> locations) {
        if (locations != null && !locations.isEmpty()) {
            if (locations.size() > 1) {
                return getString(R.string.rewards_locations, Format.get().integer(locations.size()));
            } else {
                return locations.get(0).formattedDescription();
            }
        }
        return "";
    }

    /**
     * Builds the rows in a local list. Logged in: the category header marker, the seven category
     * rows and, when a category is selected, the rewards header plus that category's cached
     * rewards. A guest gets the join header and the become-member row. Both end with the footer.
     * It doesn't notify the adapter; callers follow it with updateUI.
     */
    private void updateSectionsAndTitle() {
        List<Object> items = new ArrayList<>();
        if (User.get(getActivity()).isLoggedIn()) {
            items.add(LIST_ITEM_HEADER_CATEGORY);
            items.addAll(mCategoryItems);
            if (Rewards.get(getActivity()).getCriteria().getCategoryId() != 0) {
                switch (Rewards.get(getActivity()).getCriteria().getCategoryId()) {
                    case 200:
                        // Each cache is built only when it is null, so switching back to a
                        // category reuses its earlier filtered and sorted list. sortNewRewards
                        // runs only when the store isn't empty.
                        if (mFeaturedRewards == null) {
                            mFeaturedRewards = new ArrayList<>();
                            if (!Rewards.get(getActivity()).getRewards().isEmpty()) {
                                for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                    if (reward.isFeatured()) {
                                        mFeaturedRewards.add(reward);
                                    }
                                }
                                sortNewRewards();
                            }
                        }
                        items.add(LIST_ITEM_HEADER_REWARDS);
                        items.addAll(mFeaturedRewards);
                        break;
                    case 201:
                        if (mDrawingsRewards == null) {
                            mDrawingsRewards = new ArrayList<>();
                            if (!Rewards.get(getActivity()).getRewards().isEmpty()) {
                                for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                    // Drawings are the rewards whose type is 2.
                                    if (reward.getRewardType() == 2) {
                                        mDrawingsRewards.add(reward);
                                    }
                                }
                                sortNewRewards();
                            }
                        }
                        items.add(LIST_ITEM_HEADER_REWARDS);
                        items.addAll(mDrawingsRewards);
                        break;
                    case 202:
                        if (mDiningRewards == null) {
                            mDiningRewards = new ArrayList<>();
                            if (!Rewards.get(getActivity()).getRewards().isEmpty()) {
                                for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                    // Type 1 rewards that list category 1001 and have at least one
                                    // location. The break stops at the first match, so a reward is
                                    // added at most once.
                                    if (reward.getRewardType() == 1) {
                                        for (Integer categoryId : reward.getCategories()) {
                                            if (categoryId == 1001) {
                                                if (reward.getLocations() != null && !reward.getLocations().isEmpty()) {
                                                    mDiningRewards.add(reward);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                sortNewRewards();
                            }
                        }
                        items.add(LIST_ITEM_HEADER_REWARDS);
                        items.addAll(mDiningRewards);
                        break;
                    case 203:
                        if (mActivitiesRewards == null) {
                            mActivitiesRewards = new ArrayList<>();
                            if (!Rewards.get(getActivity()).getRewards().isEmpty()) {
                                for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                    if (reward.getRewardType() == 1) {
                                        for (Integer categoryId : reward.getCategories()) {
                                            // Same shape as dining, matching category 1000 or
                                            // 1004.
                                            if (categoryId == 1000 || categoryId == 1004) {
                                                if (reward.getLocations() != null && !reward.getLocations().isEmpty()) {
                                                    mActivitiesRewards.add(reward);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                sortNewRewards();
                            }
                        }
                        items.add(LIST_ITEM_HEADER_REWARDS);
                        items.addAll(mActivitiesRewards);
                        break;
                    case 204:
                        if (mShoppingRewards == null) {
                            mShoppingRewards = new ArrayList<>();
                            if (!Rewards.get(getActivity()).getRewards().isEmpty()) {
                                for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                    if (reward.getRewardType() == 1) {
                                        for (Integer categoryId : reward.getCategories()) {
                                            // Same shape, matching categories 1003, 1005 or 1006.
                                            if (categoryId == 1003
                                                    || categoryId == 1005
                                                    || categoryId == 1006) {
                                                if (reward.getLocations() != null && !reward.getLocations().isEmpty()) {
                                                    mShoppingRewards.add(reward);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                sortNewRewards();
                            }
                        }
                        items.add(LIST_ITEM_HEADER_REWARDS);
                        items.addAll(mShoppingRewards);
                        break;
                    case 205:
                        if (mServicesRewards == null) {
                            mServicesRewards = new ArrayList<>();
                            if (!Rewards.get(getActivity()).getRewards().isEmpty()) {
                                for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                    if (reward.getRewardType() == 1) {
                                        for (Integer categoryId : reward.getCategories()) {
                                            // Same shape, matching category 1002.
                                            if (categoryId == 1002) {
                                                if (reward.getLocations() != null && !reward.getLocations().isEmpty()) {
                                                    mServicesRewards.add(reward);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                sortNewRewards();
                            }
                        }
                        items.add(LIST_ITEM_HEADER_REWARDS);
                        items.addAll(mServicesRewards);
                        break;
                    case 206:
                        if (mOnlineRewards == null) {
                            mOnlineRewards = new ArrayList<>();
                            if (!Rewards.get(getActivity()).getRewards().isEmpty()) {
                                for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                    // Type 1 rewards without any location, whatever their
                                    // categories; the location-based categories above require at
                                    // least one location.
                                    if (reward.getRewardType() == 1 && (reward.getLocations() == null || reward.getLocations().isEmpty())) {
                                        mOnlineRewards.add(reward);
                                    }
                                }
                                sortNewRewards();
                            }
                        }
                        items.add(LIST_ITEM_HEADER_REWARDS);
                        items.addAll(mOnlineRewards);
                        break;
                }
            }
            // The footer is the last row in both branches.
            items.add(LIST_ITEM_FOOTER);
        } else {
            items.add(LIST_ITEM_HEADER_JOIN);
            items.add(LIST_ITEM_BECOME_MEMBER);
            items.add(LIST_ITEM_FOOTER);
        }

        // Clearing and refilling keeps the list instance that the adapter was built with.
        mListItems.clear();
        mListItems.addAll(items);
    }

    /**
     * The title is rewards_title for a logged-in user and R.string.me for a guest, set only when
     * updateRewardsFragment() returns true.
     */
    private void setTitle() {
        if (updateRewardsFragment() && getActivity() != null) {
            String appNameString = getString(R.string.rewards_title);
            String brandedRewardsTitle = getString(R.string.me);
            if (User.get(getActivity()).isLoggedIn()) {
                brandedRewardsTitle = appNameString;
            }
            getActivity().setTitle(brandedRewardsTitle);
        }
    }

    /**
     * Order: title, then progress bar and empty text, then the rows.
     */
    private void updateUI() {
        setTitle();
        updateProgressBar();
        updateAdapter();
    }

    /**
     * While fetching, the central bar shows only when nothing is stored yet. After fetching, the
     * empty text appears only when the store is empty: the error message if there was an error,
     * the empty-list message for a logged-in user, nothing for a guest. The check looks at the
     * whole store, so a category with zero matches shows no empty text.
     */
    private void updateProgressBar() {
        if (Rewards.get(getActivity()).isGettingRewards()) {
            mEmptyListTextView.setText("");
            if (!Rewards.get(getActivity()).getRewards().isEmpty()) {
                mRecyclerProgressBar.setVisibility(TextView.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(TextView.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(TextView.INVISIBLE);
            if (!Rewards.get(getActivity()).getRewards().isEmpty()) {
                mEmptyListTextView.setText("");
            } else {
                if (Rewards.get(getActivity()).getErrorGettingRewards() != null) {
                    mEmptyListTextView.setText(getString(R.string.rewards_error_getting_non_fatal));
                } else {
                    if (User.get(getActivity()).isLoggedIn()) {
                        mEmptyListTextView.setText(getString(R.string.rewards_empty_list));
                    } else {
                        mEmptyListTextView.setText("");
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the fragment isn't added. While animating it only sets mRefreshAdapter.
     * Otherwise it creates the layout manager and adapter once, attaches them when the
     * RecyclerView doesn't hold them yet (the first call, or a new view after recreation), and
     * else points the adapter at mListItems and reports a full data change.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating && getActivity() != null) {
                mRefreshAdapter = false;

                if (mLinearLayoutManager == null) {
                    mLinearLayoutManager = new LinearLayoutManager(getActivity());
                }

                if (mRecyclerView.getLayoutManager() != mLinearLayoutManager) {
                    mRecyclerView.setLayoutManager(mLinearLayoutManager);
                }

                if (mNewAdapter == null) {
                    mNewAdapter = new NewRewardAdapter(mListItems);
                }

                if (mRecyclerView.getAdapter() != mNewAdapter) {
                    mRecyclerView.setAdapter(mNewAdapter);
                } else {
                    mNewAdapter.setListItems(mListItems);
                    mNewAdapter.notifyDataSetChanged();
                }
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * Opens the criteria screen in place of this one through the host activity.
     */
    private void showCriteria() {
        RewardsCriteriaFragment fragment = RewardsCriteriaFragment.newInstance();
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * Switches the bottom-nav tab to a MeFragment built with every flag false.
     */
    private void showJoinSignIn() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false));
        }
    }

    /**
     * Clears the preselection first. If fetchLocallyStoredRewardWithId returns a stored copy for
     * the id, the redeemed screen opens with it; otherwise the reward screen opens with
     * mSelectedReward, which holds only an id when it came from a preselection. mSelectedReward
     * must be set before this call.
     */
    private void showReward() {
        mGotoReward = false;
        mPreselectedRewardId = -1;

        Reward savedReward = Rewards.get(getActivity()).fetchLocallyStoredRewardWithId(getActivity(), mSelectedReward.getRewardId());
        if (savedReward != null) {
            RewardRedeemedFragment fragment = RewardRedeemedFragment.newInstance(savedReward);
            BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null) {
                activity.changeFragment(fragment);
            }
        } else {
            RewardFragment fragment = RewardFragment.newInstance(mSelectedReward);
            BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null) {
                activity.changeFragment(fragment);
            }
        }
    }

    /**
     * Clears mGotoProfile so onResume doesn't reopen the profile, then opens a MeFragment that
     * differs from showJoinSignIn's only in one flag set to true.
     */
    private void showProfile() {
        mGotoProfile = false;
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Span for the footer's record-trips placeholder; tapping it opens the trips tab.
     */
    private BaseClickableSpan gotoRecordTripsClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                showRecordTrips();
            }
        };
    }

    /**
     * Switches the bottom-nav tab to a TripsFragment with every flag false and -1 or null for the
     * other values.
     */
    private void showRecordTrips() {
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, false, false, false, false, false, false, false, false, false, false, false, -1, -1, null, null, null, null, -1);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Span for the footer's FAQ placeholder.
     */
    private BaseClickableSpan gotoFAQsClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                showFAQs();
            }
        };
    }

    /**
     * Opens the more tab with only the third flag set to true.
     */
    private void showFAQs() {
        MoreFragment fragment = MoreFragment.newInstance(false, false, true, false, false, false, false, false, false, false, false, false, false, false, -1, -1, -1, -1, -1, -1);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Reached from the expired-password dialog; opens a MeFragment with a different single flag
     * set to true.
     */
    private void showPassword() {
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Lets the host read the pending profile request that onResume acts on.
     */
    public boolean isGotoProfile() {
        return mGotoProfile;
    }

    public void setGotoProfile(boolean gotoProfile) {
        mGotoProfile = gotoProfile;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * Inflates the row layout and registers itself as the row's click listener. The default
     * onClick does nothing, so rows whose holder doesn't override it ignore taps.
     */
    private static abstract class NewRewardItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private NewRewardItemViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {}
    }

    /**
     * Category row with a title, a tinted icon and a check mark shown for the selected category.
     */
    private class CategoryViewHolder extends NewRewardItemViewHolder {

        private CategoryItem mCategoryItem;

        private final TextView mTitleTextView;
        private final ImageView mIconImageView;
        private final ImageView mCheckImageView;

        private CategoryViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_category);
            itemView.setOnClickListener(this);
            mTitleTextView = itemView.findViewById(2131427874);
            mIconImageView = itemView.findViewById(R.id.icon_image_view);
            mCheckImageView = itemView.findViewById(R.id.check_image_view);
            mCheckImageView.setImageResource(R.drawable.ic_check);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), 2131099734, null), PorterDuff.Mode.SRC_IN);
            // The check starts hidden; bind shows it for the selected category.
            hideCheckMark();
            if (getActivity() != null) {
                itemView.setBackgroundColor(getActivity().getColor(2131099749));
            }
        }

        private void bind(CategoryItem categoryItem) {
            mCategoryItem = categoryItem;

            if (mCategoryItem != null) {
                mTitleTextView.setText(mCategoryItem.name);
                mIconImageView.setImageResource(mCategoryItem.drawable);
                mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), 2131099717, null), PorterDuff.Mode.SRC_IN);
            } else {
                mTitleTextView.setText("");
                mIconImageView.setImageResource(-1);
            }

            // The check shows when this row's type id equals the category id stored in the shared
            // criteria.
            if (Rewards.get(getActivity()).getCriteria().getCategoryId() == mCategoryItem.type) {
                showCheckMark();
            } else {
                hideCheckMark();
            }
        }

        void hideCheckMark() {
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        void showCheckMark() {
            mCheckImageView.setVisibility(View.VISIBLE);
        }

        /**
         * Writes the tapped category into the shared criteria, then rebuilds the rows, the menu
         * and the adapter. The caches are kept, so a category that was built before appears
         * without being filtered again.
         */
        @Override
        public void onClick(View view) {
            if (mCategoryItem != null) {
                Rewards.get(getActivity()).getCriteria().setCategoryId(mCategoryItem.type);
                updateSectionsAndTitle();
                updateOptionMenuItems();
                updateUI();
            }
        }
    }

    /**
     * Plain title row used for both the points header and the rewards header; it is not clickable.
     */
    private class NewHeaderViewHolder extends NewRewardItemViewHolder {

        private final TextView mTitleTextView;

        private NewHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);
            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind(String title) {
            mTitleTextView.setText(title);
        }
    }

    /**
     * Reward row: company, offer, a subtitle chosen by the current sort, a mobile icon and a logo
     * loaded through Picasso.
     */
    private class NewRewardViewHolder extends NewRewardItemViewHolder {

        private Reward mReward;

        private final ImageView mLogoImageView;
        private final TextView mCompanyTextView;
        private final TextView mOfferTextView;
        private final TextView mAddressTextView;
        private final ImageView mMobileIconImageView;
        private final ProgressBar mProgressBar;

        private NewRewardViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_reward);
            mLogoImageView = itemView.findViewById(R.id.logo_image_view);
            mCompanyTextView = itemView.findViewById(R.id.company_text_view);
            mOfferTextView = itemView.findViewById(R.id.offer_text_view);
            mAddressTextView = itemView.findViewById(R.id.address_text_view);
            mMobileIconImageView = itemView.findViewById(R.id.mobile_icon_image_view);
            mProgressBar = itemView.findViewById(R.id.recycler_progress_bar);

            // The icon has its own listener, so tapping it shows the explanation dialog instead of
            // running the row's onClick.
            mMobileIconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mExplainMobileIconDialog == null && getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.mobile_reward_dialog_title));
                        builder.setMessage(getString(R.string.mobile_reward_dialog_message));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(getString(R.string.mobile_reward_dialog_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mSelectedReward != null) {
                                    mExplainMobileIconDialog.hide();
                                    // Show the selected reward.
                                    showReward();
                                }
                            }
                        });
                        mExplainMobileIconDialog = builder.create();
                    }
                    // Set on every tap before showing, because the dialog is built once and its
                    // button reads this field when clicked.
                    mSelectedReward = mReward;
                    mExplainMobileIconDialog.show();
                }
            });
        }

        /**
         * Subtitle by sort: 2004 home distance, 2005 organization distance, 2008 or 2009 points,
         * 2001 or 2013 start date, and any other sort only the location summary. For the default
         * sort, a user with an organization gets the nearer distance: home 2.4 and organization
         * 0.8 shows the 0.8 value.
         */
        private void bind(Reward reward) {
            if (reward != null) {
                mReward = reward;

                mCompanyTextView.setText(mReward.getRewardCompany());
                mOfferTextView.setText(mReward.getNameSpanned());

                switch (Rewards.get(getActivity()).getCriteria().getSort()) {
                    case 2004:
                        mAddressTextView.setText(distanceString(mReward.getDistanceFromHome(), mReward.getLocations()));
                        break;
                    case 2005:
                        mAddressTextView.setText(distanceString(mReward.getDistanceFromOrg(), mReward.getLocations()));
                        break;
                    case 2008:
                    case 2009:
                        mAddressTextView.setText(pointsString(mReward.getPoints(), mReward.getLocations()));
                        break;
                    case 2001:
                    case 2013:
                        mAddressTextView.setText(dateString(mReward.getStartDate(), mReward.getLocations()));
                        break;
                    case RewardsCriteria.SORT_DEFAULT:
                        if (User.get(getActivity()).getOrganization().getOrganizationId() > 0) {
                            if (mReward.getDistanceFromHome() <= mReward.getDistanceFromOrg()) {
                                mAddressTextView.setText(distanceString(mReward.getDistanceFromHome(), mReward.getLocations()));
                            } else {
                                mAddressTextView.setText(distanceString(mReward.getDistanceFromOrg(), mReward.getLocations()));
                            }
                        } else {
                            mAddressTextView.setText(distanceString(mReward.getDistanceFromHome(), mReward.getLocations()));
                        }
                        break;
                    default:
                        mAddressTextView.setText(locationString(mReward.getLocations()));
                        break;
                }

                // INVISIBLE rather than GONE keeps the row layout the same whether or not the icon
                // shows.
                if (reward.isMobile()) {
                    mMobileIconImageView.setVisibility(ImageView.VISIBLE);
                } else {
                    mMobileIconImageView.setVisibility(ImageView.INVISIBLE);
                }

                // With a logo, the row spinner shows until Picasso reports success or error.
                // Without one, any pending request for this recycled ImageView is cancelled so an
                // older reward's logo can't arrive later, and the image is cleared.
                if (mReward.getLogo() != null && !mReward.getLogo().isEmpty()) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPicasso.load(mReward.getLogo()).into(mLogoImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    mPicasso.cancelRequest(mLogoImageView);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mLogoImageView.setImageResource(0);
                }
            }
        }

        /**
         * Opens the reward bound to this row.
         */
        @Override
        public void onClick(View view) {
            // Show the selected reward.
            mSelectedReward = mReward;
            showReward();
        }
    }

    /**
     * Footer row. LinkMovementMethod is needed for the ClickableSpans set in bind to receive taps.
     */
    private class NewFooterViewHolder extends NewRewardItemViewHolder {

        private final TextView mTextView;

        private NewFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            mTextView = itemView.findViewById(R.id.title_text_view);
            mTextView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            itemView.setClickable(false);
        }

        /**
         * Builds the footer text from the points balance and the two placeholder strings, then
         * finds each placeholder with indexOf to place its span. The rewards_footer_member string
         * must contain both placeholders, or indexOf returns -1 and setSpan throws.
         */
        private void bind(boolean showLinks) {
            if (showLinks) {
                String RECORD_TRIPS_PLACEHOLDER = getString(R.string.rewards_footer_record_trips_placeholder);
                String FAQS_PLACEHOLDER = getString(R.string.rewards_footer_faqs_placeholder);
                String recordTripsFaqsText = getString(R.string.rewards_footer_member, Format.get().points(User.get(getActivity()).getPointsBalance()), RECORD_TRIPS_PLACEHOLDER, FAQS_PLACEHOLDER);

                SpannableString string = new SpannableString(recordTripsFaqsText);

                int tripsStart = recordTripsFaqsText.indexOf(RECORD_TRIPS_PLACEHOLDER);
                int tripsEnd = tripsStart + RECORD_TRIPS_PLACEHOLDER.length();
                string.setSpan(gotoRecordTripsClickableSpan(), tripsStart, tripsEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                int faqsStart = recordTripsFaqsText.indexOf(FAQS_PLACEHOLDER);
                int faqsEnd = faqsStart + FAQS_PLACEHOLDER.length();
                string.setSpan(gotoFAQsClickableSpan(), faqsStart, faqsEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                mTextView.setText(string);
                mTextView.setClickable(true);
            } else {
                mTextView.setText("");
                mTextView.setClickable(false);
            }
        }
    }

    /**
     * Static member-benefits header: three check images with one shared tint; bind has nothing to
     * set.
     */
    private class HeaderMemberBenefitsViewHolder extends NewRewardItemViewHolder {

        private HeaderMemberBenefitsViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header_member_benefits);

            ImageView imageView1 = itemView.findViewById(R.id.image_view_1);
            ImageView imageView2 = itemView.findViewById(R.id.image_view_2);
            ImageView imageView3 = itemView.findViewById(R.id.image_view_3);

            imageView1.setImageResource(R.drawable.ic_big_check);
            imageView2.setImageResource(R.drawable.ic_big_check);
            imageView3.setImageResource(R.drawable.ic_big_check);

            int color = ResourcesCompat.getColor(getResources(), 2131099741, null);
            imageView1.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            imageView2.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            imageView3.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            itemView.setClickable(false);
        }

        private void bind() {
        }
    }

    /**
     * Become-member row; a tap opens the join and sign-in screen through showJoinSignIn.
     */
    private class TitleViewHolder extends NewRewardItemViewHolder {

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title);
            TextView textView = itemView.findViewById(2131427878);
            textView.setText(getString(R.string.become_member_button));
        }

        @Override
        public void onClick(View view) {
            showJoinSignIn();
        }

        private void bind() {

        }
    }

    /**
     * Adapter over the shared row list; it keeps a reference, so changes to that list show after a
     * notify.
     */
    private class NewRewardAdapter extends RecyclerView.Adapter<NewRewardItemViewHolder> {

        private List<Object> mListItems;

        private NewRewardAdapter(List<Object> listItems) {
            mListItems = listItems;
        }

        @Override
        public NewRewardItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // The footer holder is the default, so an unknown view type still gets a holder.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                default:
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new NewFooterViewHolder(inflater, viewGroup);
                case RECYCLER_VIEW_TYPE_HEADER_CATEGORY:
                case RECYCLER_VIEW_TYPE_HEADER_REWARD:
                    return new NewHeaderViewHolder(inflater, viewGroup);
                case RECYCLER_VIEW_TYPE_CATEGORY:
                    return new CategoryViewHolder(inflater, viewGroup);
                case RECYCLER_VIEW_TYPE_REWARD:
                    return new NewRewardViewHolder(inflater, viewGroup);
                case RECYCLER_VIEW_TYPE_HEADER_JOIN:
                    return new HeaderMemberBenefitsViewHolder(inflater, viewGroup);
                case RECYCLER_VIEW_TYPE_BECOME_MEMBER:
                    return new TitleViewHolder(inflater, viewGroup);
            }
        }

        /**
         * The casts depend on getItemViewType having chosen the matching holder for each entry, so
         * the two methods must stay in step. An index past the end binds an empty footer.
         */
        @Override
        public void onBindViewHolder(NewRewardItemViewHolder newRewardItemViewHolder, int index) {
            if (index < mListItems.size()) {
                Object item = mListItems.get(index);
                if (item instanceof Integer) {
                    switch ((Integer) item) {
                        // The footer shows its links only for a logged-in user with no category
                        // selected; otherwise it is empty.
                        case LIST_ITEM_FOOTER:
                            ((NewFooterViewHolder) newRewardItemViewHolder).bind(Rewards.get(getActivity()).getCriteria().getCategoryId() == 0 && User.get(getActivity()).isLoggedIn());
                            break;
                        // Exactly one reward uses the singular string; any other count, zero
                        // included, uses the count form, e.g. three dining rewards give the dining
                        // string with "3". The selected category's cache is not null here because
                        // updateSectionsAndTitle adds this marker only after building it.
                        case LIST_ITEM_HEADER_REWARDS: {
                            String title;
                            switch (Rewards.get(getActivity()).getCriteria().getCategoryId()) {
                                case 200:
                                    if (mFeaturedRewards.size() == 1) {
                                        title = getString(R.string.rewards_header_section_featured_single);
                                    } else {
                                        title = getString(R.string.rewards_header_section_featured_other, Format.get().integer(mFeaturedRewards.size()));
                                    }
                                    break;
                                case 201:
                                    if (mDrawingsRewards.size() == 1) {
                                        title = getString(R.string.rewards_header_section_drawings_single);
                                    } else {
                                        title = getString(R.string.rewards_header_section_drawings_other, Format.get().integer(mDrawingsRewards.size()));
                                    }
                                    break;
                                case 202:
                                    if (mDiningRewards.size() == 1) {
                                        title = getString(R.string.rewards_header_section_dining_single);
                                    } else {
                                        title = getString(R.string.rewards_header_section_dining_other, Format.get().integer(mDiningRewards.size()));
                                    }
                                    break;
                                case 203:
                                    if (mActivitiesRewards.size() == 1) {
                                        title = getString(R.string.rewards_header_section_activities_single);
                                    } else {
                                        title = getString(R.string.rewards_header_section_activities_other, Format.get().integer(mActivitiesRewards.size()));
                                    }
                                    break;
                                case 204:
                                    if (mShoppingRewards.size() == 1) {
                                        title = getString(R.string.rewards_header_section_shopping_single);
                                    } else {
                                        title = getString(R.string.rewards_header_section_shopping_other, Format.get().integer(mShoppingRewards.size()));
                                    }
                                    break;
                                case 205:
                                    if (mServicesRewards.size() == 1) {
                                        title = getString(R.string.rewards_header_section_services_single);
                                    } else {
                                        title = getString(R.string.rewards_header_section_services_other, Format.get().integer(mServicesRewards.size()));
                                    }
                                    break;
                                case 206:
                                    if (mOnlineRewards.size() == 1) {
                                        title = getString(R.string.rewards_header_section_online_single);
                                    } else {
                                        title = getString(R.string.rewards_header_section_online_other, Format.get().integer(mOnlineRewards.size()));
                                    }
                                    break;
                                default:
                                    title = getString(R.string.rewards_title);
                                    break;
                            }
                            ((NewHeaderViewHolder) newRewardItemViewHolder).bind(title);
                            break;
                        }
                        // The points header shows the user's current balance through
                        // Format.points.
                        case LIST_ITEM_HEADER_CATEGORY:
                            String pointsHeaderString = getString(R.string.rewards_header_section_points, Format.get().points(User.get(getActivity()).getPointsBalance()));
                            ((NewHeaderViewHolder) newRewardItemViewHolder).bind(pointsHeaderString);
                            break;
                        case LIST_ITEM_HEADER_JOIN:
                            ((HeaderMemberBenefitsViewHolder) newRewardItemViewHolder).bind();
                            break;
                        case LIST_ITEM_BECOME_MEMBER:
                            ((TitleViewHolder) newRewardItemViewHolder).bind();
                            break;
                        default:
                            break;
                    }
                } else if (item instanceof CategoryItem) {
                    CategoryItem categoryItem = (CategoryItem) item;
                    ((CategoryViewHolder) newRewardItemViewHolder).bind(categoryItem);
                } else if (item instanceof Reward) {
                    Reward reward = (Reward) item;
                    ((NewRewardViewHolder) newRewardItemViewHolder).bind(reward);
                } else {
                    ((NewFooterViewHolder) newRewardItemViewHolder).bind(false);
                }
            } else {
                ((NewFooterViewHolder) newRewardItemViewHolder).bind(false);
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * Markers map to their view types, and any other Integer, including the footer marker,
         * maps to the footer type.
         */
        @Override
        public int getItemViewType(int position) {
            Object object = mListItems.get(position);
            if (object instanceof Integer) {
                switch ((Integer) object) {
                    case LIST_ITEM_HEADER_CATEGORY:
                        return RECYCLER_VIEW_TYPE_HEADER_CATEGORY;
                    case LIST_ITEM_HEADER_REWARDS:
                        return RECYCLER_VIEW_TYPE_HEADER_REWARD;
                    case LIST_ITEM_HEADER_JOIN:
                        return RECYCLER_VIEW_TYPE_HEADER_JOIN;
                    case LIST_ITEM_BECOME_MEMBER:
                        return RECYCLER_VIEW_TYPE_BECOME_MEMBER;
                    default:
                        return RECYCLER_VIEW_TYPE_FOOTER;
                }
            } else if (object instanceof CategoryItem) {
                return RECYCLER_VIEW_TYPE_CATEGORY;
            } else if (object instanceof Reward) {
                return RECYCLER_VIEW_TYPE_REWARD;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Called by updateAdapter before a full change notification.
         */
        public void setListItems(List<Object> items) {
            mListItems = items;
        }
    }

    /**
     * One category row: type holds the category id stored in the criteria, name its label and
     * drawable its icon resource.
     */
    private static class CategoryItem {

        int type;
        String name;
        int drawable;

        CategoryItem(int type, String name, int drawable) {
            this.type = type;
            this.name = name;
            this.drawable = drawable;
        }
    }
}
