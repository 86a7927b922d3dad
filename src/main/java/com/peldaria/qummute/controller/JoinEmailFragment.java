package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Region;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class JoinEmailFragment extends BaseFragment {

    private static final String TAG = "QM_JoinEmailFragment";

    // Arguments.
    private static final String ARGUMENT_REGION = "region";
    private static final String ARGUMENT_PARTNER_ORG_ID = "partner_org_id";
    private static final String ARGUMENT_PARTNER_ORG_AFFILIATION_ID = "partner_org_affiliation_id";
    private static final String ARGUMENT_PREFILL_EMAIL = "prefill_email";
    private static final String ARGUMENT_PREFILL_PASSWORD = "prefill_password";

    // ERRORS.
    private static final int ERROR_FIRST_NAME_BLANK = 1;
    private static final int ERROR_LAST_NAME_BLANK = 2;
    private static final int ERROR_EMAIL_BLANK = 3;
    private static final int ERROR_EMAIL_INVALID = 4;
    private static final int ERROR_PASSWORD_BLANK = 5;
    private static final int ERROR_PASSWORD_INVALID = 6;

    // List items.
    private static final int LIST_ITEM_FIRST_NAME = 1;
    private static final int LIST_ITEM_LAST_NAME = 2;
    private static final int LIST_ITEM_EMAIL = 3;
    private static final int LIST_ITEM_PASSWORD = 4;
    private static final int LIST_ITEM_HEADER = 5;
    private static final int LIST_ITEM_JOIN = 6;
    private static final int LIST_ITEM_FOOTER = 7;

    // View types for each item type.
    private static final int RECYCLER_VIEW_TYPE_FIRST_NAME = 8;
    private static final int RECYCLER_VIEW_TYPE_LAST_NAME = 9;
    private static final int RECYCLER_VIEW_TYPE_EMAIL = 10;
    private static final int RECYCLER_VIEW_TYPE_PASSWORD = 11;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 12;
    private static final int RECYCLER_VIEW_TYPE_JOIN = 13;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 14;

    // Form fields.
    private String mFirstName = "";
    private String mLastName = "";
    private String mEmail = "";
    private String mPassword = "";

    // Region.
    private Region mRegion;

    // Partner Org Ids.
    private int mPartnerOrgId;
    private int mPartnerOrgAffiliationId;

    // List of items to show.
    private List<Integer> mListItems;

    // Recycler view components.
    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;

    // Dialogs.
    private SystemActivityDialog mSystemActivityDialog;
    private CalloutView mCalloutError;
    private Dialog mEmailInUseDialog;
    private Dialog mErrorJoiningDialog;

    // Adapter.
    private JoinEmailAdapter mAdapter;

    // View holders.
    private TitleTextInputViewHolder mFirstNameView;
    private TitleTextInputViewHolder mLastNameView;
    private TitleTextInputViewHolder mEmailView;
    private PasswordInputViewHolder mPasswordView;
    private HeaderViewHolder mHeaderView;
    private ButtonViewHolder mJoinView;
    private FooterViewHolder mFooterView;

    //options menu
    private Menu mOptionsMenu;
    private MenuItem mSubmitMenuItem;

    /**
     * Null region and prefill values are left out of the bundle, so onCreate keeps its defaults
     * for them. The partner org ids are always stored.
     */
    public static JoinEmailFragment newInstance(Region region, String prefillEmail, String prefillPassword, int partnerOrgId, int partnerOrgAffiliationId) {
        
        // Pack into arguments.
        Bundle args = new Bundle();

        if (region != null)
        {
            args.putSerializable(ARGUMENT_REGION, region);
        }

        args.putInt(ARGUMENT_PARTNER_ORG_ID, partnerOrgId);
        args.putInt(ARGUMENT_PARTNER_ORG_AFFILIATION_ID, partnerOrgAffiliationId);

        if (prefillEmail != null)
        {
            args.putString(ARGUMENT_PREFILL_EMAIL, prefillEmail);
        }

        if (prefillPassword != null)
        {
            args.putString(ARGUMENT_PREFILL_PASSWORD, prefillPassword);
        }

        JoinEmailFragment fragment = new JoinEmailFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup list items.
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_FIRST_NAME);
        mListItems.add(LIST_ITEM_LAST_NAME);
        mListItems.add(LIST_ITEM_EMAIL);
        mListItems.add(LIST_ITEM_PASSWORD);
        mListItems.add(LIST_ITEM_HEADER);
        mListItems.add(LIST_ITEM_JOIN);
        mListItems.add(LIST_ITEM_FOOTER);

        // Unpack arguments.
        Bundle args = getArguments();

        // Partner org ids default to 0 when absent, which is what Bundle.getInt returns. mRegion
        // stays null without the region argument. newInstance stores only non-null prefill
        // strings, so the email and password fields keep their empty defaults otherwise.
        if (args != null)
        {
            if (args.containsKey(ARGUMENT_REGION)) {
                mRegion = (Region) args.getSerializable(ARGUMENT_REGION);
            }

            // get the partner org ids if any
            mPartnerOrgId = args.getInt(ARGUMENT_PARTNER_ORG_ID);
            mPartnerOrgAffiliationId = args.getInt(ARGUMENT_PARTNER_ORG_AFFILIATION_ID);

            if (args.containsKey(ARGUMENT_PREFILL_EMAIL)) {
                mEmail = args.getString(ARGUMENT_PREFILL_EMAIL);
            }

            if (args.containsKey(ARGUMENT_PREFILL_PASSWORD)) {
                mPassword = args.getString(ARGUMENT_PREFILL_PASSWORD);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Register to the event bus for messaging.
        EventBus.getDefault().register(this);

        // Inflate the layout.
        View view = inflater.inflate(R.layout.fragment_recycler_view_swipe_refresh, container, false);
        matchActivityBackgroundColor(view);

        // Recycler view.
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Don't allow swipes.
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setEnabled(false);

        // Text view.
        mEmptyListTextView = view.findViewById(R.id.empty_list_text_view);

        // Dialog for activity.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Callout that is used to relay errors to user.
        mCalloutError = new CalloutView(getActivity(), 1);

        // The provider is bound to the view lifecycle, so it is removed when the view is destroyed
        // and added again with the next view. This keeps only one submit item alive.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // This compares by identity with the item found by the last updateOptionsMenu
                // call, so mSubmitMenuItem must be refreshed whenever the menu is inflated again.
                if(menuItem == mSubmitMenuItem){
                    checkToCreateAccount();
                    return true;
                }

                return false;
            }

        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);


        // Setup the view.
        return view;
    }

    /**
     * Clears and reinflates the menu so calling this from both onCreateMenu and onResume never
     * stacks duplicate submit items. It does nothing until onCreateMenu has supplied mOptionsMenu.
     */
    private void updateOptionsMenu() {
        if(getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();

            getActivity().getMenuInflater().inflate(R.menu.fragment_submit, mOptionsMenu);
            mSubmitMenuItem = mOptionsMenu.findItem(R.id.menu_item_submit);
            if(mSubmitMenuItem != null)
                mSubmitMenuItem.setTitle(getString(R.string.create_account_button));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Make sure that we are showing action bar.
        showActionBar();
        updateOptionsMenu();

        // Set to show proper label.
        setTitle();

        // Update the UI.
        updateUI();
    }

    @Override
    public void onPause() {
        // Callout and saving dialog are hidden while paused; the saving dialog is only dismissed
        // in onDestroyView.
        super.onPause();

        // Remove displays of dialogs and callouts.
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Reset the flag so we don't keep returning to the join email screen.
        if (!User.get(getActivity()).isLoggedIn())
        {
            User.get(getActivity()).setJoinOrSignInFromTripPlanner(false);
        }

        // Clear out fields.
        mFirstNameView = null;
        mLastNameView = null;
        mEmailView = null;
        mPasswordView = null;

        // Clear out view holders.
        mHeaderView = null;
        mJoinView = null;
        mFooterView = null;

        // Make sure dialog is closed.
        mSystemActivityDialog.dismiss();

        // Stop listening for events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.join_email_title));
        }
    }

    private void updateUI() {
        // Set up the adapter.
        updateAdapter();
    }

    /**
     * Attaches the adapter only while the fragment is added. The adapter is created once per
     * fragment and reattached on every resume, so it outlives view recreation; the holders it
     * hands out come from fields cleared in onDestroyView.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new JoinEmailAdapter(mListItems);
            }

            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Fired when the keyboard is closed from an edit text; handled on the main thread because it
     * changes focus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed event) {

        // Clear focus from form.
        clearFormFocus();
    }

    /**
     * The empty list text view sits below the list and takes focus, so no field keeps a focused
     * cursor.
     */
    private void clearFormFocus() {

        // Gives focus to an empty placeholder below list so nothing else has focus.
        mEmptyListTextView.requestFocus();
    }

    private BaseClickableSpan gotoLegalDocumentsSpan() {
        // Show the legal documents.
        return new BaseClickableSpan() {
            @Override
            public void onClick(View view) {
                super.onClick(view);

                showLegalDocuments();
            }
        };
    }

    /**
     * Clears the back stack before switching the bottom navigation to the more screen, so Back
     * does not return to this form. The switch is skipped if the activity is gone, but the back
     * stack is still cleared.
     */
    private void showLegalDocuments() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        // Clear the back stack.
        clearBackStack();

        // Show a fragment to learn more.
        MoreFragment moreFragment = MoreFragment.newInstance( false, false, false,
                false, true, false, false, false,
                false, false, false, false,
                false, false, -1, -1, -1,
                -1, -1, -1 );
        if (activity != null) {
            activity.changeBottomNavFragment(moreFragment);
        }
    }

    /**
     * Validates the form and either points at one error or starts account creation. Every field is
     * trimmed and written back first, so the values checked and sent are exactly what the user
     * sees. Only the first failing check is shown, in this order: first name blank, last name
     * blank, email blank, password blank, email invalid, password invalid. An invalid email is
     * therefore reported only once all four fields are non-blank.
     */
    private void checkToCreateAccount() {

        // Trim out all spaces.
        mFirstName = mFirstName.trim();
        if (mFirstNameView != null) {
            // Update edit text.  This is more visual for the user and also helps make sure what is passed into server is correctly trimmed.
            mFirstNameView.updateEditText(mFirstName);
        }
        boolean firstNameIsBlank = false;
        if (mFirstName.length() < 1) {
            firstNameIsBlank = true;
        }

        // Trim out all spaces.
        mLastName = mLastName.trim();
        if (mLastNameView != null) {
            // Update edit text.  This is more visual for the user and also helps make sure what is passed into server is correctly trimmed.
            mLastNameView.updateEditText(mLastName);
        }
        boolean lastNameIsBlank = false;
        if (mLastName.length() < 1) {
            lastNameIsBlank = true;
        }

        // Trim out all spaces.
        mEmail = mEmail.trim();
        if (mEmailView != null) {
            // Update edit text.  This is more visual for the user and also helps make sure what is passed into server is correctly trimmed.
            mEmailView.updateEditText(mEmail);
        }
        // Both flags are computed up front even when the email is blank; the if chain below
        // decides which one is reported.
        boolean emailIsBlank = mEmail.isEmpty();
        boolean emailIsValid = FormCheck.validEmail(mEmail);

        // Trim out all spaces.
        mPassword = mPassword.trim();
        if (mPasswordView != null) {
            // Update edit text.  This is more visual for the user and also helps make sure what is passed into server is correctly trimmed.
            mPasswordView.updateEditText(mPassword);
        }
        boolean passwordIsBlank = mPassword.isEmpty();
        // The password is trimmed like the other fields, so leading and trailing spaces are never
        // part of the submitted password.
        boolean passwordIsValid = FormCheck.validPassword(mPassword);

        // Go to proper error.
        if (firstNameIsBlank) {
            // Find what position item is in list.
            final int errorPosition = positionForListItem(LIST_ITEM_FIRST_NAME);

            if (positionCompletelyVisible(errorPosition)) {
                showFirstNameBlankError();
            } else {
                // Listen for position finished smooth scrolling.  It might be some point in the future before position is on the screen if smooth scrolling.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // Filter out on error position, state and visibility.
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            // Remove listener so not called again in future.
                            mRecyclerView.removeOnScrollListener(this);

                            // Show error.
                            showFirstNameBlankError();
                        }
                    }
                });

                // Scroll until the position is completely visible.  Smooth scroll makes the scrolling look natural on the screen.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (lastNameIsBlank) {
            // Find what position item is in list.
            final int errorPosition = positionForListItem(LIST_ITEM_LAST_NAME);

            if (positionCompletelyVisible(errorPosition)) {
                showLastNameBlankError();
            } else {
                // Listen for position finished smooth scrolling.  It might be some point in the future before position is on the screen if smooth scrolling.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // Filter out on error position, state and visibility.
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            // Remove listener so not called again in future.
                            mRecyclerView.removeOnScrollListener(this);

                            // Show error.
                            showLastNameBlankError();
                        }
                    }
                });

                // Scroll until the position is completely visible.  Smooth scroll makes the scrolling look natural on the screen.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (emailIsBlank) {
            // Find what position item is in list.
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL);

            if (positionCompletelyVisible(errorPosition)) {
                showEmailBlankError();
            } else {
                // Listen for position finished smooth scrolling.  It might be some point in the future before position is on the screen if smooth scrolling.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // Filter out on error position, state and visibility.
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            // Remove listener so not called again in future.
                            mRecyclerView.removeOnScrollListener(this);

                            // Show error.
                            showEmailBlankError();
                        }
                    }
                });

                // Scroll until the position is completely visible.  Smooth scroll makes the scrolling look natural on the screen.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (passwordIsBlank) {
            // Find what position item is in list.
            final int errorPosition = positionForListItem(LIST_ITEM_PASSWORD);

            if (positionCompletelyVisible(errorPosition)) {
                showPasswordBlankError();
            } else {
                // Listen for position finished smooth scrolling.  It might be some point in the future before position is on the screen if smooth scrolling.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // Filter out on error position, state and visibility.
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            // Remove listener so not called again in future.
                            mRecyclerView.removeOnScrollListener(this);

                            // Show error.
                            showPasswordBlankError();
                        }
                    }
                });

                // Scroll until the position is completely visible.  Smooth scroll makes the scrolling look natural on the screen.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!emailIsValid) {
            // Find what position item is in list.
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL);

            if (positionCompletelyVisible(errorPosition)) {
                showEmailInvalidError();
            } else {
                // Listen for position finished smooth scrolling.  It might be some point in the future before position is on the screen if smooth scrolling.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // Filter out on error position, state and visibility.
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            // Remove listener so not called again in future.
                            mRecyclerView.removeOnScrollListener(this);

                            // Show error.
                            showEmailInvalidError();
                        }
                    }
                });

                // Scroll until the position is completely visible.  Smooth scroll makes the scrolling look natural on the screen.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!passwordIsValid) {
            // Find what position item is in list.
            final int errorPosition = positionForListItem(LIST_ITEM_PASSWORD);

            if (positionCompletelyVisible(errorPosition)) {
                showPasswordInvalidError();
            } else {
                // Listen for position finished smooth scrolling.  It might be some point in the future before position is on the screen if smooth scrolling.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // Filter out on error position, state and visibility.
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            // Remove listener so not called again in future.
                            mRecyclerView.removeOnScrollListener(this);

                            // Show error.
                            showPasswordInvalidError();
                        }
                    }
                });

                // Scroll until the position is completely visible.  Smooth scroll makes the scrolling look natural on the screen.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else {
            // Clear callout.
            clearFormFocus();
            closeKeyboard();
            mCalloutError.hide();

            // Show save dialog.
            mSystemActivityDialog.showSaving(true);

            // Check if  e-mail is already registered.
            User.get(getActivity()).checkIfEmailInUse(getActivity(), mEmail);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckInUseMessage(User.EmailCheckInUseMessage message) {

        // Hide the save dialog.
        mSystemActivityDialog.hide();

        if (mEmailInUseDialog == null) {
            AlertDialog.Builder mEmailInUseAlertDialog = new AlertDialog.Builder(getActivity());
            mEmailInUseAlertDialog.setTitle(getString(R.string.error_title));
            mEmailInUseAlertDialog.setMessage(getString(R.string.notice_user_email_in_use));
            mEmailInUseAlertDialog.setNegativeButton(android.R.string.cancel, null);
            mEmailInUseAlertDialog.setPositiveButton(getString(R.string.sign_in_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clear the back stack.
                    clearBackStack();

                    // Go to sign in.
                    SignInEmailFragment fragment = SignInEmailFragment.newInstance(mEmail, mPassword);
                    showFragment(fragment, true);
                }
            });
            mEmailInUseDialog = mEmailInUseAlertDialog.create();
        }
        mEmailInUseDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckNotInUseMessage(User.EmailCheckNotInUseMessage message) {

        // Save new user.
        User.get(getActivity()).joinWithEmail(getActivity(), mEmail, mPassword, mFirstName, mLastName, mRegion.getRegionId(), mPartnerOrgId, mPartnerOrgAffiliationId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckFailedMessage(User.EmailCheckFailedMessage message) {
        failedToJoin();
    }

    /**
     * A successful join only clears the back stack; the screen shown next is decided outside this
     * fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoinDoneMessage(User.JoinDoneMessage message) {

        // Clear the back stack.
        clearBackStack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoinFailedMessage(User.JoinFailedMessage message) {
        failedToJoin();
    }

    /**
     * Hides the saving dialog and shows the joining error. The dialog is built on first failure
     * and reused for every later failure while this fragment instance lives.
     */
    private void failedToJoin() {

        // Hide the save dialog.
        mSystemActivityDialog.hide();

        if (mErrorJoiningDialog == null) {
            AlertDialog.Builder mEmailInUseAlertDialog = new AlertDialog.Builder(getActivity());
            mEmailInUseAlertDialog.setTitle(getString(R.string.error_title));
            mEmailInUseAlertDialog.setMessage(getString(R.string.error_joining));
            mEmailInUseAlertDialog.setPositiveButton(android.R.string.ok, null);
            mErrorJoiningDialog = mEmailInUseAlertDialog.create();
        }
        mErrorJoiningDialog.show();
    }

    /**
     * Returns the row index of a list item. Comparing Integer with int unboxes, so values are
     * compared, not references. An item missing from the list returns 0, never -1, so callers
     * always get a valid row and the errorPosition >= 0 checks always pass.
     */
    private int positionForListItem(int listItem) {

        // Cycle down the list until we find it.
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i) == listItem) {
                return i;
            }
        }

        return 0;
    }

    private void configureTypeTitle(TextView typeTitle) {

        // Set width.  This allows for all text views to be uniform size based on largest size by language.
        int width;
        // Titles get a fixed width so every field's edit text starts at the same x position.
        // Non-English text gets the wider 115 scaled units instead of 84.
        if (Device.usingEnglish()) {
            width = (int) Device.scaledDimension(84f);
        } else {
            width = (int) Device.scaledDimension(115f);
        }

        ViewGroup.LayoutParams params = typeTitle.getLayoutParams();
        params.width = width;
        typeTitle.setLayoutParams(params);

        // Align to start.
        typeTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    }

    private void showFirstNameBlankError() {

        // Give focus to edit text.
        BaseEditText firstNameEditText = mFirstNameView.getEditText();
        // Focus moves to the failing field only if it lacks focus, so the keyboard is not reopened
        // needlessly.
        if (!firstNameEditText.hasFocus()) {
            mFirstNameView.focusOnEditText();
        }

        // The callout is rebuilt only when it is hidden or showing a different error. Submitting
        // again with the same error keeps it in place without flicker. The tag is what tells the
        // errors apart.
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_FIRST_NAME_BLANK) {
            mCalloutError.hide();

            mCalloutError.setText(getString(R.string.notice_enter_first_name));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

            // Point to the left of text.
            mCalloutError.setNotchPosition(11);
            ConstraintLayout.LayoutParams firstNameLayoutParams = (ConstraintLayout.LayoutParams) firstNameEditText.getLayoutParams();
            // The notch aims 4 scaled units right of the edit text's left padding and 15 scaled
            // units below its top margin, near the start of the first text line.
            mCalloutError.pointNotchTo(firstNameEditText.getPaddingLeft() + (int) Device.scaledDimension(4f), firstNameLayoutParams.topMargin + (int) Device.scaledDimension(15f));
            mCalloutError.setCalloutTag(ERROR_FIRST_NAME_BLANK);

            // Constrain callout to the first name edit text.
            mCalloutError.constrainView(firstNameEditText, ConstraintSet.START, mFirstNameView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);

            // Show the error callout.
            mCalloutError.show(mFirstNameView.getConstraintLayout());
        }
    }

    private void showLastNameBlankError() {

        // Give focus to edit text.
        BaseEditText lastNameEditText = mLastNameView.getEditText();

        if (!lastNameEditText.hasFocus()) {
            mLastNameView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_LAST_NAME_BLANK) {
            mCalloutError.hide();

            mCalloutError.setText(getString(R.string.notice_enter_last_name));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

            // Point to the left of text.
            mCalloutError.setNotchPosition(11);
            ConstraintLayout.LayoutParams firstNameLayoutParams = (ConstraintLayout.LayoutParams) lastNameEditText.getLayoutParams();
            mCalloutError.pointNotchTo(lastNameEditText.getPaddingLeft() + (int) Device.scaledDimension(4f), firstNameLayoutParams.topMargin + (int) Device.scaledDimension(15f));
            mCalloutError.setCalloutTag(ERROR_LAST_NAME_BLANK);

            // Constrain callout to the last name edit text.
            mCalloutError.constrainView(lastNameEditText, ConstraintSet.START, mLastNameView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);

            // Show the error callout.
            mCalloutError.show(mLastNameView.getConstraintLayout());
        }
    }

    private void showEmailBlankError() {

        // Give focus to edit text.
        BaseEditText emailEditText = mEmailView.getEditText();

        if (!emailEditText.hasFocus()) {
            mEmailView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_EMAIL_BLANK) {
            mCalloutError.hide();

            mCalloutError.setText(getString(R.string.notice_enter_email_address));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

            // Point to the left of text.
            mCalloutError.setNotchPosition(11);
            ConstraintLayout.LayoutParams firstNameLayoutParams = (ConstraintLayout.LayoutParams) emailEditText.getLayoutParams();
            mCalloutError.pointNotchTo(emailEditText.getPaddingLeft() + (int) Device.scaledDimension(4f), firstNameLayoutParams.topMargin + (int) Device.scaledDimension(15f));
            mCalloutError.setCalloutTag(ERROR_EMAIL_BLANK );

            // Constrain callout to the email edit text.
            mCalloutError.constrainView(emailEditText, ConstraintSet.START, mEmailView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);

            // Show the error callout.
            mCalloutError.show(mEmailView.getConstraintLayout());
        }
    }

    private void showPasswordBlankError() {

        // Give focus to edit text.
        BaseEditText passwordEditText = mPasswordView.getEditText();

        if (!passwordEditText.hasFocus()) {
            mPasswordView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_PASSWORD_BLANK) {
            mCalloutError.hide();

            mCalloutError.setText(getString(R.string.notice_enter_password));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

            // Point to the left of text.
            mCalloutError.setNotchPosition(11);
            ConstraintLayout.LayoutParams firstNameLayoutParams = (ConstraintLayout.LayoutParams) passwordEditText.getLayoutParams();
            mCalloutError.pointNotchTo(passwordEditText.getPaddingLeft() + (int) Device.scaledDimension(4f), firstNameLayoutParams.topMargin + (int) Device.scaledDimension(15f));
            mCalloutError.setCalloutTag(ERROR_PASSWORD_BLANK);

            // Constrain callout to the password edit text.
            mCalloutError.constrainView(passwordEditText, ConstraintSet.START, mPasswordView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);

            // Show the error callout.
            mCalloutError.show(mPasswordView.getConstraintLayout());
        }
    }

    private void showEmailInvalidError() {

        // Give focus to edit text.
        BaseEditText emailEditText = mEmailView.getEditText();

        if (!emailEditText.hasFocus()) {
            mEmailView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_EMAIL_INVALID) {
            mCalloutError.hide();

            mCalloutError.setText(getString(R.string.notice_invalid_email));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

            // Point to the left of text.
            mCalloutError.setNotchPosition(11);
            ConstraintLayout.LayoutParams firstNameLayoutParams = (ConstraintLayout.LayoutParams) emailEditText.getLayoutParams();
            mCalloutError.pointNotchTo(emailEditText.getPaddingLeft() + (int) Device.scaledDimension(4f), firstNameLayoutParams.topMargin + (int) Device.scaledDimension(15f));
            mCalloutError.setCalloutTag( ERROR_EMAIL_INVALID );

            // Constrain callout to the email edit text.
            mCalloutError.constrainView(emailEditText, ConstraintSet.START, mEmailView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);

            // Show the error callout.
            mCalloutError.show(mEmailView.getConstraintLayout());
        }
    }

    private void showPasswordInvalidError() {

        // Give focus to edit text.
        BaseEditText passwordEditText = mPasswordView.getEditText();
        if (!passwordEditText.hasFocus()) {
            mPasswordView.focusOnEditText();
        }

        // Clear the password.
        mPasswordView.updateEditText("");

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_PASSWORD_INVALID) {
            mCalloutError.hide();

            // The minimum password length is passed as the format argument of the invalid password message.
            mCalloutError.setText(getString(R.string.notice_invalid_password, String.valueOf(FormCheck.MINIMUM_PASSWORD_LENGTH)));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

            // Point to the left of text.
            mCalloutError.setNotchPosition(11);
            ConstraintLayout.LayoutParams passwordLayoutParams = (ConstraintLayout.LayoutParams) passwordEditText.getLayoutParams();
            mCalloutError.pointNotchTo(passwordEditText.getPaddingLeft() + (int) Device.scaledDimension(4f), passwordLayoutParams.topMargin + (int) Device.scaledDimension(15f));
            mCalloutError.setCalloutTag(ERROR_PASSWORD_INVALID );

            // Constrain callout to the password edit text.
            mCalloutError.constrainView(passwordEditText, ConstraintSet.START, mPasswordView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);

            // Show the error callout.
            mCalloutError.show(mPasswordView.getConstraintLayout());
        }
    }

    /**
     * A row counts as visible only when fully on screen; a partly clipped row returns false. When
     * no row is completely visible, both find calls return RecyclerView.NO_POSITION (-1), so every
     * position >= 0 returns false.
     */
    private boolean positionCompletelyVisible(int position) {

        // Get layout manager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        // Manager could not exist yet if the recycler view has not been laid out.
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            int last = layoutManager.findLastCompletelyVisibleItemPosition();

            return ((position >= first) && (position <= last));
        } else {
            return false;
        }
    }

    private class JoinEmailAdapter extends RecyclerView.Adapter<JoinEmailHolder> {

        private final List<Integer> mListItems;

        private JoinEmailAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public JoinEmailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // Create viewHolder based on the type.  Each view holder is created once and reused.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_FIRST_NAME:
                    if (mFirstNameView == null) {
                        // First name.
                        mFirstNameView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_FIRST_NAME);

                        // Give focus to edit text.  Delay is so that the list view has time to refresh and the layout is complete.
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mFirstNameView != null) {
                                            mFirstNameView.getEditText().requestFocus();
                                            showKeyboard();
                                        }
                                    }
                                }, 300);
                    }
                    return mFirstNameView;
                case RECYCLER_VIEW_TYPE_LAST_NAME:
                    if (mLastNameView == null) {
                        // Last name.
                        mLastNameView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_LAST_NAME);
                    }

                    return mLastNameView;
                case RECYCLER_VIEW_TYPE_EMAIL:
                    if (mEmailView == null) {
                        // Email.
                        mEmailView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_EMAIL);
                    }

                    return mEmailView;
                case RECYCLER_VIEW_TYPE_PASSWORD:
                    if (mPasswordView == null) {
                        // Password.
                        mPasswordView = new PasswordInputViewHolder(layoutInflater, parent, LIST_ITEM_PASSWORD);
                    }

                    return mPasswordView;
                case RECYCLER_VIEW_TYPE_HEADER:
                    if (mHeaderView == null) {
                        mHeaderView = new HeaderViewHolder(layoutInflater, parent);
                    }

                    return mHeaderView;
                case RECYCLER_VIEW_TYPE_JOIN:
                    if (mJoinView == null) {
                        mJoinView = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_JOIN);
                    }

                    return mJoinView;
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }

                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(JoinEmailHolder holder, int position) {

            // Get the list item at this position.
            int listItem = mListItems.get(position);

            // NOTE: Call bind function for form view holder versus the default version.
            switch (listItem) {
                case LIST_ITEM_FIRST_NAME:
                    mFirstNameView.bind(listItem);
                    break;
                case LIST_ITEM_LAST_NAME:
                    mLastNameView.bind(listItem);
                    break;
                case LIST_ITEM_EMAIL:
                    mEmailView.bind(listItem);
                    break;
                case LIST_ITEM_PASSWORD:
                    mPasswordView.bind(listItem);
                    break;
                case LIST_ITEM_HEADER:
                    mHeaderView.bind(listItem);
                    break;
                case LIST_ITEM_JOIN:
                    mJoinView.bind(listItem);
                    break;
                case LIST_ITEM_FOOTER:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        // Get the view type based on the list layout item.
        @Override
        public int getItemViewType(int position) {
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_FIRST_NAME:
                    return RECYCLER_VIEW_TYPE_FIRST_NAME;
                case LIST_ITEM_LAST_NAME:
                    return RECYCLER_VIEW_TYPE_LAST_NAME;
                case LIST_ITEM_EMAIL:
                    return RECYCLER_VIEW_TYPE_EMAIL;
                case LIST_ITEM_PASSWORD:
                    return RECYCLER_VIEW_TYPE_PASSWORD;
                case LIST_ITEM_HEADER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_JOIN:
                    return RECYCLER_VIEW_TYPE_JOIN;
                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }

            return -1;
        }
    }

    private abstract static class JoinEmailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private JoinEmailHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewType) {
            // The third argument is a layout resource id that is inflated directly. It is not a
            // RecyclerView view type, even though the parameter is named viewType. Subclasses pass
            // their own fixed layout here and keep their own viewType argument, which is a
            // LIST_ITEM constant.
            super(layoutInflater.inflate(viewType, parent, false));

            itemView.setOnClickListener(this);
        }

        /**
         * The list item is stored as the view tag so the row's type can be read from the view
         * itself.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        /**
         * The row view never acts on a click; input comes only from the child views made clickable
         * in each holder.
         */
        @Override
        public void onClick(View view) {
            // NOTE: Overridden to stop click.
        }
    }

    private class TitleTextInputViewHolder extends JoinEmailHolder {

        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        /**
         * This is a one-shot flag set by updateEditText. The next afterTextChanged clears it
         * instead of hiding the callout, so text typed after that hides the callout as usual.
         */
        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        private TitleTextInputViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewType) {
            super(layoutInflater, parent, R.layout.item_card_view_text_input);

            // Inflate the item view.
            mConstraintLayout = itemView.findViewById(R.id.card_constraint_layout);
            TextView card_type_title_view = itemView.findViewById(R.id.card_type_title_view);

            // Formatting of title.
            configureTypeTitle(card_type_title_view);

            mEditText = itemView.findViewById(R.id.card_edit_text);

            // Make sure this object does not become the clickable part of the view.  The view would capture the click and send it to the object below.
            itemView.setClickable(false);
            card_type_title_view.setClickable(false);

            // Make sure this object does become the clickable part of the view.
            mEditText.setClickable(true);

            // If user touches this view, then the edit text performs the click as the performClick will not be implemented here.
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mEditText.performClick();

                    // Clear the callout.
                    mCalloutError.hide();

                    // Tell the system that we have not handled the touch and it can consume event.
                    return false;
                }
            });

            // Set the title, hint and input type based on type.
            switch (viewType) {
                case LIST_ITEM_FIRST_NAME:
                    card_type_title_view.setText(Format.label(getString(R.string.first_name)));
                    mEditText.setHint(getString(R.string.user_first_name_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    // Names are capped at 32 characters, email at 253 and password at 128 (the
                    // password limit is set below); these limits are enforced only by the edit
                    // text.
                    mEditText.setMaxLength(32);
                    // The field starts as "" and only gets a non-null string here, so this
                    // restores what was typed before the view was recreated, or the prefill.
                    if (mFirstName != null) {
                        mEditText.setText(mFirstName);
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
                            mFirstName = s.toString();

                            // Hide the callout unless the text change was forced.
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                // Reset.
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;
                case LIST_ITEM_LAST_NAME:
                    card_type_title_view.setText(Format.label(getString(R.string.last_name)));
                    mEditText.setHint(getString(R.string.user_last_name_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(32);
                    if (mLastName != null) {
                        mEditText.setText(mLastName);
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
                            mLastName = s.toString();

                            // Hide the callout unless the text change was forced.
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                // Reset.
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;
                case LIST_ITEM_EMAIL:
                    card_type_title_view.setText(Format.label(getString(R.string.email_address)));
                    mEditText.setHint(getString(R.string.user_email_hint));
                    // Email has no cap-words flag, so it is not auto-capitalized.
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

                            // Hide the callout unless the text change was forced.
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                // Reset.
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
         * This sets mForceChangeText before setText so the afterTextChanged that setText fires
         * keeps the error callout on screen. The watcher also copies the text back into the
         * matching form field, so the field always ends up equal to the text passed here.
         */
        void updateEditText(String text) {
            // Tell the after text changed to ignore and not hide callout.
            mForceChangeText = true;

            // Set text.
            mEditText.setText(text);
        }

        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                // Give the edit text the focus.
                mEditText.requestFocus();

                // Open up the system keyboard.
                showKeyboard();
            }
        }
    }

    private class PasswordInputViewHolder extends JoinEmailHolder {

        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        private final ImageView mIconView;
        private Drawable mShowPasswordDrawable;
        private Drawable mHidePasswordDrawable;
        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        private PasswordInputViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewType) {
            super(layoutInflater, parent, R.layout.item_card_view_password_input);

            // Inflate the item view.
            mConstraintLayout = itemView.findViewById(R.id.card_constraint_layout);
            TextView card_type_title_view = itemView.findViewById(R.id.card_type_title_view);

            // Formatting of title.
            configureTypeTitle(card_type_title_view);

            mEditText = itemView.findViewById(R.id.card_edit_text);
            mIconView = itemView.findViewById(R.id.iconImageView);

            // Make sure this object does not become the clickable part of the view.  The view would capture the click and send it to the object below.
            itemView.setClickable(false);
            card_type_title_view.setClickable(false);

            // Make sure these objects do become the clickable part of the view.
            mEditText.setClickable(true);
            mIconView.setClickable(true);

            // If user touches this view, then the edit text performs the click as the performClick will not be implemented here.
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mEditText.performClick();

                    // Clear the callout.
                    mCalloutError.hide();

                    // Tell the system that we have not handled the touch and it can consume event.
                    return false;
                }
            });

            // The icons and tint are set only while attached to an activity, which is why the
            // drawables are not final.
            if (getActivity() != null) {
                mShowPasswordDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_baseline_visibility_24);
                mHidePasswordDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_baseline_visibility_off_24);

                mIconView.setImageDrawable(mShowPasswordDrawable);
                mIconView.setContentDescription(getString(R.string.password_show));
                mIconView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.iconTintColor, null), PorterDuff.Mode.SRC_IN);
            }

            // Only ACTION_UP toggles visibility, so one tap toggles once. Returning true consumes
            // every touch on the icon.
            mIconView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        mIconView.performClick();

                        // The current state is read from which drawable is showing. Showing the
                        // hide icon means plain text (no transformation); showing the show icon
                        // means masked text.
                        if (mIconView.getDrawable().equals(mShowPasswordDrawable)) {
                            mIconView.setImageDrawable(mHidePasswordDrawable);
                            mIconView.setContentDescription(getString(R.string.password_hide));
                            mEditText.setTransformationMethod(null);
                        } else {
                            mIconView.setImageDrawable(mShowPasswordDrawable);
                            mIconView.setContentDescription(getString(R.string.password_show));
                            mEditText.setTransformationMethod(new PasswordTransformationMethod());
                        }

                        // Always set position to the end of the text.
                        if (mEditText.getText() != null) {
                            mEditText.setSelection(mEditText.getText().length());
                        }
                    }

                    return true;
                }
            });

            // Set the title, hint and input type based on type.
            switch (viewType) {
                case LIST_ITEM_PASSWORD:
                    card_type_title_view.setText(Format.label(getString(R.string.password)));
                    mEditText.setHint(getString(R.string.user_password_text_view_hint));
                    // No suggestions keeps the keyboard from offering or storing password text;
                    // the transformation masks it by default.
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    mEditText.setTransformationMethod(new PasswordTransformationMethod());
                    mEditText.setMaxLength(128);
                    if (mPassword != null) {
                        mEditText.setText(mPassword);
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
                            mPassword = s.toString();

                            // Hide the callout unless the text change was forced.
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                // Reset.
                                mForceChangeText = false;
                            }
                        }
                    });

                    // The done action where action is submit.
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // IME done submits the form, the same as the button and the menu item.
                            // Returning true consumes every editor action from this field.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                // Perform action on key press
                                checkToCreateAccount();
                            }
                            return true;
                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        void updateEditText(String text) {
            // Tell the after text changed to ignore and not hide callout.
            mForceChangeText = true;

            // Set text.
            mEditText.setText(text);
        }

        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                // Give the edit text the focus.
                mEditText.requestFocus();

                // Open up the system keyboard.
                showKeyboard();
            }
        }
    }

    private class HeaderViewHolder extends JoinEmailHolder {

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.item_card_view_join_greeting);

            // Inflate the item view.
            TextView card_body_text_view = itemView.findViewById(R.id.card_body_text_view);
            // The movement method set below is what lets the clickable span receive taps inside
            // this text view.
            card_body_text_view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            // Create a link to the legal documents.
            // NOTE: The link text must exactly match something in the strings file to allow for the linking to occur.
            card_body_text_view.setMovementMethod(LinkMovementMethod.getInstance());

            // Get the default text color directly from the text view.
            int colorPrimary = card_body_text_view.getCurrentTextColor();

            // Set to show link.
            String legalLink = getString(R.string.terms_of_service_and_privacy_policy);

            // The trailing newline gives the link line a little space below it inside the card.
            String legalText = getString(R.string.learn_more_from_qummute_safety_platform, String.valueOf(8)) + "\n\n" + legalLink + "\n";

            SpannableString legalLinkText = new SpannableString(legalText);

            // Link legal documents.
            int legalLinkStart = legalText.indexOf(legalLink);
            int legalLinkEnd = legalLinkStart + legalLink.length();
            legalLinkText.setSpan(gotoLegalDocumentsSpan(), legalLinkStart, legalLinkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Colors the link with the body's own current text color, read before any text was
            // set.
            legalLinkText.setSpan(new ForegroundColorSpan(colorPrimary), legalLinkStart, legalLinkEnd, 0);

            card_body_text_view.setText(legalLinkText);

            // Make sure this object does not become the clickable part of the view.  The view would capture the click and send it to the object below.
            itemView.setClickable(false);

            // Make sure the link can still be clicked.
            card_body_text_view.setClickable(true);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    private class ButtonViewHolder extends JoinEmailHolder {

        private ButtonViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewType) {
            super(layoutInflater, parent, R.layout.item_card_view_button_action);

            // Inflate the item view.
            Button actionButton = itemView.findViewById(R.id.action_button);

            // Make sure the background does not become the clickable part of the view.  The view would capture the click and send it to the object below.
            itemView.setClickable(false);

            // Make sure the button is clickable
            actionButton.setClickable(true);

            // Set the title, color and action based on type.
            if (viewType == LIST_ITEM_JOIN) {
                actionButton.setText(getString(R.string.create_account_button));
                if (getActivity() != null) {
                    // The button color is set only when attached to an activity; otherwise the
                    // layout's default stays.
                    actionButton.setBackgroundColor(getActivity().getColor(R.color.buttonPrimaryColor));
                }
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button, the menu item and IME done all share this one entry point,
                        // so validation never differs between them.
                        checkToCreateAccount();
                    }
                });
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    private class FooterViewHolder extends JoinEmailHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            // The footer only adds blank space below the last card.
            super(layoutInflater, parent, R.layout.item_bottom_margin);

            // Make sure this object does not become the clickable part of the view.  The view would capture the click and send it to the object below.
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
}
