/*
 * Shows a fixed five-row account deletion form, with an optional feedback text field and an
 * optional reason passed in as an argument. onCreate builds the row list, onCreateView registers
 * with EventBus and sets up the RecyclerView, and onResume creates the adapter the first time it
 * runs for each view. The adapter turns each row constant into a view type and returns one cached
 * holder per type, kept in fragment fields; the feedback holder copies every edit into mFeedback.
 * Tapping the delete button shows a progress dialog and calls User.deleteAccount. The outcome
 * arrives as an EventBus message on the main thread, which hides the dialog and shows a result
 * alert.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.DeleteReason;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeleteAccountFragment extends BaseFragment {

    private static final String TAG = "QM_DeleteAccount";

    /**
     * Bundle key for the optional DeleteReason; newInstance leaves it out when the reason is null,
     * so mReason then stays null and null is what gets sent with the deletion.
     */
    private static final String ARGUMENT_REASON = "reason";

    /**
     * Row identities stored in mListItems and written as each row's tag by bind. They differ from
     * the view types below, so getItemViewType must translate between them.
     */
    private static final int LIST_ITEM_HEADER_TEXT = 1;
    private static final int LIST_ITEM_FEEDBACK = 2;
    private static final int LIST_ITEM_HEADER_DELETE = 3;
    private static final int LIST_ITEM_DELETE = 4;
    private static final int LIST_ITEM_FOOTER = 5;

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder; for example
     * row 2 (feedback) maps to type 7.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_TEXT = 6;
    private static final int RECYCLER_VIEW_TYPE_FEEDBACK = 7;
    private static final int RECYCLER_VIEW_TYPE_HEADER_DELETE = 8;
    private static final int RECYCLER_VIEW_TYPE_DELETE = 9;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 10;

    private RecyclerView mRecyclerView;
    private DeleteAccountAdapter mAdapter;
    private List<Integer> mListItems;
    private DeleteReason mReason;

    /**
     * Holders are cached here, one per view type: onCreateViewHolder returns the same instance for
     * a type, and onBindViewHolder binds through these fields rather than its holder argument.
     * onDestroyView nulls them so the next view inflates fresh ones.
     */
    private TextAreaViewHolder mFeedbackView;
    private ButtonViewHolder mDeleteView;
    private HeaderTextViewHolder mHeaderTextView;
    private HeaderViewHolder mHeaderDeleteView;
    private FooterViewHolder mFooterView;

    /**
     * Latest feedback text, replaced on every edit by the feedback field's TextWatcher and passed
     * to deleteAccount; it stays empty if the user never types.
     */
    private String mFeedback = "";

    private TextView mEmptyListTextView;

    private Menu mOptionsMenu;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Built on the first failure message and reused for later failures.
     */
    private Dialog mErrorDeletingAccountDialog;

    public static DeleteAccountFragment newInstance(DeleteReason reason) {

        Bundle bundle = new Bundle();

        if (reason != null) {
            bundle.putSerializable(ARGUMENT_REASON, reason);
        }

        DeleteAccountFragment fragment = new DeleteAccountFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Insertion order is display order: intro text, feedback field, section header, delete
        // button, footer.
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_HEADER_TEXT);
        mListItems.add(LIST_ITEM_FEEDBACK);
        mListItems.add(LIST_ITEM_HEADER_DELETE);
        mListItems.add(LIST_ITEM_DELETE);
        mListItems.add(LIST_ITEM_FOOTER);

        Bundle bundle = getArguments();

        if (bundle != null) {

            if (bundle.containsKey(ARGUMENT_REASON)) {
                mReason = (DeleteReason) bundle.getSerializable(ARGUMENT_REASON);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Paired with unregister in onDestroyView; EventBus rejects registering the same
        // subscriber twice, so the two must stay balanced across view recreation.
        EventBus.getDefault().register(this);
        View view;

        view = inflater.inflate(R.layout.fragment_recycler_list, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is disabled because this form has nothing to reload.
        swipeRefreshLayout.setEnabled(false);

        // Not used as an empty-list message here; clearFormFocus moves focus onto this view to
        // pull it off the feedback field.
        mEmptyListTextView = view.findViewById(R.id.emptyList);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        MenuHost menuHost = requireActivity();
        // The provider lives only as long as the view lifecycle. onCreateMenu keeps the menu and
        // clears it, so this screen shows no option items, and returning false passes any
        // selection on to other handlers.
        menuHost.addMenuProvider(new MenuProvider() {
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
     * Removes every item from the stored menu; it does nothing while detached or before
     * onCreateMenu has supplied a menu.
     */
    private void updateOptionsMenu() {

        if (getActivity() == null) {
            return;
        }

        if (mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so the action bar, empty menu and title are restored after
        // returning from another screen; updateUI only builds the adapter once per view.
        showActionBar();
        updateOptionsMenu();
        setTitle();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only hides the progress dialog; onDestroyView dismisses it for good.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
        // Resetting the adapter lets updateAdapter attach a new one to the RecyclerView of the
        // next view.
        mAdapter = null;

        mHeaderTextView = null;
        mFeedbackView = null;
        mHeaderDeleteView = null;
        mDeleteView = null;
        mFooterView = null;
    }

    /**
     * Focus is cleared and the keyboard closed before the progress dialog appears. The result
     * comes back asynchronously through onDeleteAccountDoneMessage or
     * onDeleteAccountFailedMessage.
     */
    private void deleteAccount() {
        clearFormFocus();
        closeKeyboard();

        mSystemActivityDialog.showDeleting(true);

        // Sends the reason from the arguments (possibly null) and whatever feedback has been typed
        // (possibly empty).
        User.get(getActivity()).deleteAccount(getActivity(), mReason, mFeedback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    public void onDeleteAccountDoneMessage(final User.DeleteAccountDoneMessage message) {
        mSystemActivityDialog.hide();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_account_success_title));
        // Fills the message with the branded app name when branding is on, or with the literal
        // "our app" otherwise.
        builder.setMessage(getString(R.string.delete_account_success_message,
                (Branding.get(getActivity()).isBranded()) ? Branding.get(getActivity()).getAppName() : "our app"));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Pressing OK clears the whole back stack, leaving the screens that belonged to
                // the deleted account.
                clearBackStack();
            }
        });
        builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    public void onDeleteAccountFailedMessage(final User.DeleteAccountFailedMessage message) {
        mSystemActivityDialog.hide();

        // The error dialog is built only once and then shown again on each failure.
        if (mErrorDeletingAccountDialog == null) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error_title));
            builder.setMessage(getString(R.string.delete_account_failure_message));
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorDeletingAccountDialog = builder.create();
        }

        mErrorDeletingAccountDialog.show();
    }

    private void setTitle() {

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.delete_account_title));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {

        // The adapter is created once per view and only while the fragment is attached; later resumes
        // keep the existing adapter.
        if (isAdded() && mAdapter == null) {

            // After onCreate the list always holds five rows, so in practice an adapter is created
            // whenever the fragment is attached.
            if ((mListItems != null) && (!mListItems.isEmpty())) {
                mAdapter = new DeleteAccountAdapter(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * When BaseEditText reports the keyboard was dismissed, focus is taken off the feedback field
     * so its cursor goes away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {
        clearFormFocus();
    }

    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Serves the five rows of mListItems, using the fragment's cached holder fields instead of
     * letting RecyclerView create one holder per row.
     */
    private class DeleteAccountAdapter extends RecyclerView.Adapter<DeleteAccountViewHolder> {

        private final List<Integer> mListItems;

        private DeleteAccountAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public DeleteAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {

                case RECYCLER_VIEW_TYPE_FEEDBACK:

                    // The delayed focus and keyboard only happen when the feedback holder is first
                    // created, not each time it is returned again. After 300 ms the field takes
                    // focus and the keyboard opens; the null check covers the view being destroyed
                    // before the delay runs out.
                    if (mFeedbackView == null) {
                        mFeedbackView = new TextAreaViewHolder(inflater, parent, LIST_ITEM_FEEDBACK);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (mFeedbackView == null) {
                                    return;
                                }
                                mFeedbackView.getEditText().requestFocus();
                                showKeyboard();
                            }
                        }, 300);
                    }
                    return mFeedbackView;

                case RECYCLER_VIEW_TYPE_HEADER_DELETE:

                    if (mHeaderDeleteView == null) {
                        mHeaderDeleteView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_DELETE);
                    }
                    return mHeaderDeleteView;

                case RECYCLER_VIEW_TYPE_DELETE:

                    if (mDeleteView == null) {
                        mDeleteView = new ButtonViewHolder(inflater, parent, LIST_ITEM_DELETE);
                    }
                    return mDeleteView;

                case RECYCLER_VIEW_TYPE_HEADER_TEXT:

                    if (mHeaderTextView == null) {
                        mHeaderTextView = new HeaderTextViewHolder(inflater, parent, LIST_ITEM_HEADER_TEXT);
                    }
                    return mHeaderTextView;

                // Unknown types, including the -1 that getItemViewType returns for an unrecognised
                // row, fall through to the footer holder.
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:

                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }
                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(DeleteAccountViewHolder holder, int position) {

            // Binds through the cached fields rather than the holder argument, which works only
            // because each view type has exactly one holder instance.
            int listType = mListItems.get(position);

            switch (listType) {

                case LIST_ITEM_FEEDBACK:
                    mFeedbackView.bind(listType);
                    break;

                case LIST_ITEM_HEADER_DELETE:
                    mHeaderDeleteView.bind(listType);
                    break;

                case LIST_ITEM_DELETE:
                    mDeleteView.bind(listType);
                    break;

                case LIST_ITEM_HEADER_TEXT:
                    mHeaderTextView.bind(listType);
                    break;

                case LIST_ITEM_FOOTER:
                    mFooterView.bind(listType);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {

            int listType = mListItems.get(position);

            switch (listType) {

                case LIST_ITEM_FEEDBACK:
                    return RECYCLER_VIEW_TYPE_FEEDBACK;

                case LIST_ITEM_HEADER_DELETE:
                    return RECYCLER_VIEW_TYPE_HEADER_DELETE;

                case LIST_ITEM_DELETE:
                    return RECYCLER_VIEW_TYPE_DELETE;

                case LIST_ITEM_HEADER_TEXT:
                    return RECYCLER_VIEW_TYPE_HEADER_TEXT;

                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;

                // -1 marks a row constant with no view type; onCreateViewHolder treats it as a
                // footer.
                default:
                    return -1;
            }
        }
    }

    /**
     * Inflates the given layout and registers itself as the row's click listener with an empty
     * onClick. Setting that listener makes the row clickable, so each subclass then sets itemView
     * unclickable in its own constructor.
     */
    private static abstract class DeleteAccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private DeleteAccountViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutResId) {
            super(inflater.inflate(layoutResId, parent, false));

            itemView.setOnClickListener(this);
        }

        /**
         * Tags the row view with its row constant, for example 4 for the delete button; the
         * subclasses' bind methods only call this.
         */
        private void bind(int listType) {
            itemView.setTag(listType);
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Holds the feedback EditText; only the LIST_ITEM_FEEDBACK variant gets the multi-line input
     * type and the watcher that keeps mFeedback up to date.
     */
    private class TextAreaViewHolder extends DeleteAccountViewHolder {

        private final BaseEditText mEditText;
        private boolean mForceChangeText;

        BaseEditText getEditText() {
            return mEditText;
        }

        private TextAreaViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.view_edittext);

            mEditText = itemView.findViewById(R.id.edittext);

            itemView.setClickable(false);
            mEditText.setClickable(true);
            // Each touch calls performClick and then returns false, so the EditText still handles
            // the touch itself and places the cursor and takes focus as usual.
            mEditText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    mEditText.performClick();
                    return false;
                }
            });

            if (viewType == LIST_ITEM_FEEDBACK) {
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                mEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // The full text is copied on every change, so deleteAccount always sends
                        // the field's current contents.
                        mFeedback = s.toString();

                        if (mForceChangeText) {
                            mForceChangeText = false;
                        }
                    }
                });
            }
        }

        private void bind(int listType) {
            super.bind(listType);
        }
    }

    private class ButtonViewHolder extends DeleteAccountViewHolder {

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.fragment_button);

            Button button = itemView.findViewById(R.id.button);

            itemView.setClickable(false);
            button.setClickable(true);

            // The red-coloured delete action and its click listener are set up only for the delete
            // row and only while an activity is attached; otherwise the button keeps its layout
            // defaults and does nothing when tapped.
            if ((viewType == LIST_ITEM_DELETE) && (getActivity() != null)) {

                button.setBackgroundColor(getActivity().getColor(R.color.deleteButtonBackgroundColor));
                button.setText(getString(R.string.delete_account_action));
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        deleteAccount();
                    }
                });
            }
        }

        private void bind(int listType) {
            super.bind(listType);
        }
    }

    private class HeaderViewHolder extends DeleteAccountViewHolder {

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.view_listsectionheader);

            TextView textView = itemView.findViewById(R.id.text);

            itemView.setClickable(false);
            textView.setClickable(false);

            // The section header above the delete button is deliberately left blank, acting only
            // as a visual separator.
            if (viewType == LIST_ITEM_HEADER_DELETE) {
                textView.setText("");
            }
        }

        private void bind(int listType) {
            super.bind(listType);
        }
    }

    private class HeaderTextViewHolder extends DeleteAccountViewHolder {

        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.view_text);

            TextView textView = itemView.findViewById(R.id.text);

            itemView.setClickable(false);
            textView.setClickable(false);

            if (viewType == LIST_ITEM_HEADER_TEXT) {
                // Always inserts Branding's app name, with no "our app" fallback of the kind the
                // success message uses.
                textView.setText(getString(R.string.delete_account_header_text, Branding.get(getActivity()).getAppName()));
            }
        }

        private void bind(int listType) {
            super.bind(listType);
        }
    }

    private class FooterViewHolder extends DeleteAccountViewHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.view_footer);

            // The footer is only spacing, so the row click that the base class enables is turned
            // off.
            itemView.setClickable(false);
        }

        private void bind(int listType) {
            super.bind(listType);
        }
    }
}
