/*
 * Data comes from the Messages singleton and returns through the default EventBus. onResume calls
 * fetchMessages, a pull-to-refresh calls refreshMessages, and each request sets mGettingMessages
 * first. A GotMessagesMessage or FailedToGetMessagesMessage clears the flag and stops the spinner
 * in doneGettingMessages, then updateUI redraws. That flag and the current list size together
 * choose between the progress bar, the "none" text and the rows. The fragment registers for events
 * when its view is created and unregisters when the view is destroyed, so events only arrive while
 * the views they touch exist.
 */
package com.peldaria.qummute.controller;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.WebService;
import com.peldaria.qummute.view.HTML;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Lists the member's messages from the Messages singleton, unread ones in bold; a tap shows the
 * message. Created with a member id above zero it opens that member instead, and with a message id
 * above zero it opens that message once the messages have loaded.
 */
public class MessagesFragment extends BaseFragment {

    private static final String TAG = "QM_MessagesFrag";

    /**
     * Both ids fall back to -1 when absent, and only values above zero are acted on, so 0 or -1
     * means none.
     */
    private static final String ARGUMENT_MEMBER_ID = "member_id";
    private static final String ARGUMENT_MESSAGE_ID = "message_id";

    /**
     * Messages take positions 0 to size−1 as title rows, and the one position after them is the
     * footer.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    private RecyclerView mRecyclerView;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MessageAdapter mAdapter;
    private Menu mOptionsMenu;

    private int mPreselectedMemberId;
    private int mPreselectedMessageId;
    /**
     * True from a fetch or refresh request until its result or failure message arrives.
     */
    private boolean mGettingMessages;

    public static MessagesFragment newInstance(int memberId, int messageId) {
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_MEMBER_ID, memberId);
        args.putInt(ARGUMENT_MESSAGE_ID, messageId);

        MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mPreselectedMemberId = args.getInt(ARGUMENT_MEMBER_ID, -1);
            mPreselectedMessageId = args.getInt(ARGUMENT_MESSAGE_ID, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered with the view and unregistered in onDestroyView.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        // Device.swipeDistance sets how far the list must be pulled to start a refresh.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before the request, so a reply delivered at once on the main thread still
                // finds it set and clears it.
                mGettingMessages = true;
                Messages.get().refreshMessages(getActivity());
            }
        });

        mEmptyListTextView = view.findViewById(R.id.emptyRecyclerViewTextView);
        mRecyclerProgressBar = view.findViewById(R.id.recyclerViewProgressBar);

        // This screen has no menu items of its own.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Kept so that onResume can clear the menu again; the provider is tied to the view
                // lifecycle and goes away with it.
                mOptionsMenu = menu;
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

    private void updateOptionsMenu() {
        // onResume can run before onCreateMenu has supplied a menu, so the null check is needed.
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (updateMoreFragment()) {
            showActionBar();
            updateOptionsMenu();

            if (getActivity() != null) {
                getActivity().setTitle(getString(R.string.more_messages));
            }

            // The preselected member is opened once; coming back shows the messages.
            if (mPreselectedMemberId > 0) {
                int memberId = mPreselectedMemberId;
                mPreselectedMemberId = -1;
                // The fetch below still runs, so the messages load behind the member screen.
                showMember(memberId);
            }

            mGettingMessages = true;
            // Drawn before the fetch. With cached messages, the rows stay visible and the bar
            // stays hidden. With an empty list, the bar shows and the "none" text is blank until a
            // reply arrives.
            updateUI();
            Messages.get().fetchMessages(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops a spinner that a pending refresh would otherwise leave running on a view being
        // torn down.
        mSwipeRefreshLayout.setRefreshing(false);

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMessagesMessage(Messages.GotMessagesMessage message) {
        doneGettingMessages();

        // The preselected message is opened once, after the messages have loaded.
        if (mPreselectedMessageId > 0) {
            // Linear search by the "id" field. For example, with id 42 among messages 40, 41 and
            // 42, the third is shown and the loop stops. If no message matches, nothing is shown.
            for (JSONObject messageObject : Messages.get().getMessages()) {
                if (messageObject.optInt("id", -1) == mPreselectedMessageId) {
                    showMessage(messageObject);
                    break;
                }
            }
            // Cleared whether or not a match was found, so later reloads never open it.
            mPreselectedMessageId = -1;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMessagesMessage(Messages.FailedToGetMessagesMessage message) {
        // A failure ends loading the same way. The list then shows whatever Messages still holds,
        // or the "none" text if it holds nothing.
        doneGettingMessages();
    }

    private void doneGettingMessages() {
        mGettingMessages = false;
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    private void updateUI() {
        // Events can arrive while the fragment is detached, and getString below needs an attached
        // fragment.
        if (!isAdded()) {
            return;
        }

        List<JSONObject> messages = Messages.get().getMessages();
        // The bar shows only while loading with nothing to show; the "none" text shows only when
        // loading is over and the list is empty.
        if (mGettingMessages && messages.isEmpty()) {
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
        }
        mEmptyListTextView.setText(!mGettingMessages && messages.isEmpty() ? getString(R.string.messages_none) : "");

        if (mAdapter == null) {
            mAdapter = new MessageAdapter(messages);
        } else {
            mAdapter.setMessages(messages);
        }
        // Setting the adapter again makes the list rebind its rows, which setMessages alone does
        // not trigger.
        mRecyclerView.setAdapter(mAdapter);
    }

    private void showMessage(JSONObject message) {
        // The dialog needs an activity context, so no dialog is shown without one.
        if (getActivity() != null) {
            // The subject becomes the title and the body is decoded from HTML; OK only closes the
            // dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle(WebService.optString(message, "subject"))
                    .setMessage(HTML.decodeHTMLFromString(WebService.optString(message, "body")))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void showMember(int memberId) {
        try {
            // A Member built from the id alone is enough to open MemberFragment.
            Member member = new Member(new JSONObject().put("id", memberId));
            showFragment(MemberFragment.newInstance(member, false, 0, 0, false, false, false, false), true);
        } catch (Exception exception) {
            // A member id always goes into a JSON object.
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private abstract static class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Each row handles its own taps; the base onClick does nothing, so holders that do not
         * override it ignore taps.
         */
        private MessageHolder(LayoutInflater inflater, ViewGroup parent, int layoutResID) {
            super(inflater.inflate(layoutResID, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }

    private class TitleViewHolder extends MessageHolder {

        private final TextView mTitleTextView;
        private JSONObject mMessage;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_item_title);

            mTitleTextView = itemView.findViewById(R.id.recyclerItemTitleText);
        }

        private void bind(JSONObject message) {
            mMessage = message;
            mTitleTextView.setText(WebService.optString(message, "subject"));
            // A message without a "read" field counts as unread and is shown in bold.
            mTitleTextView.setTypeface(null, message.optBoolean("read", false) ? Typeface.NORMAL : Typeface.BOLD);
        }

        @Override
        public void onClick(View view) {
            showMessage(mMessage);
        }
    }

    private class FooterViewHolder extends MessageHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_item_footer);

            // The footer is only spacing after the last message and takes no taps.
            itemView.setClickable(false);
        }
    }

    /**
     * One row per message, then the footer.
     */
    private class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {

        private List<JSONObject> mMessages;

        private MessageAdapter(List<JSONObject> messages) {
            mMessages = messages;
        }

        @NonNull
        @Override
        public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Any type other than the footer gets a title row.
            if (viewType == RECYCLER_VIEW_TYPE_FOOTER) {
                return new FooterViewHolder(inflater, parent);
            }
            return new TitleViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
            // The footer's position equals the message count and binds nothing. For example, with
            // 2 messages the count is 3: positions 0 and 1 are titles and position 2 is the
            // footer.
            if (position < mMessages.size()) {
                ((TitleViewHolder) holder).bind(mMessages.get(position));
            }
        }

        @Override
        public int getItemCount() {
            // One more than the messages for the footer, so an empty list still has one row.
            return mMessages.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position < mMessages.size() ? RECYCLER_VIEW_TYPE_TITLE : RECYCLER_VIEW_TYPE_FOOTER;
        }

        void setMessages(List<JSONObject> messages) {
            // Does not notify the adapter; updateUI sets the adapter again after calling this.
            mMessages = messages;
        }
    }
}
