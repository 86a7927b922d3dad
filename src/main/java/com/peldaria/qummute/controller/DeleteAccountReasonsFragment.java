/*
 * Shows the account-deletion reasons held by the DeleteReasons singleton and sends the chosen
 * reason on to the next screen. onResume asks DeleteReasons to fetch, and the result comes back as
 * EventBus success or failure messages. Those messages arrive only between the register in
 * onCreateView and the unregister in onDestroyView, and each one redraws the progress bar, the
 * empty-list text and the adapter. An adapter update that lands while the fragment's enter or exit
 * animation runs is held back and applied when the animation ends. Tapping a row records the
 * reason with DeleteReasons, then opens the rebuttal screen if the reason has rebuttal text, or
 * DeleteAccountFragment if it does not.
 */
package com.peldaria.qummute.controller;

import android.app.Activity;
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
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.DeleteReason;
import com.peldaria.qummute.model.DeleteReasons;
import com.peldaria.qummute.model.Device;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeleteAccountReasonsFragment extends BaseFragment {
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String TAG = "QM_DeleteAccountReasons";

    /**
     * The row view-type codes only need to differ from each other; getItemViewType and
     * onCreateViewHolder must agree on them.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    /**
     * Set by TitleViewHolder.onClick and read by showReason; it stays null until a row is tapped,
     * so showReason does nothing before then.
     */
    private DeleteReason mSelectedReason;

    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private DeleteReasonAdapter mAdapter;

    /**
     * mFragmentAnimating is true from onAnimationStart to onAnimationEnd. mRefreshAdapter records
     * that updateAdapter was skipped during that window, so the skipped update can be replayed.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;
    /**
     * Captured in onCreateMenu and null until then; updateOptionsMenu checks it because onResume
     * may run before the menu exists.
     */
    private Menu mOptionsMenu;
    public static DeleteAccountReasonsFragment newInstance() {
        DeleteAccountReasonsFragment fragment = new DeleteAccountReasonsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This register pairs with the unregister in onDestroyView, so the subscriber methods,
        // which touch views built here, only run while those views exist.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_recycle_list_view, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.reasons_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.reasons_recycler_swipe_refresh);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A pull starts a refresh only when DeleteReasons is not already fetching, so a
                // pull during a load adds no second request.
                if (!DeleteReasons.get().isGettingReasons()) {
                    refreshReasons();
                } else {
                    // Already fetching; stop the swipe spinner if the list progress bar is showing.
                    if (mRecyclerProgressBar != null
                            && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        // If the progress bar is hidden, the spinner stays on until
                        // onGotDeleteReasonsMessage or onFailedToGetDeleteReasonsMessage turns it
                        // off.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        mEmptyListTextView = (TextView) v.findViewById(R.id.message_text_view);

        mRecyclerProgressBar = (ProgressBar) v.findViewById(R.id.recycler_progress);
        // Visible from the start so the first load shows progress before any message arrives;
        // updateProgressBar then takes over.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Bound to the view lifecycle at CREATED, so the provider is removed with the view.
        // onMenuItemSelected returns false, so no item is handled here.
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
     * Clearing the menu leaves this screen with no options items. It is called from both
     * onCreateMenu and onResume because either can come first.
     */
    private void updateOptionsMenu() {
        Activity activity = getActivity();
        if (activity != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim of 0 means no animation resource was given, so the base class handles it and
        // the animating flag is never set.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clears the flag before the replay, otherwise updateAdapter would just defer
                    // again.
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

        showActionBar();

        updateOptionsMenu();
        setTitle();
        // Runs on every resume; the result reaches the screen only through the two subscriber
        // methods.
        fetchReasons();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    private void fetchReasons() {
        DeleteReasons.get().fetchReasons(getActivity());
    }

    private void refreshReasons() {
        DeleteReasons.get().refreshReasons(getActivity());
    }

    /**
     * ThreadMode.MAIN delivers on the main thread so views can be changed directly. Success and
     * failure do the same work because updateProgressBar reads the outcome from DeleteReasons, not
     * from the message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDeleteReasonsMessage(DeleteReasons.GotDeleteReasonsMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDeleteReasonsMessage(DeleteReasons.FailedToGetDeleteReasonsMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    private void setTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getString(R.string.title_delete_account));
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Picks the spinner and message from DeleteReasons state. While fetching, the spinner shows
     * only if the list is empty and the text is blank. When idle, the spinner hides and the text
     * is blank if reasons exist, the error string if an error is recorded, or the no-reasons
     * string otherwise. Example: a first fetch fails with nothing cached, so the list is empty and
     * the error is non-null, which gives the error text.
     */
    private void updateProgressBar() {

        if (DeleteReasons.get().isGettingReasons()) {
            mEmptyListTextView.setText("");
            if (DeleteReasons.get().getReasons().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (!DeleteReasons.get().getReasons().isEmpty()) {
                mEmptyListTextView.setText("");
            } else if (DeleteReasons.get().getErrorFetchingReasons() != null) {
                mEmptyListTextView.setText(getString(R.string.error_fetching_reasons));
            } else {
                mEmptyListTextView.setText(getString(R.string.no_reasons_found));
            }
        }
    }

    private void updateAdapter() {
        // isAdded guards the getActivity and view use after the fragment has been detached.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                // setReasons swaps the list without notifying; the setAdapter call below is what
                // makes the RecyclerView lay the rows out again.
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    mAdapter = new DeleteReasonAdapter(DeleteReasons.get().getReasons());
                } else {
                    mAdapter.setReasons(DeleteReasons.get().getReasons());
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * Every row registers itself as its own click listener. The default onClick ignores taps; only
     * TitleViewHolder overrides it.
     */
    private abstract static class DeleteReasonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private DeleteReasonHolder(LayoutInflater inflater, ViewGroup container, int resource) {
            super(inflater.inflate(resource, container, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class TitleViewHolder extends DeleteReasonHolder {

        private final TextView mTitleTextView;

        private DeleteReason mReason;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.recycler_text_list_item);

            mTitleTextView = (TextView) itemView.findViewById(R.id.text_list_item_title_text_view);
        }

        /**
         * A null reason leaves both the text and mReason from an earlier bind, so a recycled row
         * keeps its old reason.
         */
        private void bind(DeleteReason reason) {
            if (reason != null) {
                mReason = reason;
                mTitleTextView.setText(reason.getReason());
            }
        }

        @Override
        public void onClick(View v) {
            // Uses the reason from this holder's last bind, then reports the choice to
            // DeleteReasons before navigating.
            mSelectedReason = mReason;
            DeleteReasons.get().selectedReason(getActivity(), mSelectedReason);

            showReason();
        }
    }

    private class FooterViewHolder extends DeleteReasonHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.recycler_footer_item);

            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    /**
     * Keeps the list reference it is given, not a copy. The last position is always the footer.
     * Example: with 3 reasons there are 4 items; positions 0 to 2 are titles and position 3 is the
     * footer.
     */
    private class DeleteReasonAdapter extends RecyclerView.Adapter<DeleteReasonHolder> {
        private List<DeleteReason> mReasons;

        private DeleteReasonAdapter(List<DeleteReason> reasons) {
            mReasons = reasons;
        }

        @Override
        public DeleteReasonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(inflater, parent);

                case RECYCLER_VIEW_TYPE_TITLE:
                default:
                    return new TitleViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(DeleteReasonHolder holder, int position) {
            // The casts hold because getItemViewType uses the same position < size test, so the
            // holder here is the type onCreateViewHolder built for that position.
            if (position < mReasons.size()) {
                DeleteReason reason = mReasons.get(position);
                ((TitleViewHolder) holder).bind(reason);
            } else {
                ((FooterViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            return mReasons.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {

            if (position < mReasons.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        void setReasons(List<DeleteReason> reasons) {
            mReasons = reasons;
        }
    }

    /**
     * A non-null, non-empty rebuttal sends the user to the rebuttal screen first; a null or empty
     * one goes straight to DeleteAccountFragment. Both calls pass true to showFragment.
     */
    private void showReason() {
        if (mSelectedReason != null) {
            if (mSelectedReason.getRebuttal() != null
                    && !mSelectedReason.getRebuttal().isEmpty()) {
                showFragment(DeleteAccountRebuttalFragment.newInstance(mSelectedReason), true);
            } else {
                showFragment(DeleteAccountFragment.newInstance(mSelectedReason), true);
            }
        }
    }
}
