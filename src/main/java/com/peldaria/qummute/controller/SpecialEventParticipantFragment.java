/*
 * Shows one leader's results for a special event as a list of result tiles followed by two blank
 * footer rows. The event and leader arrive as serialized arguments; each resume either dismisses
 * the screen when one is missing or sets the title and asks the leader to fetch results. The
 * outcome comes back over EventBus on the main thread: success refreshes the progress bar,
 * empty-list text and adapter, and failure shows a dialog whose OK button dismisses the screen.
 * The subscriber is registered when the view is built and unregistered when it is destroyed, and
 * adapter refreshes wait until any transition animation has finished.
 */
package com.peldaria.qummute.controller;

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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.SpecialEvent;
import com.peldaria.qummute.model.SpecialEventLeader;
import com.peldaria.qummute.model.SpecialEventResult;
import com.peldaria.qummute.view.Format;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpecialEventParticipantFragment extends BaseFragment {

    public static final String TAG = "QM_SpecialEventPartFrag";

    private static final String ARGUMENT_SPECIAL_EVENT = "special_event";
    private static final String ARGUMENT_SPECIAL_EVENT_LEADER = "special_event_leader";

    /**
     * View type for result tiles; onCreateViewHolder treats every other type as a footer.
     */
    private static final int RECYCLER_VIEW_TYPE_AGGREGATE_ITEM = 2;
    private static final int RECYCLER_VIEW_TYPE_AGGREGATE_FOOTER = 3;
    /**
     * Value reported by getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Both objects are stored as Serializable so onCreate can read them back under the same keys.
     */
    public static SpecialEventParticipantFragment newInstance(SpecialEvent specialEvent,
                                                              SpecialEventLeader leader) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_SPECIAL_EVENT, specialEvent);
        arguments.putSerializable(ARGUMENT_SPECIAL_EVENT_LEADER, leader);
        SpecialEventParticipantFragment fragment = new SpecialEventParticipantFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    private AggregateAdapter mAdapter;

    private SpecialEvent mSpecialEvent;
    private SpecialEventLeader mLeader;

    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;

    /**
     * True between the start and end of a transition animation; while it is set, adapter updates
     * are postponed.
     */
    private boolean mFragmentAnimating;
    /**
     * Records that an adapter update was postponed, so onAnimationEnd replays it.
     */
    private boolean mRefreshAdapter;

    private Menu mOptionsMenu;

    /**
     * Created on first use and reused for every explanation, with only the title and message
     * replaced.
     */
    private AlertDialog mExplanationDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key leaves the field null, which onResume turns into dismissing the
            // fragment.
            if (arguments.containsKey(ARGUMENT_SPECIAL_EVENT)) {
                mSpecialEvent = (SpecialEvent) arguments.getSerializable(ARGUMENT_SPECIAL_EVENT);
            }
            if (arguments.containsKey(ARGUMENT_SPECIAL_EVENT_LEADER)) {
                mLeader =
                        (SpecialEventLeader) arguments.getSerializable(ARGUMENT_SPECIAL_EVENT_LEADER);
            }
        }
    }

    /**
     * The EventBus registration here is balanced by the unregister in onDestroyView, so each view
     * registers exactly once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Register EventBus subscriber
        EventBus.getDefault().register(this);

        // Inflate our layout and set the background color to match the activity
        View view = inflater.inflate(R.layout.fragment_list_recycler, container, false);
        matchActivityBackgroundColor(view);

        // Configure our RecyclerView
        mRecyclerView = view.findViewById(R.id.list_recycler_view);
        // A plain linear manager is used until results exist; updateAdapter then swaps in the grid
        // manager.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Disable the swipe to refresh
        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setEnabled(false);

        // Configure the empty list text
        mEmptyListTextView = view.findViewById(R.id.empty_text_view);

        mRecyclerProgressBar = view.findViewById(R.id.list_progressbar);
        // The spinner shows from the start, before the first fetch message arrives.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Configure the options menu
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Save a reference to the menu so we can update it later
                mOptionsMenu = menu;

                // Clearing the menu as soon as it is created means this screen shows no options
                // items.
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every item selection to other handlers.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * The menu may not have been created yet, so clearing only happens once a reference is held.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            // Clear all menu items
            mOptionsMenu.clear();
        }
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is 0 when no animation resource was given, so the default from super is used.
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
                    // Replays the adapter update that arrived mid-animation, now that the
                    // RecyclerView is no longer animating.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();

        // Update the overflow menu
        updateOptionsMenu();

        // Both objects are needed for the title and the fetch, so without them the screen closes.
        if (mSpecialEvent == null || mLeader == null) {
            dismissFragment();
            return;
        }

        // Set the activity title
        setTitle();

        // Start fetching the SpecialEventResults
        fetchResults();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);

        // The manager belongs to this view's RecyclerView; the next view gets a new one
        mGridLayoutManager = null;
    }

    private void fetchResults() {
        // Request the leader's results for this event
        mLeader.fetchResults(getActivity(), mSpecialEvent.getEventId());
    }

    /**
     * Delivered on the main thread because the handler touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSpecialEventParticipantResultsMessage(SpecialEventLeader.GotSpecialEventParticipantResultsMessage message) {
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSpecialEventParticipantResultsMessage(SpecialEventLeader.FailedToGetSpecialEventParticipantResultsMessage message) {
        if (getActivity() != null) {
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getString(R.string.failed));
            alertDialogBuilder.setMessage(getString(R.string.failed_to_get_results_message));

            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaving the screen is the only way out after a failed fetch.
                    dismissFragment();
                }
            });

            alertDialogBuilder.show();
        }
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(mLeader.getFormattedName());
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // While fetching, the spinner shows only if nothing is listed yet; a refetch with existing
        // results keeps the list visible without a spinner.
        if (mLeader.isGettingResults()) {
            mEmptyListTextView.setText("");
            if (mLeader.getResults() == null || mLeader.getResults().getResults() == null || mLeader.getResults().getResults().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            // After fetching, a null or empty result list shows the failure text when an error was
            // recorded, and the no-results text otherwise.
            if (mLeader.getResults() == null || mLeader.getResults().getResults() == null || mLeader.getResults().getResults().isEmpty()) {
                if (mLeader.getErrorGettingResults() != null) {
                    // There's an error, display the message
                    mEmptyListTextView.setText(getString(R.string.failed_to_get_results));
                } else {
                    // There aren't any results. Display the empty list message
                    mEmptyListTextView.setText(getString(R.string.no_results));
                }
            } else {
                mEmptyListTextView.setText("");
            }
        }
    }

    /**
     * Does nothing when the fragment is detached or the results are still null; during an
     * animation it only sets the replay flag.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mFragmentAnimating) {
                mRefreshAdapter = true;
                return;
            }
            if (mLeader.getResults() != null) {
                mRefreshAdapter = false;

                // Configure the gridLayoutManager
                if (mGridLayoutManager == null) {
                    // Built with one span and then resized by updateGridLayout, so the span count
                    // always comes from SpecialEvent.SpansForAggregateDisplay.
                    mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
                    updateGridLayout();
                }

                // A freshly built view's RecyclerView still has its linear manager, and
                // onDestroyView nulled the old grid manager, so the new view gets its own grid.
                if (mRecyclerView.getLayoutManager() != mGridLayoutManager) {
                    mRecyclerView.setLayoutManager(mGridLayoutManager);
                }

                // Set up the Adapter
                if (mAdapter == null) {
                    // The adapter is kept across views; its first attachment to a RecyclerView
                    // shows the list it holds, and later calls replace the list and redraw every
                    // row.
                    mAdapter = new AggregateAdapter(mLeader.getResults().getResults());
                }
                if (mRecyclerView.getAdapter() != mAdapter) {
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.setResults(mLeader.getResults().getResults());
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onConfigurationChangedMessage(BottomNavActivity.ConfigurationChangedMessage message) {
        // The span count is recomputed before the refresh so the new grid width applies to the
        // redrawn rows.
        updateGridLayout();
        updateUI();
    }

    private void updateGridLayout() {
        if (mGridLayoutManager != null) {
            mGridLayoutManager.setSpanCount(SpecialEvent.SpansForAggregateDisplay());
        }
    }

    /**
     * Each holder inflates its layout detached from the parent and installs a no-op click handler
     * on the whole row.
     */
    private abstract static class AggregateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AggregateViewHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class AggregateDetailsViewHolder extends AggregateViewHolder {
        private SpecialEventResult mResult;
        private final ImageView mImageView;
        private final TextView mValueTextView;
        private final TextView mLabelTextView;

        private AggregateDetailsViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_special_event_aggregate_details);
            // Only the label reacts to taps; the row, icon and value do not.
            itemView.setClickable(false);
            mImageView = itemView.findViewById(R.id.image);
            mImageView.setClickable(false);

            mValueTextView = itemView.findViewById(R.id.value);
            mValueTextView.setClickable(false);

            mLabelTextView = itemView.findViewById(R.id.label);
            mLabelTextView.setClickable(true);
            mLabelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mResult, which bind sets, so the dialog describes whichever result
                    // this holder currently shows.
                    showExplanation(Format.get().capitalizeFirstLetterForAllWords(mResult.getLabel()), mResult.getExplanation());
                }
            });
        }

        private void bind(SpecialEventResult result) {
            mResult = result;
            mImageView.setImageResource(result.getIcon());
            mValueTextView.setText(mResult.getValueString());
            mLabelTextView.setText(mResult.getLabel());
        }
    }

    private class AggregateFooterViewHolder extends AggregateViewHolder {
        private AggregateFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_date_footer);
            itemView.setClickable(false);

            // Set the background color to match the activity
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            // Nothing to bind, this is just an empty space at the bottom
        }
    }

    private class AggregateAdapter extends RecyclerView.Adapter<AggregateViewHolder> {
        private List<SpecialEventResult> mResults;

        private AggregateAdapter(List<SpecialEventResult> results) {
            mResults = results;
        }

        @Override
        public AggregateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            if (viewType != RECYCLER_VIEW_TYPE_AGGREGATE_ITEM) {
                // This is the footer
                return new AggregateFooterViewHolder(inflater, parent);
            } else {
                // This is an aggregate detail
                return new AggregateDetailsViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(AggregateViewHolder holder, int position) {
            // Positions below the list size are results and the rest are footers, the same split
            // as getItemViewType, so each cast matches its holder. For example, 3 results give 5
            // rows: positions 0 to 2 are tiles and 3 and 4 are footers.
            if (position < mResults.size()) {
                SpecialEventResult result = mResults.get(position);
                ((AggregateDetailsViewHolder) holder).bind(result);
            } else {
                ((AggregateFooterViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // With an empty list the adapter still reports two rows, both footers.
            return mResults.size() + 2; // +2 for the footer rows
        }

        @Override
        public int getItemViewType(int position) {
            // Position decides the type, so a list of size 0 makes every position a footer.
            if (position < mResults.size()) {
                return RECYCLER_VIEW_TYPE_AGGREGATE_ITEM;
            } else {
                return RECYCLER_VIEW_TYPE_AGGREGATE_FOOTER;
            }
        }

        /**
         * Only swaps the reference; the caller must notify the adapter afterwards.
         */
        void setResults(List<SpecialEventResult> results) {
            mResults = results;
        }
    }

    /**
     * The dialog's OK button has no listener, so it only closes the dialog, which stays available
     * for the next explanation.
     */
    private void showExplanation(String title, String explanation) {
        // Make sure we have an activity
        if (getActivity() != null && mExplanationDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            mExplanationDialog = dialogBuilder.create();
        }

        mExplanationDialog.setTitle(title);
        mExplanationDialog.setMessage(explanation);
        mExplanationDialog.show();
    }
}
