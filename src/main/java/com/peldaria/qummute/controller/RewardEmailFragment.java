/*
 * Shows a redemption screen for one reward as a list on which the user picks tablet delivery or an
 * email address, confirms in a dialog, and then starts redemption. updateSectionsAndTitles
 * rebuilds the ordered row codes in mListItems from the reward and the mEmailRedemption flag.
 * EmailAdapter maps each row code to a view type and to one cached holder per row kind. Clicks on
 * TitleImageViewHolder rows move the check marks, update the selection state, rebuild the list and
 * open confirmation dialogs whose positive button records the choice on the reward's fulfillment
 * and calls User.redeemReward. The result comes back as an EventBus message on the main thread,
 * which either opens RewardRedeemedFragment or shows an error dialog.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.Rewards;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps one holder field per row kind instead of relying on recycling, so a click on one row can
 * change the check marks of other rows directly.
 */
public class RewardEmailFragment extends BaseFragment {
    /**
     * Key under which newInstance stores the reward and onCreate reads it back.
     */
    private static final String ARGUMENT_REWARD = "reward";
    public static final String TAG = "QM_RewardEmailFragment";

    /**
     * Row codes stored in mListItems; updateSectionsAndTitles adds each code at most once, which
     * is why a single holder field per kind is enough.
     */
    private static final int LIST_ITEM_HEADER_FULFILLMENT = 1;
    private static final int LIST_ITEM_MOBILE = 2;
    private static final int LIST_ITEM_EMAIL = 3;
    private static final int LIST_ITEM_HEADER_EMAIL_ADDRESS = 4;
    private static final int LIST_ITEM_EMAIL_ADDRESS_1 = 5;
    private static final int LIST_ITEM_EMAIL_ADDRESS_2 = 6;
    private static final int LIST_ITEM_CHANGE_EMAIL = 7;
    private static final int LIST_ITEM_FOOTER = 8;

    /**
     * View types returned by getItemViewType, kept apart from the row codes (11 to 18 against 1 to
     * 8); holder constructors take the row code, not the view type.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_FULFILLMENT = 11;
    private static final int RECYCLER_VIEW_TYPE_MOBILE = 12;
    private static final int RECYCLER_VIEW_TYPE_EMAIL = 13;
    private static final int RECYCLER_VIEW_TYPE_HEADER_EMAIL_ADDRESS = 14;
    private static final int RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_1 = 15;
    private static final int RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_2 = 16;
    private static final int RECYCLER_VIEW_TYPE_CHANGE_EMAIL = 17;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 18;

    /**
     * Null when newInstance got no reward; the list is then just the footer.
     */
    private Reward mReward;

    private EmailAdapter mAdapter;
    /**
     * Holders are created lazily in onCreateViewHolder and cleared in onDestroyView, so a
     * recreated view gets fresh holders.
     */
    private HeaderViewHolder mHeaderFulfillmentView;
    private TitleImageViewHolder mMobileView;
    private TitleImageViewHolder mEmailView;
    private HeaderViewHolder mHeaderEmailView;
    private TitleImageViewHolder mEmail1View;
    private TitleImageViewHolder mEmail2View;
    private TitleImageViewHolder mChangeEmailView;
    private FooterViewHolder mFooterView;
    /**
     * Both dialogs are built once and reused; the error dialog has its message replaced each time
     * it is shown.
     */
    private AlertDialog mErrorRedeemingDialog;
    private AlertDialog mMobileRedemptionDialog;
    /**
     * Menu handed over by the MenuProvider; updateOptionsMenu clears it, so this screen shows no
     * menu items.
     */
    private Menu mOptionsMenu;

    /**
     * True while a fragment transition animation runs; mRefreshAdapter records that an adapter
     * update was put off during it.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;
    private RecyclerView mRecyclerView;
    /**
     * The adapter holds this same list instance, which is cleared and refilled in place, so
     * notifyDataSetChanged sees the new rows.
     */
    private List<Integer> mListItems;

    /**
     * Set once the user picks the email option of a mobile reward; it adds the email address
     * section to the list.
     */
    private boolean mEmailRedemption;
    /**
     * Index into the fulfillment's emails of the chosen address, 0 or 1, or -1 when none is
     * chosen; passed to selectEmail on confirmation.
     */
    private int mSelectedEmail;
    private SystemActivityDialog mSystemActivityDialog;

    public static RewardEmailFragment newInstance(@Nullable Reward reward) {
        Bundle args = new Bundle();

        // With a null reward the argument bundle stays empty, so onCreate leaves mReward null.
        if (reward != null)
            args.putSerializable(ARGUMENT_REWARD, reward);

        RewardEmailFragment fragment = new RewardEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ARGUMENT_REWARD)) {
                mReward = (Reward) bundle.getSerializable(ARGUMENT_REWARD);
            }
        }

        // Created once per fragment instance and kept across view recreation; -1 means no address
        // has been chosen.
        mListItems = new ArrayList<>();
        mSelectedEmail = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so the redemption messages are
        // received only while this view exists.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_reward_email, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // Pull to refresh is turned off on this screen.
        refreshLayout.setEnabled(false);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Tied to the view lifecycle owner, so the provider is removed together with the view.
        requireActivity().
                addMenuProvider(new MenuProvider() {
                                    @Override
                                    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                                        mOptionsMenu = menu;
                                        updateOptionsMenu();
                                    }

                                    @Override
                                    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                                        // Returning false leaves every item selection unhandled
                                        // here.
                                        return false;
                                    }

                                }, //end MenuProvider
                        getViewLifecycleOwner(),
                        Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Clears whatever items the menu holds; does nothing while detached or before the provider has
     * delivered the menu.
     */
    private void updateOptionsMenu() {
        if (getActivity() == null)
            return;

        if (mOptionsMenu == null)
            return;

        mOptionsMenu.clear();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only a real animation resource gets the listener that tracks the transition; otherwise
        // the default from super is used.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Applies an adapter update requested during the animation, so the list is not
                    // refreshed in the middle of a transition.
                    mFragmentAnimating = false;
                    if (mRefreshAdapter)
                        updateAdapter();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            return anim;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();
        showActionBar();

        updateOptionsMenu();
        setTitle();
        // The rows are rebuilt before updateUI so the adapter reflects the reward's current state.
        updateSectionsAndTitles();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These holders belong to the destroyed RecyclerView; clearing them makes
        // onCreateViewHolder build new ones for the next view.
        mHeaderFulfillmentView = null;
        mMobileView = null;
        mEmailView = null;
        mHeaderEmailView = null;
        mEmail1View = null;
        mEmail2View = null;
        mChangeEmailView = null;
        mFooterView = null;
        // A new activity dialog is made in onCreateView whenever the view is created again.
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Example: a mobile reward that is also print, after the email option was chosen and with two
     * addresses, gives fulfillment header, mobile, email, address header, address 1, address 2,
     * change email, footer. A non-mobile reward with no addresses gives address header, change
     * email, footer.
     */
    private void updateSectionsAndTitles() {
        mListItems.clear();

        if (mReward == null) {
            mListItems.add(LIST_ITEM_FOOTER);
            return;
        }

        if (mReward.isMobile()) {
            mListItems.add(LIST_ITEM_HEADER_FULFILLMENT);
            mListItems.add(LIST_ITEM_MOBILE);

            if (mReward.isPrint())
                mListItems.add(LIST_ITEM_EMAIL);
        }

        // The address section appears for every non-mobile reward, and for a mobile one only after
        // the email option was picked.
        if (!mReward.isMobile() || mEmailRedemption) {
            mListItems.add(LIST_ITEM_HEADER_EMAIL_ADDRESS);

            // At most two addresses get rows: index 0, and index 1 when the list has more than one
            // entry.
            if (!mReward.getFulfillment().getEmails().isEmpty()) {
                mListItems.add(LIST_ITEM_EMAIL_ADDRESS_1);

                if (mReward.getFulfillment().getEmails().size() > 1)
                    mListItems.add(LIST_ITEM_EMAIL_ADDRESS_2);
            }

            mListItems.add(LIST_ITEM_CHANGE_EMAIL);
        }

        mListItems.add(LIST_ITEM_FOOTER);
    }

    private void setTitle() {
        if (getActivity() != null) {
            FragmentActivity fragmentActivity = getActivity();
            fragmentActivity.setTitle(getString(R.string.redeem));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * Three cases: the first call creates the adapter, a recreated view whose RecyclerView has no
     * adapter gets the existing adapter back with the current list, and otherwise the adapter is
     * just notified.
     */
    private void updateAdapter() {
        if (!isAdded())
            return;

        // The update is deferred until onAnimationEnd rather than dropped.
        if (mFragmentAnimating) {
            mRefreshAdapter = true;
            return;
        }

        mRefreshAdapter = false;

        if (mAdapter == null) {
            mAdapter = new EmailAdapter(mListItems);
            mRecyclerView.setAdapter(mAdapter);
        } else if (mRecyclerView.getAdapter() == null) {
            mAdapter.setListItems(mListItems);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void showContactInfo() {
        @SuppressWarnings("ConstantConditions")
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // The back stack is cleared before switching the bottom navigation content to a
        // MeFragment.
        clearBackStack();

        MeFragment fragment = MeFragment.newInstance(null, 0, 0, true, false, false,
                false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false, false,
                false);

        if (activity != null)
            activity.changeBottomNavFragment(fragment);
    }

    /**
     * Cancel removes the tablet row's check mark; OK marks the fulfillment as mobile, clears the
     * email choice with -1 and starts redemption.
     */
    private void showMobileRedemptionDialog() {
        // Built on first use and reused on later calls.
        if (mMobileRedemptionDialog == null) {
            if (getActivity() != null) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(getString(R.string.tablet_rewards));
                dialogBuilder.setMessage(getString(R.string.mobile_redemption_body, String.valueOf(4)));
                dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mMobileView != null)
                            mMobileView.getCheckImageView().setVisibility(View.INVISIBLE);
                    }
                });
                dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mReward.getFulfillment().setSelectedMobile(true);
                        mReward.getFulfillment().selectEmail(-1);
                        redeemReward();
                    }
                });

                mMobileRedemptionDialog = dialogBuilder.create();
            }
        }

        mMobileRedemptionDialog.show();
    }

    /**
     * Built anew on each call; when the reward type is 2 the title, message and positive button
     * use the donation strings, otherwise the redemption strings.
     */
    private void showEmailRedemptionDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            if (mReward.getRewardType() == 2) {
                dialogBuilder.setTitle(getString(R.string.donate_reward));
                dialogBuilder.setMessage(getString(R.string.donation_redemption_body_vars,
                        mReward.getNameSpanned(), Format.get().points(mReward.getPoints())));
            } else {
                dialogBuilder.setTitle(getString(R.string.redeem_reward));
                dialogBuilder.setMessage(getString(R.string.redemption_body_vars,
                        mReward.getNameSpanned(), Format.get().points(mReward.getPoints())));
            }

            dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling resets the email choice and hides the check marks on both address
                    // rows.
                    mEmailRedemption = false;
                    mSelectedEmail = -1;
                    if (mEmail1View != null)
                        mEmail1View.getCheckImageView().setVisibility(View.INVISIBLE);

                    if (mEmail2View != null)
                        mEmail2View.getCheckImageView().setVisibility(View.INVISIBLE);
                }
            });

            int stringResId = mReward.getRewardType() == 2 ? R.string.donate : R.string.ok;

            dialogBuilder.setPositiveButton(getString(stringResId), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming records the chosen address index (0 or 1) on the fulfillment
                    // before redemption starts.
                    mReward.getFulfillment().setSelectedMobile(false);
                    mReward.getFulfillment().selectEmail(mSelectedEmail);
                    redeemReward();
                }
            });

            dialogBuilder.show();
        }
    }

    private void showErrorRedeemingDialog() {
        if (getActivity() != null) {
            if (mErrorRedeemingDialog == null) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(getString(R.string.failed_to_redeem));
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                mErrorRedeemingDialog = dialogBuilder.create();
            }

            String message;

            // The default message depends on the reward type and is replaced by the message of the
            // error stored on User whenever that error and its message are both present.
            if (mReward.getRewardType() == 2)
                message = getString(R.string.couldnt_donate_reward);
            else
                message = getString(R.string.couldnt_redeem_reward);

            if (User.get(getActivity()).getErrorRedeemingReward() != null)
                if (User.get(getActivity()).getErrorRedeemingReward().getMessage() != null)
                    message = User.get(getActivity()).getErrorRedeemingReward().getMessage();

            mErrorRedeemingDialog.setMessage(message);
            mErrorRedeemingDialog.show();
        }
    }

    /**
     * Shows the matching progress dialog and then asks User to redeem; the outcome arrives later
     * through onRedeemedRewardMessage or onFailedToRedeemRewardMessage.
     */
    private void redeemReward() {
        if (getActivity() != null) {
            if (mReward.getRewardType() == 2)
                mSystemActivityDialog.showEntering(true);
            else
                mSystemActivityDialog.showRedeeming(true);

            User.get(getActivity()).redeemReward(getActivity(), mReward);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedeemedRewardMessage(User.RedeemedRewardMessage message) {
        // A reward fulfilled through the tablet is also saved locally before moving on to the
        // redeemed screen.
        if (mReward.getFulfillment().isSelectedMobile())
            Rewards.get(getActivity()).saveRewardLocally(getActivity(), mReward);

        mSystemActivityDialog.hide();
        showFragment(RewardRedeemedFragment.newInstance(mReward), true);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToRedeemRewardMessage(User.FailedToRedeemRewardMessage message) {
        // Progress is hidden before the error dialog appears, so the two never overlap.
        mSystemActivityDialog.hide();
        showErrorRedeemingDialog();
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Every row registers itself as its own click listener; the empty default onClick leaves
     * header and footer clicks with no effect.
     */
    private abstract static class EmailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private EmailHolder(LayoutInflater inflater, ViewGroup parent, int layoutResource) {
            super(inflater.inflate(layoutResource, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }

    private class EmailAdapter extends RecyclerView.Adapter<EmailHolder> {
        private List<Integer> mListItems;

        private EmailAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public EmailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_FULFILLMENT:
                    if (mHeaderFulfillmentView == null)
                        mHeaderFulfillmentView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_FULFILLMENT);

                    return mHeaderFulfillmentView;
                case RECYCLER_VIEW_TYPE_MOBILE:
                    if (mMobileView == null)
                        mMobileView = new TitleImageViewHolder(inflater, parent, LIST_ITEM_MOBILE);

                    return mMobileView;
                case RECYCLER_VIEW_TYPE_EMAIL:
                    if (mEmailView == null)
                        mEmailView = new TitleImageViewHolder(inflater, parent, LIST_ITEM_EMAIL);

                    return mEmailView;
                case RECYCLER_VIEW_TYPE_HEADER_EMAIL_ADDRESS:
                    if (mHeaderEmailView == null)
                        mHeaderEmailView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_EMAIL_ADDRESS);

                    return mHeaderEmailView;
                case RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_1:
                    if (mEmail1View == null)
                        mEmail1View = new TitleImageViewHolder(inflater, parent, LIST_ITEM_EMAIL_ADDRESS_1);

                    return mEmail1View;
                case RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_2:
                    if (mEmail2View == null)
                        mEmail2View = new TitleImageViewHolder(inflater, parent, LIST_ITEM_EMAIL_ADDRESS_2);

                    return mEmail2View;
                case RECYCLER_VIEW_TYPE_CHANGE_EMAIL:
                    if (mChangeEmailView == null)
                        mChangeEmailView = new TitleImageViewHolder(inflater, parent, LIST_ITEM_CHANGE_EMAIL);

                    return mChangeEmailView;
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    if (mFooterView == null)
                        mFooterView = new FooterViewHolder(inflater, parent);

                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull EmailHolder holder, int position) {
            // Binds through the cached field for the row code rather than the passed holder; they
            // are the same object because onCreateViewHolder returned that field.
            switch (mListItems.get(position)) {
                case LIST_ITEM_HEADER_FULFILLMENT:
                    mHeaderFulfillmentView.bind();
                    break;
                case LIST_ITEM_MOBILE:
                    mMobileView.bind();
                    break;
                case LIST_ITEM_EMAIL:
                    mEmailView.bind();
                    break;
                case LIST_ITEM_HEADER_EMAIL_ADDRESS:
                    mHeaderEmailView.bind();
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_1:
                    mEmail1View.bind();
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_2:
                    mEmail2View.bind();
                    break;
                case LIST_ITEM_CHANGE_EMAIL:
                    mChangeEmailView.bind();
                    break;
                case LIST_ITEM_FOOTER:
                default:
                    mFooterView.bind();
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Unknown row codes map to the footer view type, matching onCreateViewHolder's
            // default.
            switch (mListItems.get(position)) {
                case LIST_ITEM_HEADER_FULFILLMENT:
                    return RECYCLER_VIEW_TYPE_HEADER_FULFILLMENT;
                case LIST_ITEM_MOBILE:
                    return RECYCLER_VIEW_TYPE_MOBILE;
                case LIST_ITEM_EMAIL:
                    return RECYCLER_VIEW_TYPE_EMAIL;
                case LIST_ITEM_HEADER_EMAIL_ADDRESS:
                    return RECYCLER_VIEW_TYPE_HEADER_EMAIL_ADDRESS;
                case LIST_ITEM_EMAIL_ADDRESS_1:
                    return RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_1;
                case LIST_ITEM_EMAIL_ADDRESS_2:
                    return RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_2;
                case LIST_ITEM_CHANGE_EMAIL:
                    return RECYCLER_VIEW_TYPE_CHANGE_EMAIL;
                case LIST_ITEM_FOOTER:
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Used when the adapter is reattached after the view was recreated.
         */
        void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * The title comes from the row code; the header row and its title take no clicks.
     */
    private class HeaderViewHolder extends EmailHolder {
        @SuppressWarnings("UnnecessaryReturnStatement")
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_header);

            TextView title = itemView.findViewById(R.id.list_item_header_textview_title);

            itemView.setClickable(false);
            title.setClickable(false);

            switch (listItem) {
                case LIST_ITEM_HEADER_FULFILLMENT:
                    title.setText(getString(R.string.redeem_to_tablet));
                    return;
                case LIST_ITEM_HEADER_EMAIL_ADDRESS:
                    if (mReward.getRewardType() == 2)
                        title.setText(getString(R.string.send_email_donation));
                    else
                        title.setText(getString(R.string.send_email_redemption));

                    return;
            }
        }

        private void bind() {

        }
    }

    private class FooterViewHolder extends EmailHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    /**
     * Row with a title and a cyan check mark, which starts hidden and shows the current choice.
     */
    private class TitleImageViewHolder extends EmailHolder {
        private final ImageView mCheckImageView;
        /**
         * Row code that decides both the title and the click behaviour.
         */
        private int mListItem;

        ImageView getCheckImageView() {
            return mCheckImageView;
        }

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_title_image);

            mListItem = listItem;

            TextView title = itemView.findViewById(R.id.list_item_titleimage_textview_title);
            mCheckImageView = itemView.findViewById(R.id.list_item_titleimage_imageview_arrow);
            mCheckImageView.setImageResource(R.drawable.ic_check);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.cyan, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);

            mListItem = listItem;

            switch (mListItem) {
                case LIST_ITEM_MOBILE:
                    title.setText(getString(R.string.through_tablet));
                    break;
                case LIST_ITEM_EMAIL:
                    title.setText(getString(R.string.through_email));
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_1:
                    // Address rows read indexes 0 and 1 of the emails; updateSectionsAndTitles
                    // adds these rows only when that many addresses exist.
                    title.setText(mReward.getFulfillment().getEmails().get(0));
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_2:
                    title.setText(mReward.getFulfillment().getEmails().get(1));
                    break;
                case LIST_ITEM_CHANGE_EMAIL:
                    title.setText(getString(R.string.change_contact_info));
                    break;
            }
        }

        private void bind() {
            // Nothing to bind.
        }

        /**
         * Each choice checks this row and unchecks its competing rows. Mobile clears
         * mEmailRedemption, rebuilds the list without the address section and opens the mobile
         * dialog. Email sets the flag and rebuilds the list so the addresses appear. An address
         * row stores its index and opens the confirmation. Change email resets the choice to -1
         * and opens the contact screen.
         */
        @Override
        public void onClick(View view) {
            switch (mListItem) {
                case LIST_ITEM_MOBILE:
                    mCheckImageView.setVisibility(View.VISIBLE);
                    if (mEmailView != null)
                        mEmailView.getCheckImageView().setVisibility(View.INVISIBLE);

                    mEmailRedemption = false;
                    updateSectionsAndTitles();
                    updateUI();
                    showMobileRedemptionDialog();
                    break;
                case LIST_ITEM_EMAIL:
                    mCheckImageView.setVisibility(View.VISIBLE);
                    if (mMobileView != null)
                        mMobileView.getCheckImageView().setVisibility(View.INVISIBLE);

                    mEmailRedemption = true;
                    updateSectionsAndTitles();
                    updateUI();
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_1:
                    mCheckImageView.setVisibility(View.VISIBLE);
                    if (mEmail2View != null)
                        mEmail2View.getCheckImageView().setVisibility(View.INVISIBLE);

                    if (mChangeEmailView != null)
                        mChangeEmailView.getCheckImageView().setVisibility(View.INVISIBLE);

                    mSelectedEmail = 0;
                    showEmailRedemptionDialog();
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_2:
                    mCheckImageView.setVisibility(View.VISIBLE);
                    if (mEmail1View != null)
                        mEmail1View.getCheckImageView().setVisibility(View.INVISIBLE);

                    if (mChangeEmailView != null)
                        mChangeEmailView.getCheckImageView().setVisibility(View.INVISIBLE);

                    mSelectedEmail = 1;
                    showEmailRedemptionDialog();
                    break;
                case LIST_ITEM_CHANGE_EMAIL:
                    mCheckImageView.setVisibility(View.VISIBLE);
                    if (mEmail1View != null)
                        mEmail1View.getCheckImageView().setVisibility(View.INVISIBLE);

                    if (mEmail2View != null)
                        mEmail2View.getCheckImageView().setVisibility(View.INVISIBLE);

                    mSelectedEmail = -1;
                    showContactInfo();
                    break;
            }
        }
    }
}
