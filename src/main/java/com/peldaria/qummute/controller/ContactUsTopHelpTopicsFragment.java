/*
 * Shows a help screen listing the top help topics, with a header, one row per topic, a fixed
 * help-topics row, an email-us row and a footer. On each resume it shows a loading dialog and asks
 * the TopHelpTopics singleton to fetch topics. The result arrives as an EventBus message on the
 * main thread. Success and failure both hide the dialog, then open the contact form if the topic
 * list is empty, or else build the list. Adapter updates wait while a fragment transition
 * animation is running. A tapped row is routed by its view tag to a topic, the help topics screen
 * or the contact form.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.HelpTopic;
import com.peldaria.qummute.model.TopHelpTopics;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactUsTopHelpTopicsFragment extends BaseFragment {

    /**
     * Returned to BaseFragment through getFragmentContainerType.
     */
    public final static int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String TAG = "QM_ContactUsTopFragment";
    /**
     * Returned by getItemViewType; onCreateViewHolder uses them to choose the holder class, with
     * the title holder as its default branch.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;
    private static final int RECYCLER_VIEW_TYPE_TITLE = 3;

    /**
     * Stored as view tags by the holders' bind methods and read back in TitleViewHolder.onClick;
     * HEADER and FOOTER have no case there, so those tags do nothing.
     */
    private final static int HEADER = 1;
    private final static int FOOTER = 2;

    private final static int LIST_ITEM_HELP_TOPIC = 3;
    private final static int LIST_ITEM_HELP_FILES = 4;

    private final static int LIST_ITEM_EMAIL_US = 5;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ContactUsTopHelpTopicsAdapter mAdapter;
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * True from a transition animation's start to its end; while it is set, updateAdapter only
     * records that an update is pending.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when an update was requested during an animation, so that onAnimationEnd can run it
     * afterwards.
     */
    private boolean mRefreshAdapter;
    private Menu mOptionsMenu;

    public static ContactUsTopHelpTopicsFragment newInstance() {
        ContactUsTopHelpTopicsFragment fragment =
                new ContactUsTopHelpTopicsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Paired with the unregister in onDestroyView, so each created view registers once and
        // stops receiving topic messages after it is torn down.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.contact_us_fragment, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // If a fetch is already running, the spinner stops at once and no second
                        // request starts; otherwise gotTopHelpTopics clears the spinner when a
                        // result message arrives.
                        if (!TopHelpTopics.get().isGettingTopics()) {
                            TopHelpTopics.get().refreshTopics(getActivity());
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Bound to the view lifecycle owner, so the provider is removed with the view; it saves
        // the menu for updateOptionsMenu and returns false so it handles no item selections.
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
     * Clears every menu item, so this screen shows no options; called from onCreateMenu and again
     * on each resume, and skipped once the fragment is detached.
     */
    private void updateOptionsMenu() {
        if ( getActivity() == null) return;
        if (mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource, so the animating flag is never set and
        // updates apply at once.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Runs the adapter update that updateAdapter put off while the animation was
                    // running.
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
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();
        showActionBar();
        updateOptionsMenu();
        setTitle();
        // Runs on every resume, so coming back to the screen refetches topics and shows the
        // loading dialog again.
        fetchTopHelpTopics();
    }

    @Override
    public void onPause() {
        super.onPause();
        // hide keeps the dialog for reuse after pausing; onDestroyView dismisses it for good.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    private void fetchTopHelpTopics() {
        mSystemActivityDialog.showLoading(false);
        TopHelpTopics.get().fetchTopics(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTopHelpTopicsMessage(TopHelpTopics.GotTopHelpTopicsMessage message) {
        gotTopHelpTopics();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTopHelpTopicsMessage(TopHelpTopics.FailedToGetTopHelpTopicsMessage message) {
        // Failure is handled the same way as success: the outcome depends only on the topic list
        // TopHelpTopics currently holds.
        gotTopHelpTopics();
    }

    private void gotTopHelpTopics() {
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);
        // An empty list sends the user straight to the contact form instead of showing a list with
        // only the fixed rows.
        if (TopHelpTopics.get().getTopics().isEmpty()) {
            showContactUsForm();
        } else {
            updateUI();
        }
    }

    private void setTitle() {
        if (getActivity() == null) return;
        getActivity().setTitle(getString(R.string.lib_contactus_title));
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        // Guards against result messages that arrive after the fragment has been detached, when
        // getString and getActivity would fail.
        if (!isAdded()) return;

        // For example, if topics arrive mid-transition, mRefreshAdapter becomes true and
        // onAnimationEnd later runs this branch, which resets it.
        if (!mFragmentAnimating) {
            mRefreshAdapter = false;
            if (mAdapter == null) {
                mAdapter = new ContactUsTopHelpTopicsAdapter(TopHelpTopics.get().getTopics());
            } else {
                mAdapter.setTopics(TopHelpTopics.get().getTopics());
            }
            // Called even when the adapter is reused: setTopics does not notify the adapter, and
            // setting it again rebinds every row.
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mRefreshAdapter = true;
        }
    }

    private class HeaderViewHolder extends ContactUsTopHelpTopicsHolder {
        private final TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent)  {
            super(inflater, parent, R.layout.lib_configure_row_fragment);
            // The header row is not clickable, so taps on it have no effect.
            itemView.setClickable(false);
            mTitleTextView = (TextView) itemView.findViewById(2131427865);
            mTitleTextView.setClickable(false);
        }

        private void bind(String title) {
            super.bind(HEADER);
            mTitleTextView.setText(title);
        }
    }

    private class FooterViewHolder extends ContactUsTopHelpTopicsHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent)  {
            super(inflater, parent, R.layout.lib_configure_footer_fragment);
            itemView.setClickable(false);
        }

        private void bind() {
            super.bind(FOOTER);
        }
    }

    private class TitleViewHolder extends ContactUsTopHelpTopicsHolder {

        private final TextView mTitleTextView;
        private HelpTopic mTopic;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent)  {
            super(inflater, parent, R.layout.lib_configure_status_fragment);
            itemView.setClickable(true);
            mTitleTextView = (TextView) itemView.findViewById(R.id.row_item_title);
        }

        /**
         * The type becomes the item view's tag, which onClick reads to decide where to navigate.
         */
        private void bind(String title, HelpTopic topic, int type) {
            super.bind(type);
            mTitleTextView.setText(title);
            mTopic = topic;
        }

        @Override
        public void onClick(View view) {
            // The tag is always an Integer set by bind, so the cast unboxes it.
            int type = (int) view.getTag();
            switch (type) {
                case LIST_ITEM_HELP_TOPIC: {
                    // mTopic is non-null only on rows bound with LIST_ITEM_HELP_TOPIC; the two
                    // fixed rows bind null.
                    showHelpTopic(mTopic.getTopicId());
                    break;
                }

                case LIST_ITEM_HELP_FILES: {
                    showHelpTopics();
                    break;
                }

                case LIST_ITEM_EMAIL_US: {
                    showContactUsForm();
                    break;
                }

                default: break;
            }
        }
    }

    /**
     * The base holder registers itself as the click listener for its own item view; its empty
     * onClick leaves header and footer taps with no effect.
     */
    private abstract static class ContactUsTopHelpTopicsHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ContactUsTopHelpTopicsHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int type) {
            itemView.setTag(type);
        }

        @Override
        public void onClick(View view) {
        }

    }

    private class ContactUsTopHelpTopicsAdapter extends RecyclerView.Adapter<ContactUsTopHelpTopicsHolder> {

        List<HelpTopic> mTopics;

        private ContactUsTopHelpTopicsAdapter(List<HelpTopic> topics) {
            mTopics = topics;
        }

        @Override
        public ContactUsTopHelpTopicsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER: {
                    return new ContactUsTopHelpTopicsFragment.HeaderViewHolder(inflater, parent);
                }
                case RECYCLER_VIEW_TYPE_FOOTER: {
                    return new ContactUsTopHelpTopicsFragment.FooterViewHolder(inflater, parent);
                }
                default: {
                    return new ContactUsTopHelpTopicsFragment.TitleViewHolder(inflater, parent);
                }
            }
        }

        @Override
        public void onBindViewHolder(ContactUsTopHelpTopicsHolder holder, int position) {
            if (position == 0) {
                HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
                headerHolder.bind(getString(R.string.lib_contactus_help_topic_header));
            } else if (position <= mTopics.size()) {
                HelpTopic topic =
                        TopHelpTopics.get().getTopics().get(position - 1);
                TitleViewHolder titleHolder = (TitleViewHolder)holder;
                titleHolder.bind(topic.getTitle(), topic, LIST_ITEM_HELP_TOPIC);
            } else if (position == mTopics.size() + 1) {
                TitleViewHolder titleHolder = (TitleViewHolder)holder;
                titleHolder.bind(getString(R.string.lib_contactus_help_topic_row),
                                 null,
                                 LIST_ITEM_HELP_FILES);
            } else if (position == mTopics.size() + 2) {
                TitleViewHolder titleHolder = (TitleViewHolder)holder;
                titleHolder.bind(getString(R.string.lib_contactus_help_topic_email_us_now),
                                 null,
                                 LIST_ITEM_EMAIL_US);
            } else {
                FooterViewHolder footerHolder = (FooterViewHolder)holder;
                footerHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // 4 extra rows: the header, the two fixed title rows and the footer.
            return mTopics.size() + 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 1 through size+2 share the title holder, so topic rows and the two fixed
            // rows differ only in how they are bound.
            if (position == 0) {
                return RECYCLER_VIEW_TYPE_HEADER;
            } else if (position <= mTopics.size() + 2) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Replaces the list reference without notifying the adapter; updateAdapter re-sets the
         * adapter afterwards.
         */
        void setTopics(List<HelpTopic> topics) {
            mTopics = topics;
        }
    }

    private void showContactUsForm() {
        ContactUsFormFragment contactUsFormFragment =
                ContactUsFormFragment.newInstance();
        showFragment(contactUsFormFragment, true);
    }

    /**
     * Clears the back stack, then switches the bottom navigation to a MoreFragment built with this
     * topic id and fixed values for its other arguments.
     */
    private void showHelpTopic(int topicId) {
        BottomNavActivity activity =
                (BottomNavActivity) getActivity();

        clearBackStack();

        MoreFragment moreFragment =
                MoreFragment.newInstance(false,
                false,false,true, false, false,
                false,false, false,
                false, false, false,
                false, false, topicId,
                -1, -1, -1,
                -1, -1);

        // getActivity is null once the fragment is detached; the switch is then skipped, but the
        // back stack has already been cleared.
        if (activity != null) {
            activity.changeBottomNavFragment(moreFragment);
        }
    }

    private void showHelpTopics() {
        // Same navigation as a single topic, with -1 passed in place of a topic id.
        showHelpTopic(-1);
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

}
