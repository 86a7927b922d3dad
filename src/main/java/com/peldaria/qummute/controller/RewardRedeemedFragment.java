/*
 * Shows the confirmation screen after a reward is redeemed. onCreate reads the reward from the
 * arguments and swaps in the locally stored copy when one exists. Each onResume then either opens
 * the mobile coupon screen, shows one of two lazily built alert dialogs, or dismisses the screen.
 * The list area has an adapter with zero items, and pull-to-refresh and the spinner are turned
 * off, so the dialogs carry all the content. State shared across resumes lives in mGotoCoupon and
 * mShowedEntertainmentAlert. The activity's clear-back-stack flag is set on resume and reset when
 * the view is destroyed.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.Rewards;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class RewardRedeemedFragment extends BaseFragment {
    public static final String TAG = "QM_RewardRedeemedFrag";

    /**
     * Key that newInstance writes the reward under and that onCreate reads it back from.
     */
    private static final String ARGUMENT_REWARD = "reward";

    private Menu mOptionsMenu;
    private RecyclerView mRecyclerView;
    private RewardAdapter mAdapter;

    /**
     * Both dialogs are built on their first show and reused after that; onDestroyView dismisses
     * whichever ones exist.
     */
    private AlertDialog mThankYouAlert;
    private AlertDialog mEntertainmentAlert;
    /**
     * Set once the entertainment alert has been shown. A later onResume that has no coupon to open
     * then dismisses the fragment instead of showing the alert again.
     */
    private boolean mShowedEntertainmentAlert;

    private Reward mReward;
    /**
     * Consumed by the first onResume, so a later resume (for example, on returning from the coupon
     * screen) does not open the coupon a second time.
     */
    private boolean mGotoCoupon;

    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * A null reward leaves the bundle without the key, so mReward stays null and onResume falls
     * through to the thank-you alert, whose OK button dismisses the screen.
     */
    public static RewardRedeemedFragment newInstance(Reward reward) {
        Bundle args = new Bundle();

        if (reward != null) {
            args.putSerializable(ARGUMENT_REWARD, reward);
        }

        RewardRedeemedFragment fragment = new RewardRedeemedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARGUMENT_REWARD)) {
            mReward = (Reward) args.getSerializable(ARGUMENT_REWARD);
        }

        // Only positive ids are looked up; an id of 0 skips the lookup. If no stored copy is
        // found, the object passed in is kept.
        if (mReward != null && mReward.getRewardId() > 0) {
            Reward localReward = Rewards.get(getActivity()).fetchLocallyStoredRewardWithId(getActivity(), mReward.getRewardId());
            if (localReward != null) {
                mReward = localReward;
            }
        }

        // Computed once per fragment instance, not on every resume. It is true only when the
        // reward, its fulfillment and the mobile selection are all present.
        mGotoCoupon = (mReward != null) && (mReward.getFulfillment() != null) && (mReward.getFulfillment().isSelectedMobile());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reward_redeemed, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.rewardfaves_recyclerview_rewards);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Hides the empty-text label, the pull-to-refresh gesture and the loading spinner, because
        // this screen never loads a list.
        TextView tv = (TextView) v.findViewById(R.id.rewardfaves_textview_empty);
        tv.setVisibility(View.GONE);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.rewardfaves_swiperefreshlayout);
        swipeRefreshLayout.setEnabled(false);

        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.rewardfaves_progressbar_loading);
        progressBar.setVisibility(View.GONE);

        // Tied to the view lifecycle, so the provider is removed with the view. It keeps the menu
        // and clears it, so the screen has no menu items, and it returns false to leave item
        // handling to others.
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

        return v;
    }

    /**
     * Called from onCreateMenu and from onResume; does nothing before the menu exists or while the
     * fragment is detached.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();
        updateOptionsMenu();

        BottomNavActivity bnActivity = (BottomNavActivity) getActivity();
        if (bnActivity != null) {
            bnActivity.setClearBackStack(true);
        }

        setTitle();

        updateUI();

        // Coupon plus entertainment provider shows the entertainment alert, whose OK then opens
        // the coupon. Coupon alone opens it directly. Without a coupon, the entertainment alert
        // shows on the first pass and the fragment dismisses itself on later resumes. Every other
        // case shows the thank-you alert.
        if (mGotoCoupon) {
            mGotoCoupon = false;
            if (shouldShowEntertainmentAlert()) {
                showEntertainmentAlert();
            } else {
                showMobileCoupon();
            }
        } else {
            if (shouldShowEntertainmentAlert()) {
                if (mShowedEntertainmentAlert) {
                    // The dismissal is posted with a 200 ms delay, so it runs after onResume has
                    // returned rather than inside it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissFragment();
                        }
                    }, 200);
                } else {
                    showEntertainmentAlert();
                }
            } else {
                showThankYouAlert();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here stops the dialogs from staying on screen after the fragment's view is
        // gone.
        if (mThankYouAlert != null) {
            mThankYouAlert.dismiss();
        }
        if (mEntertainmentAlert != null) {
            mEntertainmentAlert.dismiss();
        }

        BottomNavActivity bnActivity = (BottomNavActivity) getActivity();
        if (bnActivity != null) {
            bnActivity.setClearBackStack(false);
        }
    }

    private void setTitle() {
        if (getActivity() != null) {
            // A reward type of 2 selects the entertainment title; every other type, or a null
            // reward, gets the generic title.
            if (mReward != null && mReward.getRewardType() == 2) {
                getActivity().setTitle(getString(R.string.title_rewardredeemed_entertainment));
            } else {
                getActivity().setTitle(getString(R.string.title_rewardredeemed_reward));
            }
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * The first call creates and attaches the adapter. After the view is recreated, the new
     * RecyclerView has no adapter, so the existing one is reattached. Otherwise the adapter is
     * only notified.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new RewardAdapter();
                mRecyclerView.setAdapter(mAdapter);
            } else if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when both the reward and its provider exist and the provider id is exactly 1002.
     */
    private boolean shouldShowEntertainmentAlert() {
        return (mReward != null) && (mReward.getProvider() != null) &&
                (mReward.getProvider().getProviderId() == 1002);
    }

    /**
     * The message is rebuilt on every call, but the dialog is built only on the first call, so
     * later shows reuse the first message and logo. If the provider name is empty, no dialog
     * appears and mShowedEntertainmentAlert stays false.
     */
    private void showEntertainmentAlert() {
        if (shouldShowEntertainmentAlert()) {
            String message = getString(R.string.message_rewardredeemed_entertainment);

            String logo = null;
            String website = null;

            // The description is appended after a blank line. The website and logo are kept only
            // when they are non-empty.
            if ((mReward.getProvider() != null) && (mReward.getProvider().getName() != null) && (!mReward.getProvider().getName().isEmpty())) {
                if ((mReward.getProvider().getProviderDescription() != null) && (!mReward.getProvider().getProviderDescription().isEmpty())) {
                    message += "\n\n" + mReward.getProvider().getProviderDescription();
                }

                if ((mReward.getProvider().getWebsite() != null) && (!mReward.getProvider().getWebsite().isEmpty())) {
                    website = mReward.getProvider().getWebsite();
                }

                if ((mReward.getProvider().getLogoLarge() != null) && (!mReward.getProvider().getLogoLarge().isEmpty())) {
                    logo = mReward.getProvider().getLogoLarge();
                }

                if ((mEntertainmentAlert == null) && (getActivity() != null)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    View content = getActivity().getLayoutInflater().inflate(R.layout.basic_alert, mRecyclerView, false);

                    TextView title = (TextView) content.findViewById(R.id.basicalert_textview_title);
                    TextView textView = (TextView) content.findViewById(R.id.basicalert_textview_message);
                    String titleText = getString(R.string.title_rewardredeemed_entertainment_thankyou);

                    // The logo view is cleared before Picasso loads the image in the background.
                    // The callbacks are empty, so a failed load leaves the view blank. Tapping the
                    // logo opens the website only when one was found.
                    if ((logo != null) && (!logo.isEmpty())) {
                        ImageView imageView = (ImageView) content.findViewById(R.id.basicalert_imageview_logo);
                        imageView.setImageDrawable(null);
                        if ((website != null) && (!website.isEmpty())) {
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    visitRewardProviderWebsite();
                                }
                            });
                        }

                        Picasso.get().load(logo).into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    }

                    title.setText(titleText);
                    textView.setText(message);

                    builder.setView(content);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK continues to the coupon when mobile fulfillment was selected;
                            // otherwise it closes the screen.
                            if (mReward.getFulfillment().isSelectedMobile()) {
                                showMobileCoupon();
                            } else {
                                dismissFragment();
                            }
                        }
                    });

                    mEntertainmentAlert = builder.create();
                }

                // Set before show so that the next onResume takes the self-dismiss path.
                mShowedEntertainmentAlert = true;
                mEntertainmentAlert.show();
            }
        } else {
            showThankYouAlert();
        }
    }

    /**
     * Built once, with an empty title. Reward type 2 picks the entertainment thank-you text; any
     * other type, or a null reward, gets the other message. The OK button either opens the coupon
     * or dismisses the screen, as in the entertainment alert.
     */
    private void showThankYouAlert() {
        if (mThankYouAlert == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View content = getActivity().getLayoutInflater().inflate(R.layout.basic_alert, mRecyclerView, false);

            TextView title = (TextView) content.findViewById(R.id.basicalert_textview_title);
            TextView textView = (TextView) content.findViewById(R.id.basicalert_textview_message);

            title.setText("");

            if (mReward != null && mReward.getRewardType() == 2) {
                textView.setText(getString(R.string.message_rewardredeemed_thankyou_entertainment));
            } else {
                textView.setText(getString(R.string.message_rewardredeemed_entertainment));
            }

            builder.setView(content);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mReward != null && mReward.getFulfillment().isSelectedMobile()) {
                        showMobileCoupon();
                    } else {
                        dismissFragment();
                    }
                }
            });

            mThankYouAlert = builder.create();
        }

        mThankYouAlert.show();
    }

    /**
     * Rechecks the website, then hands the parsed URI to whichever app handles ACTION_VIEW.
     */
    private void visitRewardProviderWebsite() {
        if ((mReward.getProvider().getWebsite() != null) && (!mReward.getProvider().getWebsite().isEmpty())) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(mReward.getProvider().getWebsite()));
            startActivity(myIntent);
        }
    }

    /**
     * Passes the current reward, which may be the locally stored copy chosen in onCreate.
     */
    private void showMobileCoupon() {
        showFragment(RewardCouponFragment.newInstance(mReward), true);
    }

    /**
     * getItemCount returns 0, so onBindViewHolder is never called and the list stays empty. Every
     * position reports view type 0.
     */
    private class RewardAdapter extends RecyclerView.Adapter<RewardHolder> {
        @Override
        public RewardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return new ViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RewardHolder holder, int position) {

        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }

    /**
     * Inflates the layout id it is given without attaching it to the parent, as RecyclerView
     * requires. Its onClick does nothing.
     */
    private abstract static class RewardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RewardHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * The only concrete holder; it uses the default reward list-item layout.
     */
    private class ViewHolder extends RewardHolder {
        private ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_reward_default);
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Reports container type 2, as defined by FRAGMENT_CONTAINER_TYPE above.
     */
    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }
}
