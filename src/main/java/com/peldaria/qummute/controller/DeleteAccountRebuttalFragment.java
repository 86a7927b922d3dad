/*
 * Shows the rebuttal text for one deletion reason and offers to keep or delete the account.
 * newInstance puts the reason in the fragment arguments, and onCreate reads it back and builds a
 * fixed list of four entries: header, keep, delete, footer. RebuttalAdapter maps each entry to a
 * view type and a holder. The header shows the reason's rebuttal, the two title rows carry the
 * keep and delete labels, and the footer does not respond to taps. Keep opens an alert whose OK
 * clears the back stack; delete opens DeleteAccountFragment with the same reason.
 */
package com.peldaria.qummute.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.List;

public class DeleteAccountRebuttalFragment extends BaseFragment {

    private static final String TAG = "QM_DeleteAccountRebutt";

    /**
     * Bundle key written in newInstance and read in onCreate.
     */
    private static final String ARGUMENT_REASON = "reason";

    /**
     * There are two code sets. LIST_ITEM_* values are stored in mListItems, and
     * RECYCLER_VIEW_TYPE_* values are what getItemViewType returns. getItemViewType maps them one
     * to one.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 5;
    private static final int RECYCLER_VIEW_TYPE_KEEP_ACCOUNT = 6;
    private static final int RECYCLER_VIEW_TYPE_DELETE_ACCOUNT = 7;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 8;

    private static final int LIST_ITEM_HEADER = 1;
    private static final int LIST_ITEM_KEEP_ACCOUNT = 2;
    private static final int LIST_ITEM_DELETE_ACCOUNT = 3;
    private static final int LIST_ITEM_FOOTER = 4;

    /**
     * Stays null when newInstance got a null reason, because the key is then never written.
     */
    private DeleteReason mReason;

    private RecyclerView mRecyclerView;
    private RebuttalAdapter mAdapter;

    /**
     * The order of the entries is the order of the rows on screen.
     */
    private List<Integer> mListItems;
    private Menu mOptionsMenu;
    public static DeleteAccountRebuttalFragment newInstance(DeleteReason reason) {
        Bundle arguments = new Bundle();

        // With a null reason the key is left out, and onCreate's containsKey check then skips the
        // read.
        if (reason != null) {
            arguments.putSerializable(ARGUMENT_REASON, reason);
        }

        DeleteAccountRebuttalFragment fragment = new DeleteAccountRebuttalFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only onCreate fills this list, so the rows are always these four in this order.
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_HEADER);
        mListItems.add(LIST_ITEM_KEEP_ACCOUNT);
        mListItems.add(LIST_ITEM_DELETE_ACCOUNT);
        mListItems.add(LIST_ITEM_FOOTER);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(ARGUMENT_REASON)) {
            mReason = (DeleteReason) arguments.getSerializable(ARGUMENT_REASON);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycle_list_view, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.reasons_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.reasons_recycler_swipe_refresh);
        // The shared list layout includes a swipe-refresh container; it is disabled because this
        // screen loads nothing.
        swipeRefreshLayout.setEnabled(false);

        // Same menu handling as the reasons list. The provider follows the view lifecycle, and
        // clearing the menu leaves no options items.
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

    private void updateOptionsMenu() {
        Activity activity = getActivity();
        if (activity != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();

        updateOptionsMenu();
        setTitle();
        // Runs on each resume, so returning from DeleteAccountFragment sets the adapter again.
        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getString(R.string.title_delete_rebuttal));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * The first call creates the adapter. Later calls hand over the same list again and re-set the
     * adapter so the rows are rebound.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new RebuttalAdapter(mListItems);
            } else {
                mAdapter.setListItems(mListItems);
            }
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Each row listens for its own clicks; bind stores the list-item code as the view tag.
     */
    private abstract static class RebuttalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RebuttalViewHolder(LayoutInflater inflater, ViewGroup container, int resource) {
            super(inflater.inflate(resource, container, false));

            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class TitleViewHolder extends RebuttalViewHolder {

        private final TextView mTitleTextView;
        private int mListItem;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.recycler_text_list_item);

            mTitleTextView = (TextView) itemView.findViewById(R.id.text_list_item_title_text_view);
        }

        /**
         * Only the keep and delete codes set text; any other code leaves the text from an earlier
         * bind.
         */
        private void bind(int listItem) {
            super.bind(listItem);

            mListItem = listItem;

            switch (mListItem) {
                case LIST_ITEM_KEEP_ACCOUNT:
                    mTitleTextView.setText(getString(R.string.yes_keep_my_account));
                    break;
                case LIST_ITEM_DELETE_ACCOUNT:
                    mTitleTextView.setText(getString(R.string.no_delete_my_account));
                    break;
            }
        }

        /**
         * Acts on the code from the last bind, so a recycled row behaves as the entry it now
         * shows.
         */
        @Override
        public void onClick(View v) {
            switch (mListItem) {
                case LIST_ITEM_KEEP_ACCOUNT:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.keep_account));
                    builder.setMessage(getString(R.string.keep_account_info));
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The back stack is cleared only when OK is pressed;
                                    // dismissing the dialog any other way leaves the user on this
                                    // screen.
                                    clearBackStack();
                                }
                            });
                    builder.show();
                    break;
                case LIST_ITEM_DELETE_ACCOUNT:
                    // Forwards this fragment's reason unchanged, including null when none was
                    // given.
                    DeleteAccountFragment deleteFrag = DeleteAccountFragment.newInstance(mReason);
                    showFragment(deleteFrag, true);
                    break;
            }
        }
    }

    private class FooterViewHolder extends RebuttalViewHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.recycler_footer_item);

            // setOnClickListener in the base constructor makes the view clickable, so this call
            // has to come after it to turn that off again.
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);

        }
    }

    private class HeaderTextViewHolder extends RebuttalViewHolder {

        private final TextView mTextView;

        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.recycler_reason_item);

            // Same order as in the footer: clickability set by the base constructor is removed
            // afterwards, and the inner text view is made non-clickable too.
            itemView.setClickable(false);

            mTextView = (TextView) itemView.findViewById(R.id.reasons_item_text);
            mTextView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);

            // The header text comes from the reason passed in through the fragment arguments.
            if (listItem == LIST_ITEM_HEADER) {
                mTextView.setText(mReason.getRebuttal());
            }
        }
    }

    private class RebuttalAdapter extends RecyclerView.Adapter<RebuttalViewHolder> {
        private List<Integer> mListItems;

        private RebuttalAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public RebuttalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Keep and delete share TitleViewHolder and differ only in bind. Unknown types,
            // including the -1 from getItemViewType, get a footer holder.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderTextViewHolder(inflater, parent);

                case RECYCLER_VIEW_TYPE_KEEP_ACCOUNT:
                case RECYCLER_VIEW_TYPE_DELETE_ACCOUNT:
                    return new TitleViewHolder(inflater, parent);

                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(RebuttalViewHolder holder, int position) {
            // The casts rely on getItemViewType's mapping. Example: position 1 holds 2 (keep),
            // which maps to type 6, so onCreateViewHolder built a TitleViewHolder.
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_HEADER:
                    ((HeaderTextViewHolder) holder).bind(listItem);
                    break;
                case LIST_ITEM_KEEP_ACCOUNT:
                case LIST_ITEM_DELETE_ACCOUNT:
                    ((TitleViewHolder) holder).bind(listItem);
                    break;
                case LIST_ITEM_FOOTER:
                    ((FooterViewHolder) holder).bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // With the list built in onCreate this is always 4.
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_HEADER:
                    viewType = RECYCLER_VIEW_TYPE_HEADER;
                    break;
                case LIST_ITEM_KEEP_ACCOUNT:
                    viewType = RECYCLER_VIEW_TYPE_KEEP_ACCOUNT;
                    break;
                case LIST_ITEM_DELETE_ACCOUNT:
                    viewType = RECYCLER_VIEW_TYPE_DELETE_ACCOUNT;
                    break;
                case LIST_ITEM_FOOTER:
                    viewType = RECYCLER_VIEW_TYPE_FOOTER;
                    break;
                default:
                    // Codes outside the four known ones map to -1, which onCreateViewHolder's
                    // default case turns into a footer holder.
                    viewType = -1;
                    break;
            }
            return viewType;
        }

        /**
         * Replaces the reference without any notify call; updateAdapter's setAdapter is what
         * refreshes the rows.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }
}
