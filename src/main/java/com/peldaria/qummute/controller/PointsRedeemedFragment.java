/*
 * Shows the user's redeemed rewards in a swipe-to-refresh list and opens a details dialog when a
 * row is tapped. List data comes from the object returned by Redemptions.get(), which this
 * fragment asks to fetch or refresh, and the results arrive back as EventBus messages handled on
 * the main thread. Each message handler updates the progress bar, the empty-list text and the
 * RecyclerView adapter, or shows an error dialog. Tapping a row either shows details at once or
 * first fetches that one redemption, whose own message then opens the same dialog for
 * mSelectedRedemption.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.TabStopSpan;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Redemption;
import com.peldaria.qummute.model.Redemptions;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PointsRedeemedFragment extends BaseFragment {
    private static final String TAG = "QM_PointsRedeemedFrag";
    /**
     * View types for the adapter: one TITLE row per redemption, followed by exactly one FOOTER row
     * at the end of the list.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Menu mOptionsMenu;
    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private RedemptionsAdapter mAdapter;
    /**
     * Set when updateAdapter is asked to run during a fragment transition animation, so the
     * pending update can be applied from onAnimationEnd.
     */
    private boolean mRefreshAdapter;
    /**
     * True between the start and end of a transition animation created in onCreateAnimation; while
     * it is set, adapter updates are deferred.
     */
    private boolean mFragmentAnimating;
    /**
     * The row last tapped with valid data; showRedemptionDetails reads it, including after a
     * detail fetch finishes.
     */
    private Redemption mSelectedRedemption;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Built lazily on the first single-redemption failure and then reused, so repeated failures
     * reshow one dialog instead of stacking new ones.
     */
    private AlertDialog mErrorGettingRedemptionDialog;

    public static PointsRedeemedFragment newInstance() {
        return new PointsRedeemedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering here and unregistering in onDestroyView keeps the @Subscribe callbacks,
        // which all touch views, limited to the time the view exists.
        EventBus.getDefault().register(this);

        View view = layoutInflater.inflate(R.layout.fragment_redemptions, container, false);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        RecyclerView.ItemDecoration dividerItemHorizontalLine = new DividerItemHorizontalLine(mRecyclerView.getContext(), 1);
        mRecyclerView.addItemDecoration(dividerItemHorizontalLine);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        // Device.swipeDistance() sets how far the user must pull before onRefresh fires.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A new refresh starts only when no request is already running. Otherwise
                        // the spinner is cleared only if the centre progress bar is already
                        // showing, so the list never shows two loading indicators at once.
                        if (!Redemptions.get().isGettingRedemptions()) {
                            refreshRedemptions();
                        } else if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
        );

        mEmptyListTextView = (TextView)view.findViewById(R.id.empty_list_textview);

        mRecyclerProgressBar = (ProgressBar)view.findViewById(R.id.recycler_layout_progressbar);
        // Starts visible because nothing is loaded yet; updateProgressBar decides its state once a
        // redemptions message arrives.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Tied to the view lifecycle, so the provider is removed when the view is destroyed. The
        // menu is kept so updateOptionsMenu can clear it again on resume.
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
     * Update options menu.
     */
    private void updateOptionsMenu() {
        // Clearing the menu means this screen shows no option items; onMenuItemSelected returns
        // false because no item can be selected.
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive nextAnim is an animation resource to load; with zero, the default from the
        // superclass is used and the animation flag is never set.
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
                    // Applies an adapter update that arrived while the animation ran, so the list
                    // does not change in the middle of the transition.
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

    @Override
    public void onResume() {
        super.onResume();

        // Title, menu and a fetch happen only when updateTripsFragment() returns true; otherwise
        // resuming leaves the screen as it was.
        if (this.updateTripsFragment()) {
            showActionBar();
            updateOptionsMenu();
            setTitle();
            fetchRedemptions();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only hides the loading dialog here; onDestroyView dismisses it fully.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed before unregistering so it cannot stay open once the view is
        // gone.
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fetch redemptions.
     */
    private void fetchRedemptions() {
        if (getActivity() != null) {
            // Runs on each qualifying resume; the outcome comes back through
            // onGotRedemptionsMessage or onFailedToGetRedemptionsMessage.
            Redemptions.get().fetchRedemptions(getActivity());
        }
    }

    /**
     * Refresh redemptions.
     */
    private void refreshRedemptions() {
        if (getActivity() != null) {
            // Started by the swipe gesture and reported back through the same two messages as
            // fetchRedemptions.
            Redemptions.get().refreshRedemptions(getActivity());
        }
    }

    /**
     * EventBus GotRedemptionsMessage callback.
     *
     * @param gotRedemptionsMessage Got redemptions message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRedemptionsMessage(Redemptions.GotRedemptionsMessage gotRedemptionsMessage) {
        // Stops the swipe spinner whether the load came from a swipe or a resume, then updates the
        // progress bar and the list together.
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    /**
     * EventBus FailedToGetRedemptionsMessage callback.
     *
     * @param failedToGetRedemptionsMessage FailedToGetRedemptionsMessage failed error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRedemptionsMessage(Redemptions.FailedToGetRedemptionsMessage failedToGetRedemptionsMessage) {
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);
        // Spinners are cleared before this check so they stop even when the fragment is no longer
        // attached to an activity.
        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alert_error_title));
        builder.setMessage(getString(R.string.alert_failed_to_get_redemptions_message));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Acknowledging a failed list load closes this screen instead of leaving an empty
                // list.
                dismissFragment();
            }
        });
        builder.show();
    }

    /**
     * EventBus GotRedemptionMessage callback.
     *
     * @param gotRedemptionMessage Got redemption message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRedemptionMessage(Redemption.GotRedemptionMessage gotRedemptionMessage) {
        // The loading dialog was shown by the row's onClick before fetchRedemption was called.
        mSystemActivityDialog.hide();
        // Once you get this, you have everything you need to show the redemption details
        showRedemptionDetails();
    }

    /**
     * EventBus FailedToGetRedemptionMessage callback.
     *
     * @param failedToGetRedemptionMessage FailedToGetRedemptionMessage failed error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRedemptionMessage(Redemption.FailedToGetRedemptionMessage failedToGetRedemptionMessage) {
        mSystemActivityDialog.hide();

        // Only the first failure builds the dialog; later failures reuse the same instance.
        if (mErrorGettingRedemptionDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.alert_error_title));
            builder.setMessage(getString(R.string.alert_failed_to_get_redemption_message));
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorGettingRedemptionDialog = builder.create();
        }
        mErrorGettingRedemptionDialog.show();
    }

    /**
     * Add reward company to front of reward name.
     *
     * @param reward Reward.
     * @return Fixed name.
     */
    private String rewardName(Reward reward) {
        // A missing reward, or a null or empty name, gives a null title.
        if (reward == null || reward.getName() == null || reward.getName().isEmpty()) {
            return null;
        }

        String name = reward.getNameSpanned().toString();

        // If there is a reward company name, and it is not the first part of the reward name, add it.
        if (reward.getRewardCompany() != null && !reward.getRewardCompany().isEmpty() &&
                reward.getName().indexOf(reward.getRewardCompany()) != 0) {
            // Add reward company name to front of name.
            name = reward.getRewardCompany() + " - " + reward.getNameSpanned().toString();
        }
        return name;
    }

    /**
     * Set title.
     */
    private void setTitle() {
        // Uses the same updateTripsFragment() gate as onResume, so the title is not replaced when
        // that check fails.
        if (!this.updateTripsFragment()) {
            return;
        }

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.redeemed_trash_points));
        }
    }

    /**
     * Update UI.
     */
    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Show progress bar while getting redemptions.  Hide when done.
     */
    private void updateProgressBar() {
        // While a load runs, the progress bar shows only if the list is empty, so rows already on
        // screen stay visible without a spinner. After the load, an empty list shows the error
        // text if an error was recorded, and the no-redemptions text otherwise.
        if (Redemptions.get().isGettingRedemptions()) {
            mEmptyListTextView.setText("");
            if (Redemptions.get().getRedemptions().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (!Redemptions.get().getRedemptions().isEmpty()) {
                mEmptyListTextView.setText("");
            } else if (Redemptions.get().getErrorGettingRedemptions() != null) {
                mEmptyListTextView.setText(getString(R.string.error_getting_redemptions));
            } else {
                mEmptyListTextView.setText(getString(R.string.no_redemptions));
            }
        }
    }

    /**
     * Update UI when redemptions change.
     */
    private void updateAdapter() {
        // Guards against messages that arrive after the fragment is detached, when the
        // RecyclerView must not be touched.
        if (!isAdded()) {
            return;
        }

        if (!mFragmentAnimating) {
            // The pending flag is cleared before rebuilding, so onAnimationEnd does not repeat an
            // update already applied.
            mRefreshAdapter = false;
            if (mAdapter == null) {
                mAdapter = new RedemptionsAdapter(Redemptions.get().getRedemptions());
            } else {
                // Reuses the adapter and swaps its list; setting the adapter again on the next
                // line makes the RecyclerView rebind all rows to the new data.
                mAdapter.setTrips(Redemptions.get().getRedemptions());
            }
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mRefreshAdapter = true;
        }
    }

    /**
     * Return whether the redemption has the data needed to show it.
     */
    private boolean redemptionValid(Redemption redemption) {
        // A row counts as valid only with a positive id, a non-empty reward name and company, and
        // a non-negative delivery mode and status. Rows failing this show the loading text and
        // ignore taps.
        return redemption.getRedemptionId() > 0 &&
               redemption.getReward().getName() != null && !redemption.getReward().getName().isEmpty() &&
               redemption.getReward().getRewardCompany() != null && !redemption.getReward().getRewardCompany().isEmpty() &&
               redemption.getDeliveryMode() >= 0 &&
               redemption.getStatus() >= 0;
    }

    /**
     * Show redemption details.
     */
    private void showRedemptionDetails() {
        // Does nothing if no row has been selected or the fragment is detached, for example when a
        // detail message arrives late.
        if (mSelectedRedemption != null && getActivity() != null) {
            StringBuilder deliverySB = new StringBuilder();

            // For status 4, the delivery date is replaced by a fixed string resource; otherwise
            // the formatted delivery date is shown, and delivery mode 3 also appends the time.
            if (mSelectedRedemption.getStatus() == 4) {
                deliverySB.append(getString(R.string.refer_to_delivery_information));
            } else {
                // Format date/time
                deliverySB.append(Format.get().dateWithTimeZoneId(mSelectedRedemption.getDeliveryDate(), -1));
                if (mSelectedRedemption.getDeliveryMode() == 3) {
                    // @ Time
                    deliverySB.append(" @ ");
                    deliverySB.append(Format.get().time(mSelectedRedemption.getDeliveryDate()));
                }
            }

            // Format delivery information.
            if (mSelectedRedemption.getDeliveryMode() == 0) {
                // Physical
                deliverySB.append("\n\t");
                deliverySB.append(getString(R.string.delivered_delivery));
                deliverySB.append("\n\t");
                deliverySB.append(mSelectedRedemption.getReward().getFulfillment().getName());
                deliverySB.append("\n\t");
                deliverySB.append(mSelectedRedemption.getReward().getFulfillment().getAddress().getAddress1());
                deliverySB.append("\n\t");
                deliverySB.append(mSelectedRedemption.getReward().getFulfillment().getAddress().getAddress2());
            } else if (mSelectedRedemption.getDeliveryMode() == 3) {
                // Phone
                deliverySB.append("\n\t");
                deliverySB.append(getString(R.string.phone_delivery));
            } else {
                // Email or generic
                if (!mSelectedRedemption.getReward().getFulfillment().getEmails().isEmpty()) {
                    deliverySB.append("\n\t");
                    deliverySB.append(getString(R.string.email_delivery_to, mSelectedRedemption.getReward().getFulfillment().getEmails().get(0)));
                } else {
                    deliverySB.append("\n\t");
                    deliverySB.append(getString(R.string.phone_delivery));
                }
            }

            // Labels and values are filled in matching order, so index i of one belongs with index
            // i of the other when joined below.
            List<String> labels = new ArrayList<>();
            List<String> values = new ArrayList<>();

            labels.add(Format.label(getString(R.string.reward_label)));
            values.add(rewardName(mSelectedRedemption.getReward()));

            labels.add(Format.label(getString(R.string.points_label)));
            values.add(Format.get().points(mSelectedRedemption.getReward().getPoints()));

            labels.add(Format.label(getString(R.string.value_label)));
            values.add(Format.get().moneyDollarsCents(mSelectedRedemption.getReward().getDollarValue()));

            labels.add(Format.label(getString(R.string.redeemed_date)));
            values.add(Format.get().dateWithTimeZoneId(mSelectedRedemption.getRedemptionDate(), -1));

            labels.add(Format.label(getString(R.string.delivery_information)));
            values.add(deliverySB.toString());

            List<String> fullList = new ArrayList<>();

            // Each row becomes "label\tvalue", and rows are joined by newlines with no newline
            // after the last one.
            for (int i = 0; i < labels.size(); i++) {
                fullList.add(labels.get(i) + "\t" + values.get(i));
            }

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < fullList.size(); i++) {
                if (i > 0) {
                    sb.append("\n");
                }
                sb.append(fullList.get(i));
            }
            String labelValueText = sb.toString();

            // The same gap sets both the tab stop position and the indent for wrapped lines, so
            // every value starts in one column.
            int gap = (int)Device.scaledDimension(90f);

            SpannableString spannableString = new SpannableString(labelValueText);
            spannableString.setSpan(new TabStopSpan.Standard(gap), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LeadingMarginSpan indents only the lines after the first in each paragraph, so long
            // values that wrap stay under their value column instead of returning to the label
            // edge.
            spannableString.setSpan(new LeadingMarginSpan.Standard(0, gap), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            for (String label : labels) {
                // Bolds the first occurrence of each label text in the joined string, so each
                // label only needs to appear once in it.
                int start = labelValueText.indexOf(label);
                int end = start + label.length();
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Inflated against mRecyclerView only for layout parameters; attachToRoot is false,
            // and the view belongs to the dialog.
            View view = getActivity().getLayoutInflater().inflate(R.layout.layout_tabstop_scrollview_alert_dialog, mRecyclerView, false);
            TextView textView = view.findViewById(R.id.tabstop_scrollview_textview);
            textView.setMovementMethod(new ScrollingMovementMethod());
            textView.setText(spannableString);

            builder.setTitle(getString(R.string.book_details_title));
            builder.setView(view);

            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Holder for a redemption row.
     */
    private class TitleSubtitleIconViewHolder extends RedemptionHolder {
        /**
         * Row for one redemption: the title holds the reward name, and the subtitle holds the
         * redemption date and points.
         */
        private final TextView mTitleTextView;
        private final TextView mSubtitleTextView;

        private Redemption mRedemption;

        private TitleSubtitleIconViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.layout_left_text_bottom_text_left_image_center);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle_textview);

            ImageView imageView = itemView.findViewById(R.id.left_imageview);
            imageView.setVisibility(View.GONE);
        }

        private void bind(Redemption redemption) {
            mRedemption = redemption;

            // Invalid redemptions still bind the subtitle from getReward(), so only the title
            // falls back to the loading text.
            if (redemptionValid(mRedemption)) {
                mTitleTextView.setText(rewardName(mRedemption.getReward()));
            } else {
                mTitleTextView.setText(getString(R.string.loading_transaction));
            }

            // The subtitle is built as date, a bullet separator with two spaces on each side, then
            // the points label.
            StringBuilder title = new StringBuilder();
            title.append(Format.get().dateWithTimeZoneId(mRedemption.getRedemptionDate(), -1));
            title.append("  \u2022  ");
            title.append(getString(R.string.redemption_points_label, Format.get().points(mRedemption.getReward().getPoints())));

            mSubtitleTextView.setText(title.toString());
        }

        @Override
        public void onClick(View view) {
            // A non-null updated date means the full details are already loaded. Without it, a
            // blocking loading dialog is shown and fetchRedemption is called, and
            // onGotRedemptionMessage later shows the details for mSelectedRedemption.
            if (mRedemption != null && redemptionValid(mRedemption)) {
                mSelectedRedemption = mRedemption;

                // Need to check if we have to get redemption details, or if you already have details
                // by looking at updated date.  If you have updated date, then you have redemption details.
                if (mSelectedRedemption.getUpdatedDate() != null) {
                    // If you have updated date, you have redemption details
                    showRedemptionDetails();
                } else {
                    // If you do not have updated date, you do not have redemption details, so get them
                    mSystemActivityDialog.showLoading(false);
                    mSelectedRedemption.fetchRedemption(getActivity());
                }
            }
        }
    }

    /**
     * Footer view holder.  Shows how many of the total redemptions are listed.
     */
    private class FooterViewHolder extends RedemptionHolder {
        /**
         * Footer row: it cannot be clicked and uses the activity background so it does not look
         * like a redemption row.
         */
        private final TextView mTextView;

        private FooterViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.layout_footerview);

            mTextView = itemView.findViewById(R.id.footerview_textview);

            itemView.setClickable(false);
            mTextView.setClickable(false);

            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            String footerText = "";

            // Text appears only when some rows are loaded and the total is larger. For example, 20
            // loaded out of 45 fills in 20 and 45, while 45 of 45, or an empty list, leaves it
            // blank.
            if (!Redemptions.get().getRedemptions().isEmpty() && Redemptions.get().getTotalRedemptions() > Redemptions.get().getRedemptions().size()) {
                footerText = getString(R.string.redemption_footerview_label, Format.get().rewards(Redemptions.get().getRedemptions().size()),
                        Format.get().rewards(Redemptions.get().getTotalRedemptions()));
            }
            mTextView.setText(footerText);
        }
    }

    /**
     * RecyclerView.Adapter to manage redemptions.
     */
    private class RedemptionsAdapter extends RecyclerView.Adapter<RedemptionHolder> {
        private List<Redemption> mRedemptions;

        /**
         * Holds the list by reference; setTrips swaps the reference, and updateAdapter then resets
         * the adapter so the change is displayed.
         */
        private RedemptionsAdapter(List<Redemption> redemptions) {
            mRedemptions = redemptions;
        }

        @NonNull
        @Override
        public RedemptionHolder onCreateViewHolder(@NonNull ViewGroup container, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {

                case RECYCLER_VIEW_TYPE_TITLE: {
                    return new TitleSubtitleIconViewHolder(inflater, container);
                }

                // Any view type other than TITLE falls through to the footer holder.
                default:
                case RECYCLER_VIEW_TYPE_FOOTER: {
                    return new FooterViewHolder(inflater, container);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RedemptionHolder holder, int position) {
            // The cast relies on getItemViewType using the same position test, so positions before
            // the list size always get a title holder and the last position gets the footer
            // holder.
            if (position < mRedemptions.size()) {
                Redemption redemption = mRedemptions.get(position);
                ((TitleSubtitleIconViewHolder)holder).bind(redemption);
            } else {
                ((FooterViewHolder)holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // The extra item is the footer, so an empty list still has one row.
            return mRedemptions.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mRedemptions.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            }
            return RECYCLER_VIEW_TYPE_FOOTER;
        }

        /**
         * Only replaces the list reference and does not notify observers; callers must reset the
         * adapter afterwards, as updateAdapter does.
         */
        void setTrips(List<Redemption> redemptions) {
            mRedemptions = redemptions;
        }
    }

    /**
     * Base holder that inflates the row layout without attaching it, and registers itself as the
     * click listener for the whole row.
     */
    private abstract static class RedemptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RedemptionHolder(LayoutInflater inflater, ViewGroup container, int resId) {
            super(inflater.inflate(resId, container, false));
            itemView.setOnClickListener(this);
        }

        /**
         * The empty default makes taps on rows that do not override it, such as the footer, do
         * nothing.
         */
        @Override
        public void onClick(View view) {

        }
    }
}
