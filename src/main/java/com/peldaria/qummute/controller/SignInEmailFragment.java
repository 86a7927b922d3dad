/*
 * Builds a sign-in screen as a fixed five-row RecyclerView (email field, password field, blank
 * header, sign-in button, forgot-password link) and checks the two fields before asking User to
 * sign in with email. Typed text flows into mEmail and mPassword through TextWatchers;
 * checkToSignIntoAccount trims both, writes them back, and either points one CalloutView at the
 * first failing field or starts the sign-in. Outcomes arrive as EventBus messages on the main
 * thread, so registering in onCreateView and unregistering in onDestroyView must stay paired. The
 * forgot-password dialog first asks whether the email is in use, and the in-use reply is what
 * calls resetPassword. Each row's holder is created once and kept in a fragment field so
 * validation can reach it directly.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.peldaria.qummute.model.Branding;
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

/* Shows fragment to sign in to account using fields for email and password */

public class SignInEmailFragment extends BaseFragment {

    /**
     * Handed back by getTAG() for the BaseFragment contract.
     */
    private static final String TAG = "QM_SignInEmailFragment";

    /**
     * Bundle keys for prefilled credentials; newInstance writes a key only for a non-null value,
     * so a missing key leaves the matching field at its "" default.
     */
    private final static String ARGUMENT_PREFILL_EMAIL = "prefill_email";
    private final static String ARGUMENT_PREFILL_PASSWORD = "prefill_password";

    /**
     * Current field contents, kept in step by the TextWatchers on every edit, trimmed in place by
     * checkToSignIntoAccount, and read when a holder is built to prefill its EditText. Starting at
     * "" means a fresh screen fails the blank check rather than hitting null.
     */
    private String mEmail = "";
    private String mPassword = "";

    /**
     * Menu is captured in onCreateMenu and rebuilt by updateOptionsMenu, which also refreshes
     * mSignInMenuItem so the identity check in onMenuItemSelected matches the live item.
     */
    private RecyclerView mRecyclerView;
    private SignInEmailAdapter mAdapter;
    private Menu mOptionsMenu;
    private MenuItem mSignInMenuItem;
    /**
     * Row order of the screen: the index of an entry is its adapter position, and
     * positionForListItem searches this list to find where an error row sits.
     */
    private List<Integer> mListItems;
    /**
     * Holders for each row, cached because onCreateViewHolder hands back the same instance for a
     * view type and the validation code talks to them directly. They are nulled in onDestroyView
     * so a new view hierarchy gets fresh holders, and every use outside the adapter must allow for
     * them being null before the RecyclerView has laid out a row.
     */
    private TitleTextInputViewHolder mEmailView;
    private PasswordInputViewHolder mPasswordView;
    private HeaderViewHolder mHeaderView;
    private FooterTextViewHolder mFooterView;
    private ButtonViewHolder mSignInView;
    private TextView mEmptyListTextView;
    /**
     * Progress dialog and error callout are recreated with each view in onCreateView and hidden in
     * onPause.
     */
    private SystemActivityDialog mSystemActivityDialog;
    private CalloutView mCalloutError;
    /**
     * The forgot-password dialog and its EditText are built lazily on the first tap of the footer
     * and then reused; the EditText is also read by the reset-password message handlers, so it
     * must exist before those messages arrive.
     */
    private Dialog mForgetPasswordDialog;
    private EditText mForgetPasswordEmailEditText;
    private AlertDialog mErrorResettingPasswordDialog;

    /**
     * Adapter view types, kept as separate values from the LIST_ITEM ids; getItemViewType maps an
     * id to its type and onCreateViewHolder maps the type back to a holder.
     */
    private static final int RECYCLER_VIEW_TYPE_EMAIL = 6;
    private static final int RECYCLER_VIEW_TYPE_PASSWORD = 7;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 8;
    private static final int RECYCLER_VIEW_TYPE_SIGN_IN = 9;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 10;

    /**
     * Reported through getFragmentContainerType().
     */
    public final static int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Tags stored on the CalloutView with setCalloutTag, so each show method can skip rebuilding
     * the callout when the same error is already visible.
     */
    private static final int ERROR_EMAIL_BLANK = 1;
    private static final int ERROR_EMAIL_INVALID = 2;
    private static final int ERROR_PASSWORD_BLANK = 3;

    /**
     * Row identifiers placed in mListItems; also passed to holder constructors to pick their
     * content and stored as the item view tag by bind.
     */
    private static final int LIST_ITEM_EMAIL = 1;
    private static final int LIST_ITEM_PASSWORD = 2;
    private static final int LIST_ITEM_HEADER = 3;
    private static final int LIST_ITEM_SIGN_IN = 4;
    private static final int LIST_ITEM_FOOTER = 5;

    /**
     * Prefilled values are optional; a null argument is left out of the bundle entirely instead of
     * being stored as null.
     */
    public static SignInEmailFragment newInstance(String prefillEmail,
                                                  String prefillPassword) {

        Bundle arguments = new Bundle();

        if(prefillEmail != null) {

            arguments.putString(ARGUMENT_PREFILL_EMAIL, prefillEmail);

        }

        if(prefillPassword != null) {

            arguments.putString(ARGUMENT_PREFILL_PASSWORD, prefillPassword);

        }

        SignInEmailFragment fragment = new SignInEmailFragment();
        fragment.setArguments(arguments);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The list is built here, once per fragment instance, so its order fixes the screen
        // layout: email at position 0, password at 1, header at 2, button at 3, footer at 4.
        super.onCreate(savedInstanceState);

        /* Creating array of list items */

        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_EMAIL);
        mListItems.add(LIST_ITEM_PASSWORD);
        mListItems.add(LIST_ITEM_HEADER);
        mListItems.add(LIST_ITEM_SIGN_IN);
        mListItems.add(LIST_ITEM_FOOTER);

        // Prefill is read only here, before any holder exists, so holder constructors can copy
        // mEmail and mPassword into their fields.
        Bundle arguments = getArguments();

        if (arguments != null) {

            if(arguments.containsKey(ARGUMENT_PREFILL_EMAIL)) {

                mEmail = arguments.getString(ARGUMENT_PREFILL_EMAIL);

            }

            if(arguments.containsKey(ARGUMENT_PREFILL_PASSWORD)) {

                mPassword = arguments.getString(ARGUMENT_PREFILL_PASSWORD);

            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registration happens per view; EventBus throws if the same subscriber is registered
        // twice, which is why onDestroyView must unregister before the next onCreateView.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_list_recycler_pull_to_refresh, container, false);

        matchActivityBackgroundColor(v);

        // A LinearLayoutManager is required because positionCompletelyVisible casts the layout
        // manager to that type.
        mRecyclerView = v.findViewById(R.id.fragment_list_recycler_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        /* Pull to refresh is not used on this screen */

        SwipeRefreshLayout swipeRefresh = v.findViewById(R.id.fragment_list_recycler_pull_to_refresh);

        // The layout is shared with pull-to-refresh lists, so the gesture is turned off here.
        swipeRefresh.setEnabled(false);

        mEmptyListTextView = v.findViewById(R.id.fragment_list_recycler_empty);
        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mCalloutError = new CalloutView(getActivity(), 1);

        // The provider is tied to the view lifecycle at CREATED, so it is removed when the view is
        // destroyed and no stale menu callbacks reach a fragment without a view.
        requireActivity().addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {

                mOptionsMenu = menu;
                updateOptionsMenu();

            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {

                // Compared by identity against the item found in updateOptionsMenu; any other item
                // is left for other providers by returning false.
                if(menuItem == mSignInMenuItem) {

                    checkToSignIntoAccount();

                    return true;

                }

                return false;

            }

        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;

    }

    /**
     * Clears and re-inflates the menu each time so the sign-in item is relabelled and re-captured;
     * it is a no-op until onCreateMenu has stored a menu or when the fragment has no activity.
     */
    private void updateOptionsMenu() {

        if(getActivity() != null) {

            if(mOptionsMenu != null) {

                mOptionsMenu.clear();
                getActivity().getMenuInflater().inflate(R.menu.fragment_list_recycler, mOptionsMenu);
                mSignInMenuItem = mOptionsMenu.findItem(R.id.menu_item_list_recycler);

                if (mSignInMenuItem != null) {

                    mSignInMenuItem.setTitle(getString(R.string.sign_in_all_caps));

                }

            }

        }

    }

    @Override
    public void onResume() {

        super.onResume();
        // Menu, title and adapter are refreshed on every resume, so returning to this screen
        // restores its label and reattaches the adapter.
        showActionBar();

        updateOptionsMenu();

        /* Updating the screen title */

        setTitle();

        updateUI();

    }

    @Override
    public void onPause() {

        super.onPause();

        // Hiding the callout and the progress dialog here keeps them from staying on screen while
        // the fragment is paused.
        mCalloutError.hide();
        mSystemActivityDialog.hide();

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // When the screen goes away without a signed-in user, the User flag set for trip-planner
        // entry is cleared.
        if(!User.get(getActivity()).isLoggedIn()) {

            User.get(getActivity()).setJoinOrSignInFromTripPlanner(false);

        }

        // Holders belong to the destroyed views, so they are dropped; the next onCreateViewHolder
        // then inflates new ones against the new RecyclerView.
        mEmailView = null;
        mPasswordView = null;
        mHeaderView = null;
        mSignInView = null;
        mFooterView = null;
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);

    }

    /**
     * Shows the dialog first and asks for the keyboard 300 ms later, after the dialog has had time
     * to come on screen and focus its field.
     */
    private void showForgetPasswordDialog() {

        mForgetPasswordDialog.show();

        /* Opening keyboard after a short delay */

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {

                /* Opening keyboard on EditText */

                showKeyboard(mForgetPasswordDialog);

            }

        }, 300);

    }

    private void setTitle() {

        if(getActivity()!=null) {

            getActivity().setTitle(getString(R.string.sign_in_with_email));

        }

    }

    /**
     * Creates the adapter once per fragment instance and reattaches it to whichever RecyclerView
     * the current view owns; the isAdded guard avoids touching resources after detachment.
     */
    private void updateUI() {

        updateAdapter();

    }

    private void updateAdapter() {

        if (isAdded()) {

            if (mAdapter == null) {

                mAdapter = new SignInEmailAdapter(mListItems);

            }

            mRecyclerView.setAdapter(mAdapter);

        }

    }

    /**
     * When BaseEditText reports the keyboard closed, focus is moved off the form.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed keyboardDismissedMessage) {

        clearFormFocus();

    }

    /**
     * Focus is parked on the empty-list text view so no form field keeps it.
     */
    private void clearFormFocus() {

        mEmptyListTextView.requestFocus();

    }

    /**
     * Checks run in a fixed order and only the first failure is shown: blank email, then blank
     * password, then invalid email. For example, email "abc" with an empty password reports the
     * password, while "  " with any password reports a blank email because trimming leaves "".
     * Only when all pass does sign-in start.
     */
    public void checkToSignIntoAccount() {

        /* List position of the form field that failed verification */

        final int errorPosition;

        /* Cleaning up the email if needed */

        if(mEmail!=null) {

            // The trimmed value is pushed back into the field through updateEditText, which flags
            // the change so the watcher does not treat it as typing and hide a callout.
            mEmail = mEmail.trim();

        }

        if (mEmailView != null) {

            mEmailView.updateEditText(mEmail);

        }

        // emailInvalid is computed even for a blank email, but the blank case is tested first and
        // wins.
        boolean emailBlank = (mEmail == null || mEmail.isEmpty());
        boolean emailInvalid = (mEmail != null
                ? !FormCheck.validEmail(mEmail)
                : false);

        /* Cleaning up the password if needed */

        if(mPassword!=null) {

            mPassword = mPassword.trim();

        }

        if (mPasswordView != null) {

            mPasswordView.updateEditText(mPassword);

        }

        boolean passwordBlank = (mPassword == null || mPassword.isEmpty());

        /* Standard Error Checks for Email and Password */

        if (emailBlank) {

            // If the email row is fully visible the error shows at once; otherwise a listener
            // waits for scrolling to go idle, checks visibility again, removes itself and then
            // shows the callout, because the callout is attached to the row's layout and needs it
            // on screen.
            errorPosition = positionForListItem(LIST_ITEM_EMAIL);

            /* Checking if email form field is already in view */

            boolean sufficientlyInView = positionCompletelyVisible(errorPosition);

            if(sufficientlyInView) {

                showEmailBlankError();

            } else {

                /* Scrolling email form field into place  */

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if(errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {

                            if(positionCompletelyVisible(errorPosition)) {

                                mRecyclerView.removeOnScrollListener(this);
                                showEmailBlankError();

                            }

                        }

                    }

                });

                mRecyclerView.smoothScrollToPosition(errorPosition);

            }

            return;

        } else if (passwordBlank) {

            // Same scroll-then-show pattern as the email case, targeting the password row.
            errorPosition = positionForListItem(LIST_ITEM_PASSWORD);

            /* Checking if password form field is already in view */

            boolean sufficientlyInView = positionCompletelyVisible(errorPosition);

            if(sufficientlyInView) {

                showPasswordBlankError();

            } else {

                /* Scrolling password form field into place  */

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if(errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {

                            if(positionCompletelyVisible(errorPosition)) {

                                mRecyclerView.removeOnScrollListener(this);
                                showPasswordBlankError();

                            }

                        }

                    }

                });

                mRecyclerView.smoothScrollToPosition(errorPosition);

            }

            return;

        } else if (emailInvalid) {

            // Reached only when email and password are both non-blank; uses the email row with the
            // invalid-format message.
            errorPosition = positionForListItem(LIST_ITEM_EMAIL);

            /* Checking if email form field is already in view */

            boolean viewVisible = positionCompletelyVisible(errorPosition);

            if(viewVisible) {

                showEmailInvalidError();

            } else {

                /* Scrolling email form field into place  */

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if(errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {

                            if(positionCompletelyVisible(errorPosition)) {

                                mRecyclerView.removeOnScrollListener(this);
                                showEmailInvalidError();

                            }

                        }

                    }

                });

                mRecyclerView.smoothScrollToPosition(errorPosition);

            }

            return;

        } else {

            // Focus and keyboard are cleared and any callout hidden before the progress dialog
            // appears; the outcome is handled by onSignInDoneMessage and onSignInFailedMessage
            // below.
            if (getActivity() != null) {

                /* Closing keyboard */

                clearFormFocus();
                closeKeyboard();

                /* Hiding Error Callout if visible */

                mCalloutError.hide();

                /* Tell user we're signing in */

                mSystemActivityDialog.showSigningIn(true);

                /* Signing in */

                User.get(getActivity()).signInWithEmail(getActivity(), mEmail, mPassword, null);

            }

        }

    }


    /**
     * Linear search of the row list; the Integer element is unboxed for the == comparison, so
     * values are compared. A missing id returns 0, the first row.
     */
    private int positionForListItem(int _targetItem) {

        for(int i=0; i<mListItems.size(); i++) {

            if(mListItems.get(i) == _targetItem) {

                return i;

            }

        }

        return 0;

    }

    /**
     * Focus is moved to the field before the repeat check, so a second tap still brings the
     * keyboard up even when the callout is already showing.
     */
    private void showEmailBlankError() {

        BaseEditText focusEditText = mEmailView.getEditText();

        if(!focusEditText.hasFocus()) {

            mEmailView.focusOnEditText();

        }

        if(mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_EMAIL_BLANK) {

            /* Skipping as this error callout is already visible */

            return;

        }

        /* Setting up callout to be displayed below form field with error */

        mCalloutError.setText(getString(R.string.email_blank_error));
        // Notch placement is derived from the field: X is its left padding plus
        // Device.scaledDimension(4), Y is its top margin plus Device.scaledDimension(15). If the
        // padding were 24 px and the scaled value 8 px, X would be 32 px.
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        /* Calculating position of notch based on layout values */

        ConstraintLayout.LayoutParams emailLayoutParams = (ConstraintLayout.LayoutParams) focusEditText.getLayoutParams();

        int notchPositionX = focusEditText.getPaddingLeft() + (int) Device.scaledDimension(4);
        int notchPositionY = emailLayoutParams.topMargin + (int) Device.scaledDimension(15);

        mCalloutError.pointNotchTo(notchPositionX, notchPositionY);
        // The tag is set before showing so the next call can detect this same error and return
        // early.
        mCalloutError.setCalloutTag(ERROR_EMAIL_BLANK);

        mCalloutError.constrainView(
                focusEditText,
                ConstraintSet.START,
                mEmailView.getConstraintLayout(),
                ConstraintSet.TOP,
                null,
                ConstraintSet.RIGHT,
                null,
                ConstraintSet.BOTTOM);

        /* Displaying the callout */

        mCalloutError.show(mEmailView.getConstraintLayout());

    }

    /**
     * Same steps as showEmailBlankError, applied to the password row with its own message and tag.
     */
    private void showPasswordBlankError() {

        BaseEditText focusEditText = mPasswordView.getEditText();

        if(!focusEditText.hasFocus()) {

            mPasswordView.focusOnEditText();

        }

        if(mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_PASSWORD_BLANK) {

            /* Skipping as this error callout is already visible */

            return;

        }

        /* Setting up callout to be displayed below form field with error */

        mCalloutError.setText(getString(R.string.password_blank_error));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        /* Calculating position of notch based on layout values */

        ConstraintLayout.LayoutParams passwordLayoutParams = (ConstraintLayout.LayoutParams) focusEditText.getLayoutParams();

        int notchPositionX = focusEditText.getPaddingLeft() + (int) Device.scaledDimension(4);
        int notchPositionY = passwordLayoutParams.topMargin + (int) Device.scaledDimension(15);

        mCalloutError.pointNotchTo(notchPositionX, notchPositionY);
        mCalloutError.setCalloutTag(ERROR_PASSWORD_BLANK);

        mCalloutError.constrainView(
                focusEditText,
                ConstraintSet.START,
                mPasswordView.getConstraintLayout(),
                ConstraintSet.TOP,
                null,
                ConstraintSet.RIGHT,
                null,
                ConstraintSet.BOTTOM);

        /* Displaying the callout */

        mCalloutError.show(mPasswordView.getConstraintLayout());

    }

    /**
     * Same steps as showEmailBlankError on the email row, but with the invalid-format message and
     * tag, so switching from a blank error to an invalid one rebuilds the callout.
     */
    private void showEmailInvalidError() {

        BaseEditText focusEditText = mEmailView.getEditText();

        if(!focusEditText.hasFocus()) {

            mEmailView.focusOnEditText();

        }

        if(mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_EMAIL_INVALID) {

            /* Skipping as this error callout is already visible */

            return;

        }

        /* Setting up callout to be displayed below form field with error */

        mCalloutError.setText(getString(R.string.email_invalid_error));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        /* Calculating position of notch based on layout values */

        ConstraintLayout.LayoutParams emailLayoutParams = (ConstraintLayout.LayoutParams) focusEditText.getLayoutParams();

        int notchPositionX = focusEditText.getPaddingLeft() + (int) Device.scaledDimension(4);
        int notchPositionY = emailLayoutParams.topMargin + (int) Device.scaledDimension(15);

        mCalloutError.pointNotchTo(notchPositionX, notchPositionY);
        mCalloutError.setCalloutTag(ERROR_EMAIL_INVALID);

        mCalloutError.constrainView(
                focusEditText,
                ConstraintSet.START,
                mEmailView.getConstraintLayout(),
                ConstraintSet.TOP,
                null,
                ConstraintSet.RIGHT,
                null,
                ConstraintSet.BOTTOM);

        /* Displaying the callout */

        mCalloutError.show(mEmailView.getConstraintLayout());

    }

    /**
     * True when the position lies between the first and last completely visible rows. When no row
     * is fully visible, both bounds are RecyclerView.NO_POSITION (-1), so any real position
     * returns false.
     */
    private boolean positionCompletelyVisible(int _targetPosition) {

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        return(layoutManager != null && _targetPosition >= layoutManager.findFirstCompletelyVisibleItemPosition() && _targetPosition <= layoutManager.findLastCompletelyVisibleItemPosition());

    }

    /**
     * The reset goes to the trimmed text still in the forgot-password field, so that EditText must
     * have been created by the footer dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckInUseMessage(User.EmailCheckInUseMessage emailCheckInUseMessage) {

        mSystemActivityDialog.showSending(true);

        User.get(getActivity()).resetPassword(getActivity(), mForgetPasswordEmailEditText.getText().toString().trim());

    }

    /**
     * Passes the code that showNewPasswordFailedAlert treats as the email-not-in-use case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckNotInUseMessage(User.EmailCheckNotInUseMessage emailCheckNotInUseMessage) {

        mSystemActivityDialog.hide();
        showNewPasswordFailedAlert(5001);

    }

    /**
     * -1 falls to the default branch and the generic message; the progress dialog is hidden inside
     * showNewPasswordFailedAlert.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckFailedMessage(User.EmailCheckFailedMessage emailCheckFailedMessage) {

        showNewPasswordFailedAlert(-1);

    }

    /**
     * A new alert is built each time. When Branding has a non-empty sender email, the message
     * includes it (passed twice to the format string); otherwise only the entered email is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetPasswordDoneMessage(User.ResetPasswordDoneMessage resetPasswordDoneMessage) {

        mSystemActivityDialog.hide();

        /* Creating the dialog */

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.password_recovered));

        String dialog_message = (Branding.get(getActivity()).getSenderEmail() != null && !Branding.get(getActivity()).getSenderEmail().isEmpty() ?
                getString(R.string.password_recovered_email_sent_with_sender,
                        mForgetPasswordEmailEditText.getText(),
                        Branding.get(getActivity()).getSenderEmail(),
                        Branding.get(getActivity()).getSenderEmail()) :
                getString(R.string.password_recovered_email_sent,
                        mForgetPasswordEmailEditText.getText()));

        builder.setMessage(dialog_message);

        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Uses the code from User's stored reset error, or -1 when none is stored, which selects the
     * generic message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetPasswordFailedMessage(User.ResetPasswordFailedMessage resetPasswordFailedMessage) {

        showNewPasswordFailedAlert((User.get(getActivity()).getErrorResetingPassword() != null? User.get(getActivity()).getErrorResetingPassword().getErrorCode() : -1));

    }

    /**
     * The alert is created once and reused, with only its message swapped per call. Code 5001
     * names the trimmed email when there is one and otherwise asks the user to double-check; 5002
     * shows the incorrect email-or-password text; every other code, including -1, shows the
     * generic text.
     */
    private void showNewPasswordFailedAlert(int _errorCode) {

        mSystemActivityDialog.hide();

        /* Creating the alert dialog if needed */

        if(mErrorResettingPasswordDialog==null) {

            /* Creating the dialog */

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error_sending_password));
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorResettingPasswordDialog = builder.create();

        }

        /* Configuring the alert to be currently shown error */

        switch (_errorCode) {

            case 5001:

                /* User.checkIfEmailInUse() was called and provided email is not in use */

                if(mForgetPasswordEmailEditText != null && !mForgetPasswordEmailEditText.getText().toString().trim().isEmpty()) {

                    /* Showing standard message */

                    mErrorResettingPasswordDialog.setMessage(getString(R.string.email_not_in_use,mForgetPasswordEmailEditText.getText().toString().trim()));

                } else {

                    /* Showing suggestion to double-check email */

                    mErrorResettingPasswordDialog.setMessage(getString(R.string.double_check_email));

                }

                break;

            case 5002:

                mErrorResettingPasswordDialog.setMessage(getString(R.string.incorrect_email_or_password_message));

                break;

            default:

                mErrorResettingPasswordDialog.setMessage(getString(R.string.error_sending_password_message));

                break;

        }

        /* Displaying the message */

        mErrorResettingPasswordDialog.show();

    }

    /**
     * Delegates to clearBackStack() on a successful sign-in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInDoneMessage(User.SignInDoneMessage signInDoneMessage) {

        clearBackStack();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInFailedMessage(User.SignInFailedMessage signInFailedMessage) {

        failedToSignIn();

    }

    /**
     * Each failure builds a fresh alert after hiding the progress dialog. Error code 5005 gets a
     * special dialog and returns early; code 601 selects the incorrect-credentials title and
     * message; anything else, including no stored error, gets the generic sign-in error.
     */
    private void failedToSignIn() {

        mSystemActivityDialog.hide();

        if (User.get(getActivity()).getErrorSigningIn() != null && User.get(getActivity()).getErrorSigningIn().getErrorCode() == 5005) {

            /* Offering to open the brand's redirect URL */

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The title comes from the error's JSON "app_name" field, with "Error" when that field
            // is missing.
            builder.setTitle(User.get(getActivity()).getErrorSigningIn().getJSONObject().optString("app_name", "Error"));
            builder.setMessage(User.get(getActivity()).brandRedirectSignInErrorMessage(getActivity()));

            // OK opens the URL returned by brandRedirectErrorUrlString() with an ACTION_VIEW
            // intent.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    Intent gotoBrandUrlIntent = new Intent(Intent.ACTION_VIEW);

                    gotoBrandUrlIntent.setData(Uri.parse(User.get(getActivity()).brandRedirectErrorUrlString()));

                    startActivity(gotoBrandUrlIntent);

                }

            });

            builder.show();

            return;

        }

        /* Standard sign in with email flow */

        /* Creating the dialog */

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(User.get(getActivity()).getErrorSigningIn() != null && User.get(getActivity()).getErrorSigningIn().getErrorCode() == 601) {

            builder.setTitle(getString(R.string.sign_in_error_incorrect_credentials));
            builder.setMessage(getString(R.string.incorrect_email_or_password_message));

        } else {

            builder.setTitle(getString(R.string.error_signing_in));
            builder.setMessage(getString(R.string.error_signing_in_message));

        }

        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();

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
     * Base for every row: inflates the given layout without attaching it and registers an empty
     * click handler on the row. bind only stores the row id as the item view's tag.
     */
    private abstract static class SignInEmailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SignInEmailHolder(LayoutInflater inflater, ViewGroup parent, int _layoutResource) {

            super(inflater.inflate(_layoutResource, parent, false));

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            /* Intended to be blank */

        }

        private void bind(int identifier) {

            /* Setting view identifier */

            itemView.setTag(identifier);

        }

    }

    /**
     * Serves one cached holder per view type; since each type appears once in the list, each row
     * keeps its own holder and the fragment fields always point at what is on screen.
     */
    private class SignInEmailAdapter extends RecyclerView.Adapter<SignInEmailHolder> {

        private final List<Integer> mListItems;

        private SignInEmailAdapter(List<Integer> listItems) {

            mListItems = listItems;

        }

        @Override
        public SignInEmailHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {

                case RECYCLER_VIEW_TYPE_EMAIL:

                    // Building the email row also schedules focus and keyboard 300 ms later; the
                    // null check covers the view being destroyed in the meantime.
                    if(mEmailView == null) {

                        mEmailView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_EMAIL);

                        /* Focusing on form field after a short delay */

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            public void run() {

                                /* Opening keyboard on first EditText */

                                if (mEmailView != null) {
                                    mEmailView.getEditText().requestFocus();
                                    showKeyboard();
                                }

                            }

                        }, 300);

                    }

                    return mEmailView;

                case RECYCLER_VIEW_TYPE_PASSWORD:

                    if(mPasswordView == null) {

                        mPasswordView = new PasswordInputViewHolder(layoutInflater, parent, LIST_ITEM_PASSWORD);

                    }

                    return mPasswordView;

                case RECYCLER_VIEW_TYPE_HEADER:

                    if(mHeaderView == null) {

                        mHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER);

                    }

                    return mHeaderView;

                case RECYCLER_VIEW_TYPE_SIGN_IN:

                    if(mSignInView == null) {

                        mSignInView = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_SIGN_IN);

                    }

                    return mSignInView;

                case RECYCLER_VIEW_TYPE_FOOTER:
                // Any unexpected view type, including the -1 from getItemViewType, is treated as
                // the footer.
                default:

                    if(mFooterView == null) {

                        mFooterView = new FooterTextViewHolder(layoutInflater, parent, LIST_ITEM_FOOTER);

                    }

                    return mFooterView;

            }

        }

        @Override
        public void onBindViewHolder(SignInEmailHolder holder, int position) {

            // Binding goes through the fragment's holder fields instead of the holder argument;
            // this works because onCreateViewHolder returned those same instances.
            int currentListItem = mListItems.get(position);

            switch (currentListItem) {

                case LIST_ITEM_EMAIL:

                    mEmailView.bind(currentListItem);

                    break;

                case LIST_ITEM_PASSWORD:

                    mPasswordView.bind(currentListItem);

                    break;

                case LIST_ITEM_HEADER:

                    mHeaderView.bind(currentListItem);

                    break;

                case LIST_ITEM_SIGN_IN:

                    mSignInView.bind(currentListItem);

                    break;

                case LIST_ITEM_FOOTER:

                    mFooterView.bind(currentListItem);

                    break;

            }

        }

        @Override
        public int getItemCount() {

            return mListItems.size();

        }

        @Override
        public int getItemViewType(int position) {

            // Maps a row id to its view type; an id not in the switch yields -1.
            int currentListItem = mListItems.get(position);

            switch (currentListItem) {

                case LIST_ITEM_EMAIL:

                    return RECYCLER_VIEW_TYPE_EMAIL;

                case LIST_ITEM_PASSWORD:

                    return RECYCLER_VIEW_TYPE_PASSWORD;

                case LIST_ITEM_HEADER:

                    return RECYCLER_VIEW_TYPE_HEADER;

                case LIST_ITEM_SIGN_IN:

                    return RECYCLER_VIEW_TYPE_SIGN_IN;

                case LIST_ITEM_FOOTER:

                    return RECYCLER_VIEW_TYPE_FOOTER;

            }

            return -1;

        }

    }

    /**
     * Labelled text field for the email row; mForceChangeText tells its watcher whether a text
     * change came from code rather than typing.
     */
    private class TitleTextInputViewHolder extends SignInEmailHolder {

        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {

            return mConstraintLayout;

        }

        BaseEditText getEditText() {

            return mEditText;

        }

        private TitleTextInputViewHolder(LayoutInflater inflater, ViewGroup parent, int _listPosition) {

            super(inflater, parent, R.layout.view_recycler_title_edittext);

            mConstraintLayout = itemView.findViewById(R.id.view_recycler_title_edittext_container);
            TextView mTitleView = itemView.findViewById(R.id.view_recycler_title_edittext_title);
            mEditText = itemView.findViewById(R.id.view_recycler_title_edittext_edittext);

            itemView.setClickable(false);
            mTitleView.setClickable(false);
            mEditText.setClickable(true);

            // performClick keeps accessibility click handling in step with the touch; returning
            // false lets the EditText still handle the touch itself.
            mEditText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    mEditText.performClick();

                    mCalloutError.hide();

                    return false;

                }

            });

            // Only the email id is configured; any other id leaves the title and field as the
            // layout defines them.
            switch(_listPosition) {

                case LIST_ITEM_EMAIL:

                    mTitleView.setText(Format.label(getString(R.string.email)));

                    mEditText.setHint(getString(R.string.email_hint));

                    // Email keyboard and a length cap of 253 characters.
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    mEditText.setMaxLength(253);

                    // Prefill is set before the watcher is added, so it neither hides a callout
                    // nor rewrites mEmail.
                    if(mEmail != null) {

                        mEditText.setText(mEmail);

                    }

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            /* Intended to be blank */

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            /* Intended to be blank */

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // Keeps mEmail equal to the field on every change. User edits hide the
                            // callout; a change from updateEditText instead consumes the flag once
                            // and leaves the callout alone.
                            mEmail = s.toString();

                            if(!mForceChangeText) {

                                mCalloutError.hide();

                            } else {

                                mForceChangeText = false;

                            }

                        }

                    });

                    break;

            }

        }

        private void bind(int _listPosition) {

            super.bind(_listPosition);

        }

        /**
         * The flag must be set before setText, because the watcher's afterTextChanged runs during
         * that call.
         */
        void updateEditText(String _updatedValue) {

            /* Update call is made for form clean-up. Current value or persistent variable must be changed in afterTextChanged() */

            mForceChangeText = true;
            mEditText.setText(_updatedValue);

        }

        /**
         * Requests focus and the keyboard only when the field does not already have focus.
         */
        void focusOnEditText() {

            if(!mEditText.hasFocus()) {

                mEditText.requestFocus();
                showKeyboard();

            }

        }

    }

    /**
     * Password row: same field and watcher logic as the email row, plus an eye icon that toggles
     * whether the text is masked.
     */
    private class PasswordInputViewHolder extends SignInEmailHolder {

        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        private final ImageView mIconView;
        private boolean mForceChangeText;

        private Drawable mHidePasswordDrawable;
        private Drawable mShowPasswordDrawable;

        ConstraintLayout getConstraintLayout() {

            return mConstraintLayout;

        }

        BaseEditText getEditText() {

            return mEditText;

        }

        private PasswordInputViewHolder(LayoutInflater inflater, ViewGroup parent, int _listPosition) {

            super(inflater, parent, R.layout.view_recycler_title_edittext_icon);

            mConstraintLayout = itemView.findViewById(R.id.view_recycler_title_edittext_container);
            TextView mTitleView = itemView.findViewById(R.id.view_recycler_title_edittext_title);
            mEditText = itemView.findViewById(R.id.view_recycler_title_edittext_edittext);
            mIconView = itemView.findViewById(R.id.view_recycler_title_edittext_icon_icon);

            itemView.setClickable(false);
            mTitleView.setClickable(false);
            mEditText.setClickable(true);
            mIconView.setClickable(true);

            mEditText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    mEditText.performClick();

                    mCalloutError.hide();

                    return false;

                }

            });

            // Icons and tint are loaded only while attached to an activity; the show icon starts
            // visible because the text starts masked.
            if(getActivity()!=null) {

                mShowPasswordDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_eye_show);
                mHidePasswordDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_eye_hide);

                mIconView.setImageDrawable(mShowPasswordDrawable);

                mIconView.setContentDescription(getString(R.string.text_show));

                mIconView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.title_text, null), PorterDuff.Mode.SRC_IN);

            }

            // Acts only on ACTION_UP, and returning true consumes every touch on the icon. When
            // the current drawable is the show icon, masking is removed and the hide icon shown;
            // otherwise masking is restored.
            mIconView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(event.getAction() == MotionEvent.ACTION_UP) {

                        mIconView.performClick();

                        if(mIconView.getDrawable().equals(mShowPasswordDrawable)) {

                            mIconView.setImageDrawable(mHidePasswordDrawable);

                            mIconView.setContentDescription(getString(R.string.text_hide));

                            mEditText.setTransformationMethod(null);

                        } else {

                            mIconView.setImageDrawable(mShowPasswordDrawable);

                            mIconView.setContentDescription(getString(R.string.text_show));

                            mEditText.setTransformationMethod(new PasswordTransformationMethod());

                        }

                        /* Updating cursor placement */

                        if(mEditText.getText() != null) {

                            // After the transformation changes, the cursor is placed at the end of
                            // the text.
                            mEditText.setSelection(mEditText.getText().length());

                        }

                    }

                    return true;

                }

            });

            switch(_listPosition) {

                case LIST_ITEM_PASSWORD:

                    mTitleView.setText(Format.label(getString(R.string.password)));

                    mEditText.setHint(getString(R.string.password_hint));

                    // No keyboard suggestions, masked by a PasswordTransformationMethod, and
                    // capped at 128 characters.
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    mEditText.setTransformationMethod(new PasswordTransformationMethod());
                    mEditText.setMaxLength(128);

                    // Prefill comes before the watcher is added, as in the email row.
                    if(mPassword != null) {

                        mEditText.setText(mPassword);

                    }

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            /* Intended to be blank */

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            /* Intended to be blank */

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // Keeps mPassword equal to the field; same forced-change handling as
                            // the email watcher.
                            mPassword = s.toString();

                            if(!mForceChangeText) {

                                mCalloutError.hide();

                            } else {

                                mForceChangeText = false;

                            }

                        }

                    });

                    // The keyboard's Done key submits the form; the listener returns true for
                    // every action.
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            if(actionId==EditorInfo.IME_ACTION_DONE) {

                                checkToSignIntoAccount();

                            }

                            return true;

                        }

                    });

                    break;

            }

        }

        private void bind(int _listPosition) {

            super.bind(_listPosition);

        }

        /**
         * As in the email row, the flag is set first so the synchronous watcher leaves the callout
         * in place.
         */
        void updateEditText(String _updatedValue) {

            /* Update call is made for form clean-up. Current value or persistent variable must be changed in afterTextChanged() */

            mForceChangeText = true;
            mEditText.setText(_updatedValue);

        }

        void focusOnEditText() {

            if(!mEditText.hasFocus()) {

                mEditText.requestFocus();
                showKeyboard();

            }

        }

    }

    /**
     * Spacer row: its header text is set to an empty string.
     */
    private class HeaderViewHolder extends SignInEmailHolder {

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int _listPosition) {

            super(inflater, parent, R.layout.view_recycler_row_header);

            TextView labelRow = itemView.findViewById(R.id.view_recycler_row_header_header);

            itemView.setClickable(false);
            labelRow.setClickable(false);

            switch(_listPosition) {

                case LIST_ITEM_HEADER:

                    labelRow.setText("");

                    break;

            }

        }

        private void bind(int _listPosition) {

            super.bind(_listPosition);

        }

    }

    /**
     * Sign-in button row; a tap runs the same validation as the menu item and the password Done
     * key.
     */
    private class ButtonViewHolder extends SignInEmailHolder {

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int _listPosition) {

            super(inflater, parent, R.layout.view_recycler_button);

            Button button = itemView.findViewById(R.id.view_recycler_button_button);

            itemView.setClickable(false);
            button.setClickable(true);

            switch(_listPosition) {

                case LIST_ITEM_SIGN_IN:

                    button.setText(getString(R.string.sign_in_all_caps));
                    if(getActivity()!=null) {

                        button.setBackgroundColor(getActivity().getColor(R.color.sso_background));

                    }

                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            checkToSignIntoAccount();

                        }

                    });

                    break;

            }

        }

        private void bind(int _listPosition) {

            super.bind(_listPosition);

        }

    }

    /**
     * Forgot-password link; the first tap builds the dialog and later taps reuse it.
     */
    private class FooterTextViewHolder extends SignInEmailHolder {

        private FooterTextViewHolder(LayoutInflater inflater, ViewGroup parent, int _listPosition) {

            super(inflater, parent, R.layout.view_recycler_row_footer);

            itemView.setClickable(false);

            TextView labelRow = itemView.findViewById(R.id.view_recycler_row_footer_footer);

            labelRow.setClickable(true);

            switch(_listPosition) {

                case LIST_ITEM_FOOTER:

                    labelRow.setText(getString(R.string.forgot_password));
                    labelRow.setTextColor(ResourcesCompat.getColor(getResources(), R.color.link, null));

                    labelRow.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if(mForgetPasswordDialog == null && getActivity() != null) {

                                /* Creating the dialog */

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                /* Configuring custom content for dialog */

                                View customContainer = getActivity().getLayoutInflater().inflate(R.layout.dialog_edittext, mRecyclerView, false);

                                // Kept in a fragment field because the reset-password message
                                // handlers read its text later.
                                mForgetPasswordEmailEditText = customContainer.findViewById(R.id.view_recycler_title_edittext_edittext);

                                mForgetPasswordEmailEditText.setHint(getString(R.string.email_hint_forgot_password));

                                /* Aligning text field with dialog */

                                ViewGroup.MarginLayoutParams layoutParams =
                                        (ViewGroup.MarginLayoutParams) mForgetPasswordEmailEditText.getLayoutParams();

                                // Margins are reduced by the field's padding so its text lines up
                                // with the dialog message; the adjusted params are then set on the
                                // inflated container.
                                layoutParams.leftMargin -= mForgetPasswordEmailEditText.getPaddingLeft();
                                layoutParams.rightMargin -= mForgetPasswordEmailEditText.getPaddingRight();

                                customContainer.setLayoutParams(layoutParams);

                                /* Configuring EditText view */

                                mForgetPasswordEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                mForgetPasswordEmailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                mForgetPasswordEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                        // Done on the dialog's keyboard sends the request the same
                                        // way as the Send button.
                                        if(actionId==EditorInfo.IME_ACTION_DONE) {

                                            /* Sending recovery email */

                                            sendPassword();

                                        }

                                        return true;

                                    }

                                });

                                /* Now the body and actions */

                                builder.setView(customContainer);
                                builder.setMessage(getString(R.string.enter_email_to_receive_recovery_link));
                                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        closeDialog();

                                    }

                                });
                                builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        sendPassword();

                                    }

                                });

                                mForgetPasswordDialog = builder.create();

                            }

                            showForgetPasswordDialog();

                        }

                    });

                    break;

            }

        }

        private void bind(int _listPosition) {

            super.bind(_listPosition);

        }

        /**
         * Reads the trimmed email; blank input does nothing. Otherwise the dialog is closed, the
         * sending dialog shown, and checkIfEmailInUse started, with its reply handled by the
         * email-check subscribers above.
         */
        private void sendPassword() {

            String passwordRecipientEmail = mForgetPasswordEmailEditText.getText().toString().trim();

            if(!passwordRecipientEmail.isEmpty()) {

                closeDialog();

                mSystemActivityDialog.showSending(true);

                User.get(getActivity()).checkIfEmailInUse(getActivity(), passwordRecipientEmail);

            }

        }

        /**
         * Clears focus and closes the keyboard for the dialog before dismissing it; dismiss keeps
         * the dialog object so the next footer tap can show it again.
         */
        private void closeDialog() {

            clearFormFocus();
            closeKeyboard(mForgetPasswordDialog);
            mForgetPasswordDialog.dismiss();

        }

    }

}
