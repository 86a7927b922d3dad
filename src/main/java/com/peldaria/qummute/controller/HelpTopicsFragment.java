/*
 * Shows the topics held by the shared HelpTopics object as heading rows, tappable title rows and
 * one trailing footer row. onResume asks HelpTopics to fetch, and the swipe gesture asks it to
 * refresh. Results arrive as EventBus messages on the main thread; these stop the swipe spinner
 * and redraw the progress bar, the empty-list text and the adapter. Adapter updates that land
 * while the transition animation runs are held back and replayed when it ends. A topic id given to
 * newInstance is opened once, after a fetch-complete message arrives while no fetch is running.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.HelpTopic;
import com.peldaria.qummute.model.HelpTopics;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HelpTopicsFragment extends BaseFragment {

    /**
     * Bundle key for the id of the topic to open on arrival.
     */
    private static final String ARGUMENT_TOPIC_ID = "topic";
    private static final String TAG = "QM_HelpTopicsFrag";

    /**
     * getItemViewType returns these view types, and onBindViewHolder casts holders by the same
     * position rules, so the two must stay in step.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE  = 1;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 3;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    private RecyclerView mRecyclerView;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;
    private HelpTopicAdapter mAdapter;
    private Menu mOptionsMenu;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Topic id from the arguments that is still to be opened; 0 means none, and it is set to -1
     * once consumed.
     */
    private int mPreSelectedTopicId;
    /**
     * Topic to open next; showTopic clears it after use so it is not opened twice.
     */
    private HelpTopic mSelectedTopic;

    /**
     * mFragmentAnimating is true from the start to the end of the transition animation;
     * mRefreshAdapter records that updateAdapter was called in that window.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    public HelpTopicsFragment() {
    }

    /**
     * The id goes into the arguments so it is available again if the fragment is recreated;
     * onCreate only accepts values above 0.
     */
    public static HelpTopicsFragment newInstance(final int topicId) {
        Bundle args = new Bundle();

        args.putInt(ARGUMENT_TOPIC_ID, topicId);

        HelpTopicsFragment fragment = new HelpTopicsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // A missing key or an id of 0 or below leaves mPreSelectedTopicId at 0, so no topic is
        // opened automatically.
        if(arguments != null && arguments.containsKey(ARGUMENT_TOPIC_ID)) {
            int id = arguments.getInt(ARGUMENT_TOPIC_ID);
            if(id > 0) {
                mPreSelectedTopicId = id;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup parent, final Bundle savedInstanceState) {
        // Registering here pairs with the unregister in onDestroyView, so messages are only
        // handled while the views they update exist.
        EventBus.getDefault().register(this);

        View view = layoutInflater.inflate(R.layout.fragment_recycler_view, parent, false);

        mRecyclerView = view.findViewById(R.id.recyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_layout);

        mSwipeRefreshLayout.setEnabled(true);

        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A new refresh starts only when no fetch is running. If one is running and the
            // full-screen progress bar is already showing, the swipe spinner is stopped at once so
            // two loading indicators are not shown. Otherwise it keeps spinning until a result
            // message stops it.
            public void onRefresh() {
                if(!HelpTopics.get().isGettingTopics()) {
                    refreshTopics();

                } else {
                    if(mRecyclerProgressBar != null) {
                        if(mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
            }
        });

        mEmptyListTextView = view.findViewById(R.id.emptyRecyclerViewTextView);

        mRecyclerProgressBar = view.findViewById(R.id.recyclerViewProgressBar);
        // The bar starts visible; updateProgressBar hides it once a result or failure message
        // arrives.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // The provider is bound to the view lifecycle, so it goes away together with the view.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

                mOptionsMenu = menu;

                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // No item is handled here, so every selection is reported as not handled.
                boolean handled = false;

                return(handled);
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return(view);
    }

    private void updateOptionsMenu() {

        Log.d(TAG, "updateOptionsMenu: ");
        // Only clears the menu; nothing is inflated, so the menu stays empty while this screen is
        // shown.
        if(getActivity() != null && mOptionsMenu != null) {

            mOptionsMenu.clear();
        }
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnimation) {

        // A resource id of 0 means no custom animation; the superclass then decides, and the
        // animating flags are never set.
        if(nextAnimation > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnimation);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                mFragmentAnimating = false;

                    // Replays an adapter update that updateAdapter postponed while the animation
                    // ran.
                    if(mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            return(animation);

        } else {
            return(super.onCreateAnimation(transit, enter, nextAnimation));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Everything below runs only when updateMoreFragment returns true; setTitle checks it once
        // more.
        if(updateMoreFragment()) {

            showActionBar();

            updateOptionsMenu();

            setTitle();

            fetchTopics();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on each fetch-complete message. The lookup is posted 200 ms later on a Handler created
     * on the main thread, since this runs inside a MAIN-mode subscriber. Setting the id to -1
     * afterwards makes the open happen once; if the lookup yields null, showTopic does nothing.
     */
    private void checkToShowPreselectedTopic() {
        if(mPreSelectedTopicId > 0) {
            boolean isGettingTopics = HelpTopics.get().isGettingTopics();

            if(!isGettingTopics) {

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mSelectedTopic = HelpTopics.get().topicWithId(mPreSelectedTopicId);

                        mPreSelectedTopicId = -1;

                        showTopic();
                    }
                }, 200);
            }
        }
    }

    private void fetchTopics() {
        HelpTopics.get().fetchTopics(getActivity());
    }

    private void refreshTopics() {
        HelpTopics.get().refreshTopics(getActivity());
    }

    /**
     * Delivered on the main thread. Both this and the failure handler stop the swipe spinner and
     * redraw, so the screen leaves its loading state whether or not the fetch worked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotHelpTopicsMessage(HelpTopics.GotHelpTopicsMessage gotResultsMessage) {
        checkToShowPreselectedTopic();

        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetHelpTopicsMessage(HelpTopics.FailedToGetHelpTopicsMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    private void setTitle() {
        if(updateMoreFragment() && getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_help_topics));
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // Four cases. Fetching with no topics yet shows the progress bar. Fetching with topics
        // keeps the old list visible. Finished with no topics shows the error text if
        // getErrorGettingTopics is non-null, else the no-topics text. Finished with topics clears
        // the text.
        if(HelpTopics.get().isGettingTopics()) {
            mEmptyListTextView.setText("");

            if(HelpTopics.get().getTopics().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);

            } else {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }


        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if(HelpTopics.get().getTopics().isEmpty()) {
                if(HelpTopics.get().getErrorGettingTopics() != null) {
                    mEmptyListTextView.setText(getString(R.string.help_error_getting_topics));
                } else {
                    mEmptyListTextView.setText(getString(R.string.help_no_topics));
                }
            } else {
                mEmptyListTextView.setText("");
            }
        }
    }

    private void updateAdapter() {
        // Does nothing while the fragment is not added, because the adapter needs the activity's
        // inflater.
        if(isAdded()) {
            if(!mFragmentAnimating) {
                mRefreshAdapter = false;

                if(mAdapter == null) {
                    // The adapter holds the list reference from getTopics. setAdapter is called
                    // every time, even with the same adapter, which makes the RecyclerView drop
                    // and rebind all rows against the current list.
                    mAdapter = new HelpTopicAdapter(HelpTopics.get().getTopics());

                } else {
                    mAdapter.setTopics(HelpTopics.get().getTopics());
                }

                mRecyclerView.setAdapter(mAdapter);

            } else {
                // Defer until the fragment animation ends
                mRefreshAdapter = true;
            }
        }
    }

    private void showTopic() {
        if(mSelectedTopic != null) {
            // mSelectedTopic is cleared before the new fragment is shown, so a repeated call opens
            // nothing.
            HelpTopicFragment fragment = HelpTopicFragment.newInstance(mSelectedTopic);

            mSelectedTopic = null;

            showFragment(fragment, false);
        }
    }

    /**
     * Base holder that inflates its row layout and registers itself as that row's click listener;
     * only title rows override onClick to act on taps.
     */
    private abstract static class HelpTopicHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private HelpTopicHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final int layoutResID) {
            super(layoutInflater.inflate(layoutResID, viewGroup, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
        }
    }

    private class TitleViewHolder extends HelpTopicHolder {

        private HelpTopic mTopic;
        private final TextView mTitleTextView;

        private TitleViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
            super(layoutInflater, viewGroup, R.layout.recycler_item_title);

            mTitleTextView = itemView.findViewById(R.id.recyclerItemTitleText);
        }

        private void bind(final HelpTopic topic) {

            if(topic != null) {

                mTopic = topic;

                mTitleTextView.setText(topic.getTitle());
            }
        }

        /**
         * mTopic is null if bind never received a topic; showTopic then opens nothing.
         */
        @Override
        public void onClick(final View view) {
            mSelectedTopic = mTopic;
            showTopic();
        }
    }

    private class HeaderViewHolder extends HelpTopicHolder {

        private final TextView mTitleTextView;

        private HeaderViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
            super(layoutInflater, viewGroup, R.layout.recycler_item_header);

            mTitleTextView = itemView.findViewById(R.id.recyclerItemHeaderText);
            // setOnClickListener in the base constructor makes the row clickable, so clickability
            // is switched off here, after that call, to keep heading rows inert.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind(final HelpTopic topic) {

            mTitleTextView.setText(topic.getTitle());
        }
    }

    private class FooterViewHolder extends HelpTopicHolder {

        private FooterViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
            super(layoutInflater, viewGroup, R.layout.recycler_item_footer);

            // Turned off after the base constructor's setOnClickListener made the row clickable.
            itemView.setClickable(false);
        }

        private void bind() {
        }
    }

    /**
     * One row per topic in list order, plus a final footer row.
     */
    private class HelpTopicAdapter extends RecyclerView.Adapter<HelpTopicHolder> {

        private List<HelpTopic> mTopics;

        private HelpTopicAdapter(final List<HelpTopic> helpTopics) {
            mTopics = helpTopics;
        }

         @NonNull
        @Override
        public HelpTopicHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch(viewType) {

                case RECYCLER_VIEW_TYPE_HEADER : {
                    return(new HeaderViewHolder(layoutInflater, parent));
                }

                case RECYCLER_VIEW_TYPE_FOOTER: {
                    return(new FooterViewHolder(layoutInflater, parent));
                }
                default : {
                    return(new TitleViewHolder(layoutInflater, parent));
                }
            }
        }

        @Override
        public void onBindViewHolder(final HelpTopicHolder holder, final int position) {

            // Positions at or past the list size are the footer. The casts match the holder types
            // that onCreateViewHolder creates for getItemViewType's answer at the same position.
            if(position < mTopics.size()) {
                HelpTopic topic = mTopics.get(position);

                if(topic.isTopicHeading()) {
                    ((HeaderViewHolder)holder).bind(topic);

                } else {
                    ((TitleViewHolder)holder).bind(topic);
                }

            } else {
                ((FooterViewHolder)holder).bind();
            }
        }

        /**
         * With 5 topics the count is 6, and position 5 is the footer.
         */
        @Override
        public int getItemCount() {
            // One extra row for the footer
            return(mTopics.size() + 1);
        }

        @Override
        public int getItemViewType(final int position) {
            // Non-heading topics keep the title type, which onCreateViewHolder handles in its
            // default branch.
            int viewType = RECYCLER_VIEW_TYPE_TITLE;

            if(position < mTopics.size()) {
                HelpTopic topic = mTopics.get(position);

                if(topic.isTopicHeading()) {
                    viewType = RECYCLER_VIEW_TYPE_HEADER;
                }

            } else {
                viewType = RECYCLER_VIEW_TYPE_FOOTER;
            }

            return(viewType);
        }

        /**
         * Replaces only the list reference; updateAdapter re-sets the adapter right after this
         * call so the rows redraw.
         */
        void setTopics(final List<HelpTopic> helpTopics) {
            mTopics = helpTopics;
        }
    }
}
