/*
 * Shows one poll as a list: a header row with the question, a row for each response and a footer
 * row. Before the poll is answered, tapping a response submits it; the "other" response first
 * opens a text dialog. Submitting shows a progress dialog, and the outcome arrives as EventBus
 * messages handled on the main thread. On success, an alert offers to show results, and the list
 * is rebuilt as percentage rows once the poll reports isResponded. On failure, the poll is deleted
 * and the fragment closed. When the view is destroyed, an answered poll is deleted and an
 * unanswered one is marked dismissed.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.Poll;
import com.peldaria.qummute.model.PollResponse;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PollFragment extends BaseFragment
{
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String TAG = "QM_PollFragment";

    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;

    /**
     * Row view types. getItemViewType and onBindViewHolder must pick the same type for a position,
     * because onBindViewHolder casts the holder to match it.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;
    private static final int RECYCLER_VIEW_TYPE_TITLE_IMAGE = 3;
    private static final int RECYCLER_VIEW_TYPE_TITLE_DETAILS = 4;

    private PollAdapter mAdapter;
    private SystemActivityDialog mSystemActivityDialog;
    private Menu mOptionsMenu;

    /**
     * The "other" dialog is built on the first tap of that row and reused afterwards;
     * mOtherEditText is its input field.
     */
    private Dialog mOtherDialog;
    private EditText mOtherEditText;
    /**
     * The response the "other" dialog fills in, set again on each tap before the dialog is shown.
     */
    private PollResponse mOtherResponse;

    public static PollFragment newInstance()
    {
        return new PollFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Paired with unregister in onDestroyView, so the submit messages are only received while
        // a view exists.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_list, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.fragment_list_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.fragment_list_swipe_refresh_layout);
        // The shared list layout has pull-to-refresh, but this screen does not use it.
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = v.findViewById(R.id.fragment_list_empty_view);

        mSystemActivityDialog = new SystemActivityDialog(this.getActivity());

        // Tied to the view lifecycle, so the provider is removed with the view. onCreateMenu keeps
        // the menu so updateOptionsMenu can clear it, and returning false means no item is handled
        // here.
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
     * Clears every item so the activity's menu is empty on this screen. onResume can run before
     * onCreateMenu has stored a menu, hence the null check.
     */
    private void updateOptionsMenu()
    {
        Log.d(TAG, "updateOptionsMenu: ");

        if (getActivity() != null ) {
            if ( mOptionsMenu != null ) {
                mOptionsMenu.clear();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();
        updateOptionsMenu();
        updateUI();

        // Reports the display to the shared poll on each resume, not only the first.
        Messages.get().getPoll().displayedPoll(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only hidden here; it is dismissed for good in onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        // Nulling the field makes the next tap on the "other" row build a new dialog against the
        // new views.
        if ( mOtherDialog != null ) {
            mOtherDialog.dismiss();
            mOtherDialog = null;
        }

        EventBus.getDefault().unregister(this);

        // Runs on every view teardown, so leaving without answering always goes through
        // dismissedPoll.
        if ( Messages.get().getPoll().isResponded() ) {
            Messages.get().deletePoll();
        }
        else {
            Messages.get().getPoll().dismissedPoll(getActivity());
        }
    }

    //==============================================================================================
    // SUBMIT
    //==============================================================================================

    private void submitResponse(final PollResponse pollResponse)
    {
        // The progress dialog stays up until onSubmittedPollMessage or onFailedToSubmitPollMessage
        // hides it or closes the fragment.
        mSystemActivityDialog.showSubmitting(true);

        Messages.get().getPoll().submitPoll(getActivity(), pollResponse);
    }

    //==============================================================================================
    // SUBMITTED POLL MESSAGE
    //==============================================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubmittedPollMessage(Poll.SubmittedPollMessage event)
    {
        // "Display" recomputes the percentages and rebinds, so answered rows switch to the details
        // layout. "Cancel" closes the fragment without showing results.
        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.poll_results_title));
        builder.setMessage(getString(R.string.poll_results_message));
        builder.setPositiveButton(getString(R.string.poll_results_display_button),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Messages.get().getPoll().updateVotePercentages();
                    updateUI();
                }
            });
        builder.setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
        builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToSubmitPollMessage(Poll.FailedToSubmitPollMessage event)
    {
        // A failed submit discards the poll entirely rather than letting the user retry.
        Messages.get().deletePoll();

        dismissFragment();
    }

    //==============================================================================================
    // UI
    //==============================================================================================

    private void setTitle()
    {
        if ( getActivity() != null ) {
            getActivity().setTitle(getString(R.string.fragment_poll_title));
        }
    }

    private void updateUI()
    {
        setTitle();
        updateAdapter();
    }

    private void updateAdapter()
    {
        // isAdded guards calls from dialog buttons that can fire after the fragment is detached.
        if ( isAdded() ) {
            if ( mAdapter == null ) {
                mAdapter = new PollAdapter(
                    Messages.get().getPoll().getResponses());
            }
            else {
                mAdapter.setResponses(
                    Messages.get().getPoll().getResponses());
            }
            // The adapter is set again even when it is reused. Re-setting it makes the
            // RecyclerView drop and rebind every row, and no notify call is made elsewhere.
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    //==============================================================================================
    // GETTERS/SETTERS
    //==============================================================================================

    @Override
    public String getTAG() { return TAG; }

    @Override
    public int getFragmentContainerType() { return FRAGMENT_CONTAINER_TYPE; }

    //==============================================================================================
    // VIEW HOLDERS
    //==============================================================================================

    private abstract static class PollHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        /**
         * Inflates the row layout without attaching it and makes the holder its own click
         * listener. The empty base onClick means only TitleImageViewHolder reacts to taps.
         */
        private PollHolder(LayoutInflater inflater, ViewGroup container, int layoutResource)
        {
            super(inflater.inflate(layoutResource, container, false));

            itemView.setOnClickListener(this);
        }

        public void onClick(View view)
        {

        }
    }

    private class HeaderViewHolder extends PollHolder
    {
        private final TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup container)
        {
            super(inflater, container, R.layout.list_item_title_header);

            // The header is not clickable, even though the base constructor registered a listener
            // on it.
            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_header_text_view);
            mTitleTextView.setClickable(false);
        }
        private void bind(String pollQuestion)
        {
            mTitleTextView.setText(pollQuestion);
        }
    }

    private class FooterViewHolder extends PollHolder
    {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup container)
        {
            super(inflater, container, R.layout.list_item_footer_body);

            itemView.setClickable(false);
        }

        private void bind()
        {

        }
    }

    /**
     * Response row shown before the poll is answered. A tinted check icon appears on the tapped
     * row.
     */
    private class TitleImageViewHolder extends PollHolder
    {
        private PollResponse mPollResponse;
        private final TextView mTitleTextView;
        private final ImageView mCheckImageView;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup container)
        {
            super(inflater, container, R.layout.list_item_title_image_body);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_image_text_view);

            mCheckImageView = itemView.findViewById(R.id.list_item_title_image_view);
            mCheckImageView.setImageResource(R.drawable.ic_menu_notes);
            // SRC_IN recolours the icon's opaque pixels with the green button colour.
            mCheckImageView.setColorFilter(
                ResourcesCompat.getColor(
                    getResources(),
                    R.color.green_button_color, null),
                PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(PollResponse pollResponse)
        {
            mPollResponse = pollResponse;

            // Holders are recycled, so the check is reset on every bind. Otherwise a check from an
            // earlier tap could appear on another response.
            mCheckImageView.setVisibility(View.INVISIBLE);

            // The "other" response shows a fixed label, not its stored text.
            mTitleTextView.setText(pollResponse.isOther() ?
                getString(R.string.poll_other_response) : pollResponse.getResponse());
        }

        @Override
        public void onClick(View view)
        {
            mCheckImageView.setVisibility(View.VISIBLE);

            if ( mPollResponse.isOther() ) {

                // The getActivity check skips building the dialog when detached, but
                // mOtherDialog.show() below still runs.
                if ( mOtherDialog == null && getActivity() != null ) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    View body = getActivity().getLayoutInflater().inflate(
                        R.layout.dialog_editable_body, mRecyclerView, false);

                    mOtherEditText = body.findViewById(R.id.dialog_editable_body_text_view);
                    mOtherEditText.setHint(getString(R.string.poll_other_response_hint));
                    ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams)mOtherEditText.getLayoutParams();
                    // Moves the field outward by its own horizontal padding. The adjusted params
                    // object is then given to the whole body view.
                    params.leftMargin -= mOtherEditText.getPaddingLeft();
                    params.rightMargin -= mOtherEditText.getPaddingRight();
                    body.setLayoutParams(params);
                    mOtherEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mOtherEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(
                            TextView textView, int id, KeyEvent keyEvent) {
                            // Only the Done action submits, but true is returned for every action,
                            // so the editor never handles one itself.
                            if ( id == EditorInfo.IME_ACTION_DONE ) {
                                submitOtherResponse();
                            }
                            return true;
                        }
                    });

                    builder.setView(body);
                    builder.setMessage(getString(R.string.poll_other_response));
                    builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Rebinding resets the check icon, because bind makes it
                                // invisible.
                                closeDialog();
                                updateUI();
                            }
                        });
                    builder.setPositiveButton(getString(R.string.poll_submit_response_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                submitOtherResponse();
                            }
                        });
                    mOtherDialog = builder.create();
                }

                // The reused dialog's buttons were created by whichever holder first built it.
                // They read this fragment field, so it must be set before each show.
                mOtherResponse = mPollResponse;

                mOtherDialog.show();

                // The keyboard is requested 300 ms later, after the dialog is on screen. The null
                // check covers onDestroyView clearing the dialog in the meantime.
                new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if ( mOtherDialog != null ) {
                                showKeyboard(mOtherDialog);
                            }
                        }
                    }, 300);

            }
            else {
                submitResponse(mPollResponse);
            }
        }

        private void closeDialog()
        {
            // Moves focus off the edit text before hiding the keyboard and dismissing the dialog.
            mEmptyListTextView.requestFocus();
            closeKeyboard(mOtherDialog);
            mOtherDialog.dismiss();
        }

        private void submitOtherResponse()
        {
            closeDialog();

            // The typed text, even if empty, replaces the response text before it is submitted.
            mOtherResponse.setResponse(mOtherEditText.getText().toString());

            submitResponse(mOtherResponse);
        }
    }

    /**
     * Response row used after the poll is answered, showing each response's vote percentage. It
     * does not react to taps.
     */
    private class TitleDetailsViewHolder extends PollHolder
    {
        private final TextView mTitleTextView;
        private final TextView mDetailTextView;

        private TitleDetailsViewHolder(LayoutInflater inflater, ViewGroup container)
        {
            super(inflater, container, R.layout.list_item_title_details_body);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_details_text_view);
            mDetailTextView = itemView.findViewById(R.id.list_item_title_details_sub_text_view);
        }

        private void bind(PollResponse pollResponse)
        {
            mTitleTextView.setText(pollResponse.isOther() ?
                getString(R.string.poll_other_response) : pollResponse.getResponse());

            mDetailTextView.setText(pollResponse.getVotePercentage());
        }
    }

    //==============================================================================================
    // ADAPTER
    //==============================================================================================

    private class PollAdapter extends RecyclerView.Adapter<PollHolder>
    {
        /**
         * Rows: position 0 is the header, positions 1..n map to mResponses[position-1], and n+1 is
         * the footer. For example, with 3 responses there are 5 rows, positions 1-3 hold responses
         * 0-2, and position 4 is the footer.
         */
        List<PollResponse> mResponses;

        private PollAdapter(List<PollResponse> responses)
        {
            mResponses = responses;
        }

        @Override
        public PollHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {

                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(inflater, viewGroup);

                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(inflater, viewGroup);

                case RECYCLER_VIEW_TYPE_TITLE_DETAILS:
                    return new TitleDetailsViewHolder(inflater, viewGroup);

                case RECYCLER_VIEW_TYPE_TITLE_IMAGE:
                default:
                    return new TitleImageViewHolder(inflater, viewGroup);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull PollHolder holder, int position)
        {
            if ( position == 0 ) {
                ((HeaderViewHolder)holder).bind(
                    Messages.get().getPoll().getQuestion());
            }
            else if ( position <= mResponses.size() ) {
                PollResponse response = mResponses.get(position - 1);

                // Uses the same isResponded test as getItemViewType, so the cast matches the
                // holder created for this position.
                if ( Messages.get().getPoll().isResponded() ) {
                    ((TitleDetailsViewHolder)holder).bind(response);
                }
                else {
                    ((TitleImageViewHolder) holder).bind(response);
                }
            }
            else {
                ((FooterViewHolder)holder).bind();
            }
        }

        @Override
        public int getItemCount()
        {
            // An empty response list yields no rows at all, not even the header or footer.
            return mResponses.isEmpty() ? 0 : mResponses.size() + 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            if ( position == 0 ) {
                return RECYCLER_VIEW_TYPE_HEADER;
            }
            else if ( position <= mResponses.size() ) {
                if ( Messages.get().getPoll().isResponded() ) {
                    return RECYCLER_VIEW_TYPE_TITLE_DETAILS;
                }
                else {
                    return RECYCLER_VIEW_TYPE_TITLE_IMAGE;
                }
            }
            else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Only swaps the list reference. updateAdapter's setAdapter call is what redraws the rows.
         */
        void setResponses(List<PollResponse> responses)
        {
            mResponses = responses;
        }
    }
}
