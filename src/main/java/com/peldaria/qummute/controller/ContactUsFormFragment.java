/*
 * Shows a contact-support form as a RecyclerView with rows in a fixed order: a username row
 * (logged in) or a name row (logged out), then email, a message area, a send button, two headers
 * and a footer. Each resume shows a loading dialog and asks User to fetch contact info; the answer
 * arrives as an EventBus event on the main thread, which prefills fields not yet on screen,
 * rebuilds the row list and attaches the adapter, waiting for any fragment animation to end first.
 * Every row kind has a single cached view holder kept in a fragment field, and text watchers copy
 * typed text into shared string fields. Sending, from the menu item or the button, trims and
 * checks those strings, scrolls to the first bad field and points one shared callout at it, or
 * otherwise hands them to ContactUs, whose done or failed event shows a dialog.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.ContactUs;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactUsFormFragment extends BaseFragment {

    /**
     * Returned by getTAG for the base fragment.
     */
    private static final String TAG = "QM_ContactUsForm";

    // Types of this Fragment's container view
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    // RecyclerView item types
    private static final int LIST_ITEM_USERNAME = 0;
    /**
     * List-item ids are the values stored in mListItems, switched on in onBindViewHolder and
     * getItemViewType, and written as the item view tag by bind(); they are only compared for
     * equality, so the gaps in the numbering have no effect.
     */
    private static final int LIST_ITEM_NAME = 1;
    private static final int LIST_ITEM_EMAIL = 3;
    private static final int LIST_ITEM_MESSAGE = 6;
    private static final int LIST_ITEM_SEND = 7;

    private static final int HEADER_MESSAGE = 8;
    private static final int HEADER_SEND = 9;

    private static final int FOOTER = 10;

    // RecyclerView view types
    private static final int RECYCLER_VIEW_TYPE_USERNAME = 11;
    /**
     * getItemViewType maps each list-item id to one of these, and onCreateViewHolder maps each
     * back to its single cached holder; any value outside the switch ends up as the footer.
     */
    private static final int RECYCLER_VIEW_TYPE_NAME = 12;
    private static final int RECYCLER_VIEW_TYPE_EMAIL = 14;

    private static final int RECYCLER_VIEW_TYPE_HEADER_MESSAGE = 17;
    private static final int RECYCLER_VIEW_TYPE_MESSAGE = 18;
    private static final int RECYCLER_VIEW_TYPE_HEADER_SEND = 19;
    private static final int RECYCLER_VIEW_TYPE_SEND = 20;

    private static final int RECYCLER_VIEW_TYPE_FOOTER = 21;

    // Error states
    private static final int ERROR_USERNAME_BLANK = 1;
    /**
     * Stored in the callout with setCalloutTag so that a show*Error method can return early when
     * the same error is already on screen.
     */
    private static final int ERROR_NAME_BLANK = 2;
    private static final int ERROR_EMAIL_BLANK = 3;

    private static final int ERROR_USERNAME_INVALID = 4;
    private static final int ERROR_EMAIL_INVALID = 5;

    private static final int ERROR_MESSAGE_BLANK = 7;

    /**
     * True from the start to the end of the fragment's enter or exit animation; updateAdapter will
     * not attach the adapter while it is set.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter had to wait for an animation; onAnimationEnd calls updateAdapter
     * again when it is true.
     */
    private boolean mRefreshAdapter;

    /**
     * Created on the first submit that passes every check and reused for later sends.
     */
    private ContactUs mContactUs;

    private RecyclerView mRecyclerView;
    /**
     * Used here only as a focus target, so that requesting focus on it takes focus away from the
     * form's edit texts.
     */
    private TextView mEmptyListTextView;

    /**
     * Shown while loading contact info or sending; hidden when either result event arrives and in
     * onPause, and dismissed in onDestroyView.
     */
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Built on the first successful send while branded, then shown again on later successes.
     */
    private Dialog mBrandMessageSentDialog;
    /**
     * Built on the first failed send, then shown again on later failures.
     */
    private Dialog mErrorSendingMessageDialog;

    /**
     * One holder per row kind, created on first request by the adapter and returned for every
     * later request; all are set back to null in onDestroyView so a new view gets new holders, and
     * onGotUserContactUsInfoMessage reads null here as "field not on screen yet".
     */
    private TitleTextInputViewHolder mUsernameView;
    private TitleTextInputViewHolder mNameView;
    private TitleTextInputViewHolder mEmailView;
    private ButtonViewHolder mSendView;

    private TextAreaViewHolder mMessageView;
    private HeaderViewHolder mHeaderView;
    private HeaderViewHolder mHeaderSendView;
    private FooterViewHolder mFooterView;

    /**
     * Null until updateAdapter attaches it; because it only attaches when this is null, the
     * adapter is created once per view.
     */
    private ContactUsFormAdapter mAdapter;

    /**
     * Row order of the form; the adapter holds this same list object, so refilling it in
     * updateSectionsAndTitle changes what the adapter reads.
     */
    private List<Integer> mListItems;

    /**
     * Live form values: holders use them as initial text, text watchers overwrite them on every
     * edit, and checkToSubmit trims, checks and sends them; they start empty but can become
     * whatever the User getters return.
     */
    private String mUsername = "";
    private String mName = "";
    private String mEmail = "";
    private String mMessage = "";

    /**
     * A single callout shared by all fields; touching a field, typing in one, a valid submit and
     * onPause all hide it.
     */
    private CalloutView mCalloutError;
    private Menu mOptionsMenu;
    /**
     * Re-fetched each time the menu is re-inflated, and compared by identity in
     * onMenuItemSelected.
     */
    private MenuItem mSendMenuItem;

    public static ContactUsFormFragment newInstance() {
        return new ContactUsFormFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so it outlives view recreation;
        // updateSectionsAndTitle clears and refills it.
        mListItems = new ArrayList<>();
    }

    /**
     * Builds the list screen and registers for events; the EventBus registration here pairs with
     * the unregister in onDestroyView, so events reach the fragment only while a view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_list_recyclerview, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.recyclerview_main);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout mSwipeRefreshLayout = v.findViewById(R.id.swiperefresh_main);
        // The form has nothing to reload, so pull-to-refresh is turned off.
        mSwipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = v.findViewById(R.id.textview_empty);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mCalloutError = new CalloutView(getActivity(), 1);

        // onCreateMenu stores the menu so updateOptionsMenu can fill it; choosing the send item
        // runs the same checkToSubmit as the send button.
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem == mSendMenuItem) {
                    checkToSubmit();
                    return true;
                }
                return false;
            }
        };
        // Bound to the view's lifecycle, so the provider is removed when the view is destroyed and
        // a fresh one is added with the next view.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }

    /**
     * Clears and re-inflates the stored menu, so calls from both onCreateMenu and every onResume
     * do not stack duplicate items; does nothing while detached or before the menu has been
     * stored.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
                getActivity().getMenuInflater().inflate(R.menu.menu_contact_us_form, mOptionsMenu);

                mSendMenuItem = mOptionsMenu.findItem(R.id.menu_item_send);
                if(mSendMenuItem != null) {
                    // Title and icon are set in code and replace whatever the menu resource gives
                    // the item.
                    mSendMenuItem.setTitle(getString(R.string.action_menu_send));
                    mSendMenuItem.setIcon(R.drawable.action_bar_icon_done);
                }
            }
        }
    }

    /**
     * A nextAnim of 0 means no animation resource, so the default is used; otherwise the loaded
     * animation gets a listener that tracks mFragmentAnimating and retries a deferred adapter
     * attach when it ends.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Cleared before updateAdapter runs, since updateAdapter would defer again
                    // while the flag is still true.
                    mFragmentAnimating = false;

                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Runs on every resume, so each return to the screen refetches contact info and shows the
     * loading dialog again; after the first time mAdapter is already set, so later results only
     * refill the row list in place.
     */
    @Override
    public void onResume() {
        super.onResume();

        showActionBar();
        updateOptionsMenu();
        setTitle();

        fetchUserContactUsInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden here so neither the callout nor the loading dialog stays up while the fragment is
        // paused.
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }

    /**
     * Nulling every holder and the adapter makes the next onCreateView start over with fresh
     * holders on its new RecyclerView; it also means the next contact-info event refills
     * mUsername, mName and mEmail from User.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUsernameView = null;
        mNameView = null;
        mEmailView = null;
        mHeaderView = null;
        mHeaderSendView = null;
        mMessageView = null;
        mSendView = null;
        mFooterView = null;
        mAdapter = null;

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    /**
     * The result comes back later as either GotUserContactUsInfoMessage or
     * FailedToGetUserContactUsInfoMessage, and both handlers hide this dialog through showForm.
     */
    private void fetchUserContactUsInfo() {
        mSystemActivityDialog.showLoading(false);
        User.get(getActivity()).fetchContactUsInfo(getActivity());
    }

    /**
     * Copies User's values only into fields whose holder does not exist yet; once a row is on
     * screen its string field keeps what the user typed, and the edit text is not updated from
     * User again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserContactUsInfoMessage(User.GotUserContactUsInfoMessage message) {
        if (mUsernameView == null) {
            mUsername = User.get(getActivity()).getUserName();
        }
        if (mNameView == null) {
            mName = User.get(getActivity()).getName();
        }
        if (mEmailView == null) {
            mEmail = User.get(getActivity()).getPrimaryEmail();
        }
        showForm();
    }

    /**
     * On failure the form still appears, with whatever the string fields already hold (empty
     * strings on a first visit).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserContactUsInfoMessage(User.FailedToGetUserContactUsInfoMessage message) {
        showForm();
    }

    /**
     * Hides the loading dialog, rebuilds the rows, then attaches the adapter if it is not attached
     * yet.
     */
    private void showForm() {
        mSystemActivityDialog.hide();
        updateSectionsAndTitle();
        updateUI();
    }

    /**
     * Rebuilds the row order from login state: logged in gives [USERNAME, EMAIL, HEADER_MESSAGE,
     * MESSAGE, HEADER_SEND, SEND, FOOTER], seven rows, and logged out gives the same with NAME
     * first; it sets no title.
     */
    private void updateSectionsAndTitle() {
        mListItems.clear();

        if (User.get(getActivity()).isLoggedIn()) {
            mListItems.add(LIST_ITEM_USERNAME);
        } else {
            mListItems.add(LIST_ITEM_NAME);
        }

        mListItems.add(LIST_ITEM_EMAIL);
        mListItems.add(HEADER_MESSAGE);
        mListItems.add(LIST_ITEM_MESSAGE);
        mListItems.add(HEADER_SEND);
        mListItems.add(LIST_ITEM_SEND);
        mListItems.add(FOOTER);
    }

    /**
     * Linear search for a list-item id; returns 0 when the id is absent, so a caller would then
     * scroll to the first row. For example LIST_ITEM_EMAIL is at index 1 in both layouts and
     * LIST_ITEM_MESSAGE at index 3.
     */
    private int positionForListItem(int listItem) {
        for (int i = 0; i < mListItems.size(); i++) {
            // The Integer from the list is unboxed for the comparison with the int, so values are
            // compared rather than object identity.
            if (mListItems.get(i) == listItem) {
                return i;
            }
        }

        return 0;
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_section_contact_us_form));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * The isAdded check covers events that arrive while detached; the adapter is only attached
     * when it is still null and the row list has entries, and during an animation the attach is
     * postponed via mRefreshAdapter.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null && (mListItems != null && !mListItems.isEmpty())) {
                if (!mFragmentAnimating) {
                    mAdapter = new ContactUsFormAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mRefreshAdapter = true;
                }
            }
        }
    }

    /**
     * Fired by BaseEditText when the keyboard is dismissed; moving focus away leaves no field
     * focused.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed keyboardDismissed) {
        clearFormFocus();
    }

    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Base holder: inflates the given layout without attaching it and makes itself the item view's
     * click listener, with an onClick that does nothing.
     */
    private abstract static class ContactUsFormHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ContactUsFormHolder(LayoutInflater inflater, ViewGroup container, int layoutId) {
            super(inflater.inflate(layoutId, container, false));

            itemView.setOnClickListener(this);
        }

        /**
         * Only tags the item view with its list-item id; every other setting is made once in the
         * subclass constructors, so rebinding changes nothing else.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View v) {
            // Ensure click events on parent item do not fire
        }
    }

    /**
     * A titled, single-line input row; the type passed to the constructor chooses the label, hint,
     * input type, length limit, initial text and which string field its watcher writes.
     */
    private class TitleTextInputViewHolder extends ContactUsFormHolder {
        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        /**
         * Set by updateEditText so the watcher does not hide the callout for text set by code, and
         * cleared by the watcher; this lets a second tap on send keep an already visible error in
         * place, since show*Error then returns early on the matching tag.
         */
        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        private TitleTextInputViewHolder(LayoutInflater inflater, ViewGroup container, int type) {
            super(inflater, container, R.layout.list_item_layout_title_calloutview_text_input);
            mConstraintLayout = itemView.findViewById(R.id.container_main_item);
            TextView titleTextView = itemView.findViewById(R.id.textview_title);
            // Gives the title a fixed width so every input row's field starts at the same place.
            configureTypeTitle(titleTextView);
            mEditText = itemView.findViewById(R.id.edittext_main);
            // The row itself is not clickable; only the edit text takes taps.
            itemView.setClickable(false);
            titleTextView.setClickable(false);

            mEditText.setClickable(true);
            // Any touch calls performClick and hides the callout; returning false leaves the touch
            // unconsumed, so the edit text still places the cursor and takes focus as usual.
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mEditText.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            switch (type) {
                case LIST_ITEM_USERNAME:
                    titleTextView.setText(Format.label(getString(R.string.my_v_my_username)));
                    mEditText.setHint(getString(R.string.hint_prompt_7_character_or_more));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    // 16 is also the upper bound of the 6 to 16 length check in checkToSubmit.
                    mEditText.setMaxLength(16);

                    // mUsername can hold whatever User returned, hence the null check before
                    // filling the field.
                    if (mUsername != null) {
                        mEditText.setText(mUsername);
                    }

                    // Every edit is copied into mUsername, so checkToSubmit always reads the
                    // latest text without querying the view.
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mUsername = s.toString();

                            // Text typed by the user hides any visible error; text set through
                            // updateEditText does not, and only clears the flag.
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;

                // Same pattern as the username row, writing into mName, with word capitalization
                // and a limit of 64.
                case LIST_ITEM_NAME:
                    titleTextView.setText(Format.label(getString(R.string.my_v_name)));
                    mEditText.setHint(getString(R.string.hint_prompt_name));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(64);

                    if (mName != null) {
                        mEditText.setText(mName);
                    }

                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mName = s.toString();

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;

                // Same pattern, writing into mEmail, with the email-address input variation and a
                // limit of 253.
                case LIST_ITEM_EMAIL:
                    titleTextView.setText(Format.label(getString(R.string.my_v_email)));
                    mEditText.setHint(getString(R.string.hint_prompt_email));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    mEditText.setMaxLength(253);

                    if (mEmail != null) {
                        mEditText.setText(mEmail);
                    }

                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mEmail = s.toString();

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        /**
         * The flag must be set before setText, because setText runs the text watcher, which reads
         * and clears it.
         */
        void updateEditText(String text) {
            mForceChangeText = true;
            mEditText.setText(text);
        }

        /**
         * Requests focus and opens the keyboard only when the field is not already focused.
         */
        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * Multi-line message row with no title; unlike the title rows, it does not put mMessage into
     * the field when created.
     */
    private class TextAreaViewHolder extends ContactUsFormHolder {
        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        private boolean mForceChangeText;

        BaseEditText getEditText() {
            return mEditText;
        }

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TextAreaViewHolder(LayoutInflater inflater, ViewGroup container, int type) {
            super(inflater, container, R.layout.list_item_layout_textarea);
            mConstraintLayout = itemView.findViewById(R.id.container_main_item);
            mEditText = itemView.findViewById(R.id.edittext_main);
            itemView.setClickable(false);

            mEditText.setClickable(true);
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mEditText.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            switch (type) {
                case LIST_ITEM_MESSAGE:
                    // Multi-line text with sentence capitalization, capped at 256 characters.
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    mEditText.setMaxLength(256);

                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mMessage = s.toString();

                            // Same rule as the title rows: user typing hides the callout,
                            // updateEditText does not.
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        /**
         * Flag first, then setText, since setText triggers the watcher that clears the flag.
         */
        void updateEditText(String text) {
            mForceChangeText = true;
            mEditText.setText(text);
        }

        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * Full-width button tinted with the brand action color; its tap runs checkToSubmit, the same
     * path as the menu's send item.
     */
    private class ButtonViewHolder extends ContactUsFormHolder {
        private ButtonViewHolder(LayoutInflater inflater, ViewGroup container, int type) {
            super(inflater, container, R.layout.list_item_layout_button_full_teal);
            Button sendButton = itemView.findViewById(R.id.button);

            // The brand color is skipped when the fragment has no activity.
            if (getActivity() != null) {
                sendButton.setBackgroundColor(getActivity().getColor(R.color.colorBrandActionButtonFill));
            }

            itemView.setClickable(false);
            sendButton.setClickable(true);

            switch (type) {
                case LIST_ITEM_SEND:
                    sendButton.setText(getString(R.string.action_menu_send));
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkToSubmit();
                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Label row: HEADER_MESSAGE shows the comments title above the message area, and HEADER_SEND
     * shows an empty label above the button.
     */
    private class HeaderViewHolder extends ContactUsFormHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup container, int type) {
            super(inflater, container, R.layout.list_item_layout_teal_label);
            TextView headerTitle = itemView.findViewById(R.id.header_title);
            itemView.setClickable(false);
            headerTitle.setClickable(false);

            switch (type) {
                case HEADER_MESSAGE:
                    headerTitle.setText(getString(R.string.title_header_comments));
                    break;

                case HEADER_SEND:
                    headerTitle.setText("");
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Footer row with a fixed layout and no clickable item view.
     */
    private class FooterViewHolder extends ContactUsFormHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_item_layout_footer);
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Adapter over the fragment's own row list; each view type maps to one fragment-held holder,
     * created on first request and returned again on every later request, so each row kind has
     * exactly one holder.
     */
    private class ContactUsFormAdapter extends RecyclerView.Adapter<ContactUsFormHolder> {
        List<Integer> mListItems;

        private ContactUsFormAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public ContactUsFormHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates from the activity rather than the parent's context.
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_USERNAME:
                    if (mUsernameView == null) {
                        mUsernameView = new TitleTextInputViewHolder(inflater, parent, LIST_ITEM_USERNAME);

                        // Only the row at position 0, username when logged in and name otherwise,
                        // gets focus and the keyboard 300 ms after it is created.
                        if (!mListItems.isEmpty() && mListItems.get(0).equals(LIST_ITEM_USERNAME)) {
                            // Focus the first field after a short delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The view may have been destroyed during the 300 ms delay,
                                    // which nulls the holder, so the check prevents focusing a
                                    // released row.
                                    if (mUsernameView != null) {
                                        mUsernameView.getEditText().requestFocus();
                                        showKeyboard();
                                    }
                                }
                            }, 300);
                        }
                    }

                    return mUsernameView;
                case RECYCLER_VIEW_TYPE_NAME:
                    if (mNameView == null) {
                        mNameView = new TitleTextInputViewHolder(inflater, parent, LIST_ITEM_NAME);

                        if (!mListItems.isEmpty() && mListItems.get(0).equals(LIST_ITEM_NAME)) {
                            // Focus the first field after a short delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mNameView != null) {
                                        mNameView.getEditText().requestFocus();
                                        showKeyboard();
                                    }
                                }
                            }, 300);
                        }
                    }

                    return mNameView;
                case RECYCLER_VIEW_TYPE_EMAIL:
                    if (mEmailView == null) {
                        // The email row is never at position 0 in either layout, so it gets no
                        // delayed focus.
                        mEmailView = new TitleTextInputViewHolder(inflater, parent, LIST_ITEM_EMAIL);
                    }

                    return mEmailView;
                case RECYCLER_VIEW_TYPE_HEADER_MESSAGE:
                    if (mHeaderView == null) {
                        mHeaderView = new HeaderViewHolder(inflater, parent, HEADER_MESSAGE);
                    }
                    return mHeaderView;
                case RECYCLER_VIEW_TYPE_MESSAGE:
                    if (mMessageView == null) {
                        mMessageView = new TextAreaViewHolder(inflater, parent, LIST_ITEM_MESSAGE);
                    }

                    return mMessageView;
                case RECYCLER_VIEW_TYPE_HEADER_SEND:
                    if (mHeaderSendView == null) {
                        mHeaderSendView = new HeaderViewHolder(inflater, parent, HEADER_SEND);
                    }
                    return mHeaderSendView;
                case RECYCLER_VIEW_TYPE_SEND:
                    if (mSendView == null) {
                        mSendView = new ButtonViewHolder(inflater, parent, LIST_ITEM_SEND);
                    }
                    return mSendView;
                // The default branch makes any unknown view type, including the -1 that
                // getItemViewType returns for unknown ids, produce the footer.
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }

                    return mFooterView;
            }
        }

        /**
         * Binds through the fragment's holder fields rather than the holder parameter; the two are
         * the same object because each view type has one cached holder.
         */
        @Override
        public void onBindViewHolder(@NonNull ContactUsFormHolder holder, int position) {
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_USERNAME:
                    mUsernameView.bind(listItem);
                    break;
                case LIST_ITEM_NAME:
                    mNameView.bind(listItem);
                    break;
                case LIST_ITEM_EMAIL:
                    mEmailView.bind(listItem);
                    break;
                case HEADER_MESSAGE:
                    mHeaderView.bind(listItem);
                    break;
                case LIST_ITEM_MESSAGE:
                    mMessageView.bind(listItem);
                    break;
                case HEADER_SEND:
                    mHeaderSendView.bind(listItem);
                    break;
                case LIST_ITEM_SEND:
                    mSendView.bind(listItem);
                    break;
                case FOOTER:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * Translates the list-item id at the position into its view type, so headers, fields,
         * button and footer each use their own cached holder.
         */
        @Override
        public int getItemViewType(int position) {
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_USERNAME:
                    return RECYCLER_VIEW_TYPE_USERNAME;
                case LIST_ITEM_NAME:
                    return RECYCLER_VIEW_TYPE_NAME;
                case LIST_ITEM_EMAIL:
                    return RECYCLER_VIEW_TYPE_EMAIL;
                case HEADER_MESSAGE:
                    return RECYCLER_VIEW_TYPE_HEADER_MESSAGE;
                case LIST_ITEM_MESSAGE:
                    return RECYCLER_VIEW_TYPE_MESSAGE;
                case HEADER_SEND:
                    return RECYCLER_VIEW_TYPE_HEADER_SEND;
                case LIST_ITEM_SEND:
                    return RECYCLER_VIEW_TYPE_SEND;
                case FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }

            // Reached only for ids outside the switch; onCreateViewHolder turns this into the
            // footer.
            return -1;
        }

        /**
         * Swaps the list object the adapter reads without notifying the RecyclerView.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Fixes the title width at 84 scaled units when the device uses English and 140 otherwise,
     * with text aligned to the view's start.
     */
    private void configureTypeTitle(TextView titleTextView) {
        // Give the title a fixed width
        int titleWidth;

        if (Device.usingEnglish()) {
            titleWidth = (int) Device.scaledDimension(84);
        } else {
            titleWidth = (int) Device.scaledDimension(140);
        }
        ViewGroup.LayoutParams titleParams = titleTextView.getLayoutParams();
        titleParams.width = titleWidth;
        titleTextView.setLayoutParams(titleParams);
        titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    }

    /**
     * Trims each value, writes the trimmed text back into its field, then runs checks in a fixed
     * order and reports only the first failure: blank username (logged in) or blank name (logged
     * out), blank email, username length (logged in), invalid email, blank message. For example,
     * logged in with username "abc" and an empty email, the blank email is reported first and the
     * short username waits for the next tap.
     */
    private void checkToSubmit() {
        boolean errorUsername;
        boolean errorInvalidUsername;
        boolean errorName;
        boolean errorEmail;
        boolean errorInvalidEmail;
        boolean errorMessage;

        if (mUsername != null) {
            mUsername = mUsername.trim();
        }
        if (mUsernameView != null) {
            // Writing the trimmed value back goes through updateEditText, so the watcher records
            // it without hiding the callout.
            mUsernameView.updateEditText(mUsername);
        }
        errorUsername = mUsername == null || mUsername.isEmpty();
        // Valid usernames are 6 to 16 characters after trimming: "  alice " becomes "alice",
        // length 5, and fails, while "alice1" with length 6 passes.
        errorInvalidUsername = !(mUsername != null && mUsername.length() >= 6 && mUsername.length() <= 16);

        if (mName != null) {
            mName = mName.trim();
        }
        if (mNameView != null) {
            mNameView.updateEditText(mName);
        }
        errorName = mName == null || mName.isEmpty();

        if (mEmail != null) {
            mEmail = mEmail.trim();
        }
        if (mEmailView != null) {
            mEmailView.updateEditText(mEmail);
        }
        errorEmail = mEmail == null || mEmail.isEmpty();
        // Blank and malformed email are tracked apart so a blank email gets its own message ahead
        // of the format check.
        errorInvalidEmail = !(mEmail != null && FormCheck.validEmail(mEmail));

        if (mMessage != null) {
            mMessage = mMessage.trim();
        }
        if (mMessageView != null) {
            mMessageView.updateEditText(mMessage);
        }
        errorMessage = mMessage == null || mMessage.isEmpty();

        // Login state picks which identity field is checked: logged-in users are never checked for
        // a name, logged-out users never for a username.
        if (User.get(getActivity()).isLoggedIn()) {
            if (errorUsername) {
                final int errorPosition = positionForListItem(LIST_ITEM_USERNAME);

                // If the row is fully on screen the callout appears at once; otherwise a scroll
                // listener is added, the list smooth-scrolls to the row, and once scrolling is
                // idle with the row fully visible the listener removes itself and shows the error,
                // since the callout is anchored to the row's views.
                if (positionCompletelyVisible(errorPosition)) {
                    showUsernameBlankError();
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showUsernameBlankError();
                            }
                        }
                    });

                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }

                // Returning here keeps later checks from running, so only one error shows per tap.
                return;
            }
        } else {
            if (errorName) {
                final int errorPosition = positionForListItem(LIST_ITEM_NAME);

                if (positionCompletelyVisible(errorPosition)) {
                    showNameBlankError();
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showNameBlankError();
                            }
                        }
                    });

                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }

                return;
            }
        }

        // The blank-email check runs in both login states, after the identity field.
        if (errorEmail) {
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL);

            if (positionCompletelyVisible(errorPosition)) {
                showEmailBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showEmailBlankError();
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

            return;
        }

        // Username length is checked only after the email is known to be non-blank.
        if (User.get(getActivity()).isLoggedIn()) {
            if (errorInvalidUsername) {
                final int errorPosition = positionForListItem(LIST_ITEM_USERNAME);

                if (positionCompletelyVisible(errorPosition)) {
                    showUsernameInvalidError();
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showUsernameInvalidError();
                            }
                        }
                    });

                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }

                return;
            }
        }

        // FormCheck.validEmail decides the format; a null email also counts as invalid here.
        if (errorInvalidEmail) {
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL);

            if (positionCompletelyVisible(errorPosition)) {
                showEmailInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showEmailInvalidError();
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

            return;
        }

        // The message is checked last, so it is reported only when every field above it passes.
        if (errorMessage) {
            final int errorPosition = positionForListItem(LIST_ITEM_MESSAGE);

            if (positionCompletelyVisible(errorPosition)) {
                showMessageBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showMessageBlankError();
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

            return;
        }

        // Else have the data needed. Send Message.
        closeKeyboard();
        // Focus moves off the fields and the callout goes away before the sending dialog appears.
        clearFormFocus();
        mCalloutError.hide();

        // The result arrives as ContactedUsDoneMessage or ContactedUsFailedMessage, and both
        // handlers hide this dialog.
        mSystemActivityDialog.showSending(true);

        if (mContactUs == null) {
            mContactUs = new ContactUs(getActivity());
        }

        // Both name and username are passed whatever the login state; the one whose row is not
        // shown keeps its prefilled or empty value.
        mContactUs.sendMessage(getActivity(), mMessage, mName, mUsername, mEmail);
    }

    /**
     * Hides the sending dialog, and only for a branded app shows a confirmation naming the app
     * whose OK clears the back stack; unbranded, nothing else happens here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactedUsDoneMessage(ContactUs.ContactedUsDoneMessage message) {
        mSystemActivityDialog.hide();

        if (Branding.get(getActivity()).isBranded()) {
            if (mBrandMessageSentDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // The recycler view is passed only for layout parameters; the inflated view is not
                // attached to it.
                View messageSentView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_layout_title_header_message, mRecyclerView, false);
                TextView headerTitle = messageSentView.findViewById(R.id.textview_title);
                TextView message1 = messageSentView.findViewById(R.id.textview_message_1);

                headerTitle.setText(getString(R.string.alert_title_message_sent));
                message1.setText(getString(R.string.alert_format_message_sent_to_support, Branding.get(getActivity()).getAppName()));

                builder.setView(messageSentView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearBackStack();
                    }
                });

                mBrandMessageSentDialog = builder.create();
            }

            mBrandMessageSentDialog.show();
        }
    }

    /**
     * Shows a generic error with only an OK button; the form keeps its text so the user can tap
     * send again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactedUsFailedMessage(ContactUs.ContactedUsFailedMessage message) {
        mSystemActivityDialog.hide();

        if (mErrorSendingMessageDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.alert_title_error));
            builder.setMessage(getString(R.string.alert_format_error_try_again_need_connection));
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorSendingMessageDialog = builder.create();
        }

        mErrorSendingMessageDialog.show();
    }

    /**
     * Needs mUsernameView to exist, which holds when its row is fully visible; focuses the field
     * and opens the keyboard, returns if this exact error is already visible, else sets the text
     * and notch, anchors the callout to the edit text in the row's container and shows it.
     */
    private void showUsernameBlankError() {
        BaseEditText editText = mUsernameView.getEditText();

        if (!editText.hasFocus()) {
            mUsernameView.focusOnEditText();
        }

        if (mCalloutError.isVisible()) {
            if (mCalloutError.getCalloutTag() == ERROR_USERNAME_BLANK) {
                return;
            }
        }

        mCalloutError.setText(getString(R.string.form_error_missing_username));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();

        // The notch points 4 scaled units in from the edit text's left padding and 15 below its
        // top margin.
        mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4), params.topMargin + (int) Device.scaledDimension(15));
        mCalloutError.setCalloutTag(ERROR_USERNAME_BLANK);
        mCalloutError.constrainView(editText, ConstraintSet.START, mUsernameView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mUsernameView.getConstraintLayout());
    }

    /**
     * Same steps as showUsernameBlankError, on the name row with its own message and tag.
     */
    private void showNameBlankError() {
        BaseEditText editText = mNameView.getEditText();

        if (!editText.hasFocus()) {
            mNameView.focusOnEditText();
        }

        if (mCalloutError.isVisible()) {
            if (mCalloutError.getCalloutTag() == ERROR_NAME_BLANK) {
                return;
            }
        }

        mCalloutError.setText(getString(R.string.required_prompt_name));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();

        mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4), params.topMargin + (int) Device.scaledDimension(15));
        mCalloutError.setCalloutTag(ERROR_NAME_BLANK);
        mCalloutError.constrainView(editText, ConstraintSet.START, mNameView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mNameView.getConstraintLayout());
    }

    /**
     * Same steps again for the email row and the blank-email message.
     */
    private void showEmailBlankError() {
        BaseEditText editText = mEmailView.getEditText();

        if (!editText.hasFocus()) {
            mEmailView.focusOnEditText();
        }

        if (mCalloutError.isVisible()) {
            if (mCalloutError.getCalloutTag() == ERROR_EMAIL_BLANK) {
                return;
            }
        }

        mCalloutError.setText(getString(R.string.required_prompt_email));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();

        mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4), params.topMargin + (int) Device.scaledDimension(15));
        mCalloutError.setCalloutTag(ERROR_EMAIL_BLANK);
        mCalloutError.constrainView(editText, ConstraintSet.START, mEmailView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mEmailView.getConstraintLayout());
    }

    /**
     * Differs from the blank-email callout in its end-aligned text, a notch 22 scaled units below
     * the top margin instead of 15, and START instead of RIGHT in its constraints.
     */
    private void showEmailInvalidError() {
        BaseEditText editText = mEmailView.getEditText();

        if (!editText.hasFocus()) {
            mEmailView.focusOnEditText();
        }

        if (mCalloutError.isVisible()) {
            if (mCalloutError.getCalloutTag() == ERROR_EMAIL_INVALID) {
                return;
            }
        }

        mCalloutError.setText(getString(R.string.form_error_email_invalid));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();

        mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4), params.topMargin + (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_EMAIL_INVALID);
        mCalloutError.constrainView(editText, ConstraintSet.START, mEmailView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.START, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mEmailView.getConstraintLayout());
    }

    /**
     * Fills the 6 and 16 bounds into the message, matching the length check in checkToSubmit, and
     * uses the same 22-unit notch offset as the invalid-email callout.
     */
    private void showUsernameInvalidError() {
        BaseEditText editText = mUsernameView.getEditText();

        if (!editText.hasFocus()) {
            mUsernameView.focusOnEditText();
        }

        if (mCalloutError.isVisible()) {
            if (mCalloutError.getCalloutTag() == ERROR_USERNAME_INVALID) {
                return;
            }
        }

        mCalloutError.setText(getString(R.string.format_form_error_workmail_username_range, String.valueOf(6), String.valueOf(16)));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();

        mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4), params.topMargin + (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_USERNAME_INVALID);
        mCalloutError.constrainView(editText, ConstraintSet.START, mEmailView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.START, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mUsernameView.getConstraintLayout());
    }

    /**
     * Anchored to the message row's container rather than the edit text; the notch point adds the
     * edit text's margin and padding plus 10 scaled units on each axis.
     */
    private void showMessageBlankError() {
        BaseEditText editText = mMessageView.getEditText();

        if (!editText.hasFocus()) {
            mMessageView.focusOnEditText();
        }

        if (mCalloutError.isVisible()) {
            if (mCalloutError.getCalloutTag() == ERROR_MESSAGE_BLANK) {
                return;
            }
        }

        mCalloutError.setText(getString(R.string.required_message));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(10);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();

        mCalloutError.pointNotchTo(params.leftMargin + editText.getPaddingLeft() + (int) (Device.scaledDimension(10)), params.topMargin + editText.getPaddingTop() + (int) Device.scaledDimension(10));
        mCalloutError.setCalloutTag(ERROR_MESSAGE_BLANK);
        ConstraintLayout mainContainer = mMessageView.getConstraintLayout();
        mCalloutError.constrainView(mainContainer, ConstraintSet.START, mainContainer, ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mMessageView.getConstraintLayout());
    }

    /**
     * True only when the position lies between the first and last completely visible items; when
     * none is completely visible both finders return -1, so position 0 gives 0 >= -1 but 0 <= -1
     * fails, and the answer is false.
     */
    private boolean positionCompletelyVisible(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        if (layoutManager != null) {
            return position >= layoutManager.findFirstCompletelyVisibleItemPosition() && position <= layoutManager.findLastCompletelyVisibleItemPosition();
        }

        return false;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Tells BaseFragment which container type this fragment uses, here the value 2.
     */
    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }
}
