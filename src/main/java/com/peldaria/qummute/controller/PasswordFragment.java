/*
 * Shows a password-change form as a fixed six-row RecyclerView list and, on save, checks the three
 * entries locally before asking User to change the password. The row order lives in mListItems,
 * and PasswordAdapter maps each list item code to a view type. It reuses a single cached holder
 * per row type, kept in a fragment field, so validation and the error callout can reach the edit
 * texts directly. Each field's TextWatcher copies typed text into mCurrentPassword, mNewPassword
 * or mNewPassword2; checkToSaveChanges trims those, finds the first failing check, brings that row
 * into full view and shows one shared CalloutView there. Results arrive through EventBus,
 * registered in onCreateView and unregistered in onDestroyView, as done or failed messages that
 * close the saving dialog and show an alert.
 */
package com.peldaria.qummute.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

/**
 * Fields split into form state that outlives the view (the three typed strings and the row order)
 * and view objects tied to one view hierarchy. The holder fields are cleared in onDestroyView, so
 * the next view builds fresh rows.
 */
public class PasswordFragment extends BaseFragment {

    private static final String TAG = "QM_PasswordFragment";

    /* Constants */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Tags stored on the shared callout through setCalloutTag. Each show method compares the
     * callout's tag with its own to decide whether the callout must be rebuilt, so the values only
     * need to differ from one another.
     */
    private static final int ERROR_CURRENT_PASSWORD_BLANK = 1;
    private static final int ERROR_NEW_PASSWORD_BLANK = 3;
    private static final int ERROR_NEW_PASSWORD_INVALID = 4;
    private static final int ERROR_NEW_PASSWORD2_BLANK = 5;
    private static final int ERROR_NEW_PASSWORD2_INVALID = 6;
    private static final int ERROR_PASSWORDS_DONT_MATCH = 7;
    private static final int ERROR_NEW_PASSWORD_NOT_DIFFERENT = 8;

    /* Type Constants */
    private static final int RECYCLER_VIEW_TYPE_CURRENT_PASSWORD = 7;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder. They are
     * a separate numbering from the LIST_ITEM codes below, and the two must not be mixed.
     */
    private static final int RECYCLER_VIEW_TYPE_NEW_PASSWORD = 8;
    private static final int RECYCLER_VIEW_TYPE_NEW_PASSWORD2 = 9;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 10;
    private static final int RECYCLER_VIEW_TYPE_SAVE = 11;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 12;

    /**
     * List item codes stored in mListItems. Their order in that list sets the row order, and
     * positionForListItem finds a row's adapter position by searching for one of these codes.
     */
    private static final int LIST_ITEM_CURRENT_PASSWORD = 1;
    private static final int LIST_ITEM_NEW_PASSWORD = 2;
    private static final int LIST_ITEM_NEW_PASSWORD2 = 3;
    private static final int LIST_ITEM_HEADER = 4;
    private static final int LIST_ITEM_SAVE = 5;
    private static final int LIST_ITEM_FOOTER = 6;

    /**
     * Live copies of the three fields, written by each row's TextWatcher and trimmed in
     * checkToSaveChanges. Starting as empty strings means trim and isEmpty never see null, and a
     * row rebuilt after view re-creation restores its text from these.
     */
    private String mCurrentPassword = "";
    private String mNewPassword = "";
    private String mNewPassword2 = "";

    private SystemActivityDialog mSystemActivityDialog;
    /**
     * One holder per input row, created on demand by the adapter. They are null before the adapter
     * first creates them and after onDestroyView, which is why checkToSaveChanges null-checks them
     * before writing text back.
     */
    private PasswordInputViewHolder mCurrentPasswordView;
    private PasswordInputViewHolder mNewPasswordView;
    private PasswordInputViewHolder mNewPassword2View;
    private HeaderViewHolder mHeaderView;
    private ButtonViewHolder mSaveView;
    private FooterViewHolder mFooterView;

    /**
     * One callout is shared by every field, so at most one error is on screen at a time; its tag
     * records which error it currently shows.
     */
    private CalloutView mCalloutError;
    /**
     * Built on the first success message and reused for later ones.
     */
    private Dialog mPasswordChangedDialog;

    private TextView mEmptyListTextView;
    /**
     * Row order for the form, filled in onCreate and handed to the adapter by reference, so both
     * see the same list.
     */
    private List<Integer> mListItems;
    private RecyclerView mRecyclerView;
    private PasswordAdapter mAdapter;
    private Menu mOptionsMenu;
    private MenuItem mSaveMenuItem;

    /**
     * The framework recreates fragments through a public no-argument constructor, so all state is
     * set up in lifecycle methods, not through constructor arguments.
     */
    public PasswordFragment() {}

    public static PasswordFragment newInstance(){
        return new PasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rows run in this order: three input rows, then the header, the save button and the
        // footer. Building the list in onCreate keeps it across view re-creation for as long as
        // the fragment instance lives.
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_CURRENT_PASSWORD);
        mListItems.add(LIST_ITEM_NEW_PASSWORD);
        mListItems.add(LIST_ITEM_NEW_PASSWORD2);
        mListItems.add(LIST_ITEM_HEADER);
        mListItems.add(LIST_ITEM_SAVE);
        mListItems.add(LIST_ITEM_FOOTER);
    }

    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Paired with the unregister in onDestroyView, so the subscriber methods run only while a
        // view exists. EventBus throws if the same subscriber registers twice, so the pairing must
        // stay balanced.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recycler_view,
                container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Pull-to-refresh is not used on this form
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);
        // Used only as a focus target. clearFormFocus moves focus here so that no edit text keeps
        // focus after the keyboard closes.
        mEmptyListTextView = view.findViewById(R.id.empty_view);

        // Dialog that shows activity while saving
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Created once per view. onPause hides it, and both the touch listener and the TextWatcher
        // of each input row hide it too.
        mCalloutError = new CalloutView(getActivity(), 1);

        // The provider is bound to the view lifecycle, so it is removed when the view is
        // destroyed. onCreateMenu keeps the menu so that updateOptionsMenu can refill it later,
        // for example from onResume.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {

                // Matched by identity against the item cached in updateOptionsMenu. Any other item
                // returns false, which leaves it to other handlers.
                if (menuItem == mSaveMenuItem) {
                    checkToSaveChanges();
                    return true;
                } else {
                    return false;
                }
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Refills the menu from the save/done resource and caches its save item. It returns early
     * until both the activity and the menu exist, which covers onResume running before
     * onCreateMenu. Clearing first stops repeated calls from stacking duplicate items.
     */
    private void updateOptionsMenu() {

        if (getActivity() == null || mOptionsMenu == null) {
            return;
        }

        mOptionsMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.options_form_edit_save_done, mOptionsMenu);
        mSaveMenuItem = mOptionsMenu.findItem(R.id.action_save);
        // findItem gives null if the resource has no action_save item; the title is then skipped,
        // and the list's save button remains.
        if (mSaveMenuItem != null) {
            mSaveMenuItem.setTitle(getString(R.string.caption_save));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the action bar, menu, title and adapter are applied again each
        // time the fragment comes back to the foreground.
        showActionBar();
        updateOptionsMenu();
        setTitle();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hiding rather than dismissing keeps both objects usable when the fragment resumes with
        // the same view.
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching the adapter lets the RecyclerView let go of its rows. The holder fields are
        // nulled next, so the adapter, which survives in mAdapter, creates fresh holders for the
        // next view.
        mRecyclerView.setAdapter(null);

        mCurrentPasswordView = null;
        mNewPasswordView = null;
        mNewPassword2View = null;
        mHeaderView = null;
        mSaveView = null;
        mFooterView = null;
        // Unlike the hide in onPause, dismiss ends this dialog for good, because the next
        // onCreateView builds a new one.
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Skipped when detached, since there is no activity to set a title on.
     */
    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.fragment_password_title));
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    private void updateUI() {

        updateAdapter();
    }

    /**
     * Creates the adapter once and attaches it to the current RecyclerView, which is a new object
     * after each onCreateView. The isAdded check matters because the holders call getString and
     * getResources, which need an attached fragment.
     */
    private void updateAdapter() {

        if (!isAdded()) {
            return;
        }

        if (mAdapter == null) {

            mAdapter = new PasswordAdapter(mListItems);
        }

        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Delivered on the main thread because it changes view focus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed event) {
        clearFormFocus();
    }

    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Checks the three fields and either shows the first failing error or starts the save. Each
     * value is trimmed and written back to its row so the user sees exactly what is checked;
     * updateEditText raises a flag so that write does not hide the callout. The checks run in a
     * fixed order: current blank, new blank, confirm blank, new invalid, confirm invalid,
     * mismatch, then new equal to current. For example, with current "abc", new "secret99" and
     * confirm "secret98", and FormCheck accepting both, the first failing check is the mismatch,
     * shown on the confirm row.
     */
    private void checkToSaveChanges() {

        mCurrentPassword = mCurrentPassword.trim();
        if (mCurrentPasswordView != null) {
            mCurrentPasswordView.updateEditText(mCurrentPassword);
        }
        boolean currentPasswordEmpty = mCurrentPassword.isEmpty();

        mNewPassword = mNewPassword.trim();
        if (mNewPasswordView != null) {
            mNewPasswordView.updateEditText(mNewPassword);
        }
        boolean newPasswordEmpty = mNewPassword.isEmpty();
        // FormCheck.validPassword alone decides validity here. This class adds only the
        // 128-character input cap set on each field, and that cap applies before trimming.
        boolean newPasswordValid = FormCheck.validPassword(mNewPassword);

        mNewPassword2 = mNewPassword2.trim();
        if (mNewPassword2View != null) {
            mNewPassword2View.updateEditText(mNewPassword2);
        }
        boolean newPassword2Empty = mNewPassword2.isEmpty();
        boolean newPassword2Valid = FormCheck.validPassword(mNewPassword2);

        // The nested checks set these flags only when every earlier check passes, so a false flag
        // means that this check or an earlier one failed. The else-if chain tests the earlier
        // conditions first, so a flag is read only when its own check decides the outcome. For
        // example, an empty current password leaves both flags false, but the chain stops at
        // currentPasswordEmpty.
        boolean newPasswordsMatch = false;
        boolean newPasswordsAreDifferent = false;
        if (!currentPasswordEmpty) {
            if (!newPasswordEmpty) {
                if (!newPassword2Empty) {
                    if (newPasswordValid) {
                        if (newPassword2Valid) {
                            if (mNewPassword.equals(mNewPassword2)) {
                                newPasswordsMatch = true;
                                // The comparison uses trimmed values, so a new password that
                                // differs from the current one only by leading or trailing spaces
                                // counts as the same.
                                if (!mNewPassword.equals(mCurrentPassword)) {
                                    newPasswordsAreDifferent = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Each branch follows one pattern: find the row of the field at fault, show the error at
        // once if that row is fully visible, otherwise scroll to the row and show the error when
        // scrolling stops.
        if (currentPasswordEmpty) {

            // Index 0 in the default order. It is final so the anonymous scroll listener can
            // capture it.
            final int errorPosition = positionForListItem(LIST_ITEM_CURRENT_PASSWORD);

            if (positionCompletelyVisible(errorPosition)) {

                showCurrentPasswordBlankError();

            } else {

                // The row is not fully on screen, so the error waits for the scroll to finish. The
                // listener removes itself when the scroll goes idle, then shows the error only if
                // the row is fully visible.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                // Each save attempt made while the row is off screen adds its own
                                // listener, and each listener removes only itself on reaching
                                // idle.
                                mRecyclerView.removeOnScrollListener(this);
                                if (positionCompletelyVisible(errorPosition)) {
                                    showCurrentPasswordBlankError();
                                }
                            }
                        }
                    }
                });

                // The animated scroll started here is what the listener added just before it waits
                // on to reach SCROLL_STATE_IDLE.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (newPasswordEmpty) {

            // An empty new password is reported on the new-password row, index 1 in the default
            // order, and only when the current password is present.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD);

            if (positionCompletelyVisible(errorPosition)) {

                showNewPasswordBlankError();

            } else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                                mRecyclerView.removeOnScrollListener(this);
                                if (positionCompletelyVisible(errorPosition)) {
                                    showNewPasswordBlankError();
                                }
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (newPassword2Empty) {

            // An empty confirmation is reported on the confirm row, index 2, once both earlier
            // fields are non-empty.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD2);

            if (positionCompletelyVisible(errorPosition)) {

                showNewPassword2BlankError();

            } else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                                mRecyclerView.removeOnScrollListener(this);
                                if (positionCompletelyVisible(errorPosition)) {
                                    showNewPassword2BlankError();
                                }
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (!newPasswordValid) {

            // Reached only when all three fields are non-empty. An invalid new password is
            // reported on its own row before the confirmation is judged.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD);

            if (positionCompletelyVisible(errorPosition)) {

                showNewPasswordInvalidError();

            } else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                                mRecyclerView.removeOnScrollListener(this);
                                if (positionCompletelyVisible(errorPosition)) {
                                    showNewPasswordInvalidError();
                                }
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (!newPassword2Valid) {

            // Reached only when the new password is valid, so an invalid confirmation is reported
            // on the confirm row.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD2);

            if (positionCompletelyVisible(errorPosition)) {

                showNewPassword2InvalidError();

            } else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                                mRecyclerView.removeOnScrollListener(this);
                                if (positionCompletelyVisible(errorPosition)) {
                                    showNewPassword2InvalidError();
                                }
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (!newPasswordsMatch) {

            // Both values passed validation here, so a mismatch is reported on the confirm row,
            // where the second entry was typed.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD2);

            if (positionCompletelyVisible(errorPosition)) {

                showNewPasswordsDontMatchError();

            } else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                                mRecyclerView.removeOnScrollListener(this);
                                if (positionCompletelyVisible(errorPosition)) {
                                    showNewPasswordsDontMatchError();
                                }
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (!newPasswordsAreDifferent) {

            // New and confirm match but equal the current password; this is reported on the
            // new-password row.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD);

            if (positionCompletelyVisible(errorPosition)) {

                newPasswordNotDifferentError();

            } else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                                mRecyclerView.removeOnScrollListener(this);
                                if (positionCompletelyVisible(errorPosition)) {
                                    newPasswordNotDifferentError();
                                }
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else {
            // All checks passed. The saving dialog stays up until one of the EventBus subscribers
            // at the end of this class hides it, and the trimmed values are what get sent.
            mSystemActivityDialog.showSaving(true);
            User.get(getActivity()).changePassword(getActivity(), mCurrentPassword, mNewPassword);
        }
    }

    /**
     * Focuses the current-password field and attaches the shared callout to its row. It reads
     * mCurrentPasswordView without a null check, so it relies on that row having been created. The
     * callout is rebuilt only when it is hidden or tagged with another error, so repeated saves
     * leave an identical callout in place. The notch point is the field's left padding plus 4
     * scaled units across, and its top margin plus 15 scaled units down.
     */
    private void showCurrentPasswordBlankError() {

        BaseEditText editText = mCurrentPasswordView.getEditText();
        if (!editText.hasFocus()) {
            mCurrentPasswordView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_CURRENT_PASSWORD_BLANK) {

            mCalloutError.setText(getString(R.string.error_password_current_blank));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)editText.getLayoutParams();
            int spacingX = (int)Device.scaledDimension(4f);
            int spacingY = (int)Device.scaledDimension(15f);

            mCalloutError.pointNotchTo(editText.getPaddingLeft() + spacingX,
                    layoutParams.topMargin + spacingY);

            mCalloutError.setCalloutTag(ERROR_CURRENT_PASSWORD_BLANK);
            mCalloutError.constrainView(editText, ConstraintSet.START,
                    mCurrentPasswordView.getConstraintLayout(), ConstraintSet.TOP, null,
                    ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mCurrentPasswordView.getConstraintLayout());

        }
    }

    /**
     * The same steps as the current-password error, applied to the new-password row with its own
     * message and tag.
     */
    private void showNewPasswordBlankError() {

        BaseEditText editText = mNewPasswordView.getEditText();
        if (!editText.hasFocus()) {
            mNewPasswordView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_NEW_PASSWORD_BLANK) {

            mCalloutError.setText(getString(R.string.error_password_blank));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)editText.getLayoutParams();
            int spacingX = (int)Device.scaledDimension(4f);
            int spacingY = (int)Device.scaledDimension(15f);

            mCalloutError.pointNotchTo(editText.getPaddingLeft() + spacingX,
                    layoutParams.topMargin + spacingY);

            mCalloutError.setCalloutTag(ERROR_NEW_PASSWORD_BLANK);
            mCalloutError.constrainView(editText, ConstraintSet.START,
                    mNewPasswordView.getConstraintLayout(), ConstraintSet.TOP, null,
                    ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPasswordView.getConstraintLayout());

        }
    }

    /**
     * The same steps again for the confirm row, with the confirmation-blank message and tag.
     */
    private void showNewPassword2BlankError() {

        BaseEditText editText = mNewPassword2View.getEditText();
        if (!editText.hasFocus()) {
            mNewPassword2View.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_NEW_PASSWORD2_BLANK) {

            mCalloutError.setText(getString(R.string.error_password_confirm_blank));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)editText.getLayoutParams();
            int spacingX = (int)Device.scaledDimension(4f);
            int spacingY = (int)Device.scaledDimension(15f);

            mCalloutError.pointNotchTo(editText.getPaddingLeft() + spacingX,
                    layoutParams.topMargin + spacingY);

            mCalloutError.setCalloutTag(ERROR_NEW_PASSWORD2_BLANK);
            mCalloutError.constrainView(editText, ConstraintSet.START,
                    mNewPassword2View.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT,
                    null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPassword2View.getConstraintLayout());

        }
    }

    /**
     * Unlike the blank errors, this callout is end-aligned and uses another notch position. Its
     * notch sits at 0 across and at the top margin plus 22 scaled units down, and the edit text is
     * passed in a later anchor slot of constrainView. The message is filled with
     * FormCheck.MINIMUM_PASSWORD_LENGTH, so it always quotes the current minimum.
     */
    private void showNewPasswordInvalidError() {

        BaseEditText editText = mNewPasswordView.getEditText();
        if (!editText.hasFocus()) {
            mNewPasswordView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_NEW_PASSWORD_INVALID) {

            mCalloutError.setText(getString(R.string.error_password_invalid,
                    String.valueOf(FormCheck.MINIMUM_PASSWORD_LENGTH)));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)editText.getLayoutParams();
            int spacingY = (int)Device.scaledDimension(22f);
            mCalloutError.pointNotchTo(0, layoutParams.topMargin + spacingY);

            mCalloutError.setCalloutTag(ERROR_NEW_PASSWORD_INVALID);
            mCalloutError.constrainView(null, ConstraintSet.START,
                    mNewPasswordView.getConstraintLayout(), ConstraintSet.TOP, editText,
                    ConstraintSet.START, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPasswordView.getConstraintLayout());

        }
    }

    /**
     * Shares its message with the new-password invalid error but has its own tag. Moving from one
     * field's invalid error to the other therefore rebuilds the callout on the right row.
     */
    private void showNewPassword2InvalidError() {

        BaseEditText editText = mNewPassword2View.getEditText();
        if (!editText.hasFocus()) {
            mNewPassword2View.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_NEW_PASSWORD2_INVALID) {

            mCalloutError.setText(getString(R.string.error_password_invalid,
                    String.valueOf(FormCheck.MINIMUM_PASSWORD_LENGTH)));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)editText.getLayoutParams();
            int spacingY = (int)Device.scaledDimension(22f);
            mCalloutError.pointNotchTo(0, layoutParams.topMargin + spacingY);

            mCalloutError.setCalloutTag(ERROR_NEW_PASSWORD2_INVALID);
            mCalloutError.constrainView(null, ConstraintSet.START,
                    mNewPassword2View.getConstraintLayout(), ConstraintSet.TOP,
                    editText, ConstraintSet.START, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPassword2View.getConstraintLayout());

        }
    }

    /**
     * Shown on the confirm row, using the same start-aligned layout as the blank errors.
     */
    private void showNewPasswordsDontMatchError() {

        BaseEditText editText = mNewPassword2View.getEditText();
        if (!editText.hasFocus()) {
            mNewPassword2View.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_PASSWORDS_DONT_MATCH) {

            mCalloutError.setText(getString(R.string.error_passwords_dont_match));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)editText.getLayoutParams();
            int spacingX = (int)Device.scaledDimension(4f);
            int spacingY = (int)Device.scaledDimension(15f);

            mCalloutError.pointNotchTo(editText.getPaddingLeft() + spacingX,
                    layoutParams.topMargin + spacingY);

            mCalloutError.setCalloutTag(ERROR_PASSWORDS_DONT_MATCH);
            mCalloutError.constrainView(editText, ConstraintSet.START,
                    mNewPassword2View.getConstraintLayout(), ConstraintSet.TOP, null,
                    ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPassword2View.getConstraintLayout());

        }
    }

    /**
     * Laid out like the blank errors, except the text alignment is VIEW_START instead of
     * TEXT_START. The callout is placed on the new-password row.
     */
    private void newPasswordNotDifferentError() {

        BaseEditText editText = mNewPasswordView.getEditText();
        if (!editText.hasFocus()) {
            mNewPasswordView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_NEW_PASSWORD_NOT_DIFFERENT) {

            mCalloutError.setText(getString(R.string.error_current_password_same));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)editText.getLayoutParams();
            int spacingX = (int)Device.scaledDimension(4f);
            int spacingY = (int)Device.scaledDimension(15f);

            mCalloutError.pointNotchTo(editText.getPaddingLeft() + spacingX,
                    layoutParams.topMargin + spacingY);

            mCalloutError.setCalloutTag(ERROR_NEW_PASSWORD_NOT_DIFFERENT);
            mCalloutError.constrainView(editText, ConstraintSet.START,
                    mNewPasswordView.getConstraintLayout(), ConstraintSet.TOP, null,
                    ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPasswordView.getConstraintLayout());

        }
    }

    /* Private Class - Adapter */

    private class PasswordAdapter extends RecyclerView.Adapter<PasswordViewHolder> {

        /**
         * This is the same list object as the fragment's mListItems unless setListItems replaces
         * it.
         */
        List<Integer> mListItems;

        private PasswordAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public PasswordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {

                case RECYCLER_VIEW_TYPE_CURRENT_PASSWORD:
                    if (mCurrentPasswordView == null) {
                        mCurrentPasswordView = new PasswordInputViewHolder(layoutInflater, parent,
                                LIST_ITEM_CURRENT_PASSWORD);

                        // Runs only when the current-password holder is first created. Focus and
                        // the keyboard are requested after 300 ms through a Handler on the calling
                        // thread's looper. The null check skips the work if onDestroyView cleared
                        // the field before the delay ran out.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mCurrentPasswordView != null) {
                                    mCurrentPasswordView.getEditText().requestFocus();
                                    showKeyboard();
                                }
                            }
                        }, 300);
                    }
                    return mCurrentPasswordView;
                case RECYCLER_VIEW_TYPE_NEW_PASSWORD:
                    if (mNewPasswordView == null) {
                        mNewPasswordView = new PasswordInputViewHolder(layoutInflater, parent,
                                LIST_ITEM_NEW_PASSWORD);
                    }
                    return mNewPasswordView;
                case RECYCLER_VIEW_TYPE_NEW_PASSWORD2:
                    if (mNewPassword2View == null) {
                        mNewPassword2View = new PasswordInputViewHolder(layoutInflater, parent,
                                LIST_ITEM_NEW_PASSWORD2);
                    }
                    return mNewPassword2View;
                case RECYCLER_VIEW_TYPE_HEADER:
                    if (mHeaderView == null) {
                        mHeaderView = new HeaderViewHolder(layoutInflater, parent);
                    }
                    return mHeaderView;
                case RECYCLER_VIEW_TYPE_SAVE:
                    if (mSaveView == null) {
                        mSaveView = new ButtonViewHolder(layoutInflater, parent,
                                LIST_ITEM_SAVE);
                    }
                    return mSaveView;
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }
                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull PasswordViewHolder holder, int position) {

            // Binds through the fragment's holder fields rather than the holder argument. They are
            // the same objects because onCreateViewHolder hands out only those cached holders.
            // Binding only tags each item view with its list item code.
            int listItemType = mListItems.get(position);

            switch (listItemType) {

                case LIST_ITEM_CURRENT_PASSWORD:
                    mCurrentPasswordView.bind(listItemType);
                    break;
                case LIST_ITEM_NEW_PASSWORD:
                    mNewPasswordView.bind(listItemType);
                    break;
                case LIST_ITEM_NEW_PASSWORD2:
                    mNewPassword2View.bind(listItemType);
                    break;
                case LIST_ITEM_HEADER:
                    mHeaderView.bind(listItemType);
                    break;
                case LIST_ITEM_SAVE:
                    mSaveView.bind(listItemType);
                    break;
                case LIST_ITEM_FOOTER:
                    mFooterView.bind(listItemType);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Translates list item codes into view type codes. Anything unrecognised maps to the
            // footer type, matching the default in onCreateViewHolder.
            int listItemType = mListItems.get(position);
            switch (listItemType) {
                case LIST_ITEM_CURRENT_PASSWORD:
                    return RECYCLER_VIEW_TYPE_CURRENT_PASSWORD;
                case LIST_ITEM_NEW_PASSWORD:
                    return RECYCLER_VIEW_TYPE_NEW_PASSWORD;
                case LIST_ITEM_NEW_PASSWORD2:
                    return RECYCLER_VIEW_TYPE_NEW_PASSWORD2;
                case LIST_ITEM_HEADER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_SAVE:
                    return RECYCLER_VIEW_TYPE_SAVE;
                case LIST_ITEM_FOOTER:
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Swaps only the reference; rows already on screen stay as they are until the adapter is
         * notified or attached again.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }

    }

    /* Private Class - ViewHolders */

    private static abstract class PasswordViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        /**
         * Inflates the row without attaching it to the parent, as RecyclerView expects, and routes
         * item clicks to onClick, which does nothing here.
         */
        private PasswordViewHolder(LayoutInflater inflater, ViewGroup parent, int resourceId) {
            super(inflater.inflate(resourceId, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }

        private void bind(int itemType) {
            itemView.setTag(itemType);
        }
    }

    private class PasswordInputViewHolder extends PasswordViewHolder {

        /**
         * Views looked up once in the constructor and kept for the life of the holder.
         */
        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        private final ImageView mIconView;

        /**
         * Set by updateEditText just before a programmatic setText, so the TextWatcher can tell
         * that change apart from typing and skip hiding the callout. The watcher clears it on the
         * next change.
         */
        private boolean mForceChangeText;
        /**
         * The toggle compares the icon's current drawable with mShowPasswordDrawable to decide
         * which way to switch.
         */
        private Drawable mShowPasswordDrawable;
        private Drawable mHidePasswordDrawable;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        @SuppressLint("ClickableViewAccessibility")
        @SuppressWarnings("deprecation")
        private PasswordInputViewHolder(LayoutInflater inflater, ViewGroup parent, int listItemType) {
            // Builds an input row and configures it for one of the three list item codes. The
            // label, hint, text and watcher depend on that code; any other code leaves the field
            // with only the shared setup.
            super(inflater, parent, R.layout.list_item_form_password_input);

            mConstraintLayout = itemView.findViewById(R.id.form_row);
            TextView textView = itemView.findViewById(R.id.heading);
            mEditText = itemView.findViewById(R.id.input_text);
            mIconView = itemView.findViewById(R.id.input_button);

            // Heading label
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            // The heading gets a fixed width of 114 scaled units, so the three input fields line
            // up.
            layoutParams.width = (int)Device.scaledDimension(114f);
            textView.setLayoutParams(layoutParams);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

            // Input text
            itemView.setClickable(false);
            textView.setClickable(false);
            mEditText.setClickable(true);
            mIconView.setClickable(true);
            // Any touch on the field hides the callout. Returning false lets the EditText go on
            // handling the touch itself, and performClick keeps click accessibility events
            // flowing.
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mEditText.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            // Input button
            if (getActivity() != null) {
                // The drawables load only while the fragment has an activity; otherwise they stay
                // null, and the icon keeps what the layout gives it.
                mShowPasswordDrawable = ContextCompat.getDrawable(getActivity(),
                        R.drawable.ic_eye_open);
                mHidePasswordDrawable = ContextCompat.getDrawable(getActivity(),
                        R.drawable.ic_eye_closed);
                mIconView.setImageDrawable(mShowPasswordDrawable);
                mIconView.setContentDescription(getString(R.string.form_password_button_show));
                mIconView.setColorFilter(ResourcesCompat.getColor(getResources(),
                        R.color.gray_dk_three, null), PorterDuff.Mode.SRC_IN);
            }

            mIconView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Acts on ACTION_UP and returns true for every event, so the icon consumes the
                    // whole gesture. Setting the transformation method to null shows plain text,
                    // and a new PasswordTransformationMethod masks it again.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mIconView.performClick();
                        if (mIconView.getDrawable().equals(mShowPasswordDrawable)) {
                            mIconView.setImageDrawable(mHidePasswordDrawable);
                            mIconView.setContentDescription(getString(R.string.form_password_button_hide));
                            mEditText.setTransformationMethod(null);
                        } else {
                            mIconView.setImageDrawable(mShowPasswordDrawable);
                            mIconView.setContentDescription(getString(R.string.form_password_button_show));
                            mEditText.setTransformationMethod(new PasswordTransformationMethod());
                        }

                        // Puts the cursor after the last character after each toggle, for example
                        // at index 8 for an 8-character entry.
                        Editable text = mEditText.getText();
                        if (text != null) {
                            mEditText.setSelection(mEditText.getText().length());
                        }
                    }

                    return true;
                }
            });

            switch (listItemType) {

                case LIST_ITEM_CURRENT_PASSWORD:
                    textView.setText(Format.label(getString(R.string.field_name_password_current)));
                    mEditText.setHint(getString(R.string.hint_password_current));
                    // NO_SUGGESTIONS keeps the keyboard from offering suggestions. Masking comes
                    // from the transformation method rather than a password input type, which is
                    // what lets the eye icon switch it off and on.
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    mEditText.setTransformationMethod(new PasswordTransformationMethod());
                    // Caps input at 128 characters before any trimming.
                    mEditText.setMaxLength(128);
                    // Restores the text kept in the fragment field, so a row rebuilt after view
                    // re-creation shows what was typed. This setText runs before the watcher is
                    // added, so it does not touch the callout.
                    mEditText.setText(mCurrentPassword);
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Keeps the fragment field in step with every edit. A user edit hides
                            // the callout, while a change made by updateEditText only clears the
                            // flag.
                            mCurrentPassword = s.toString();

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;

                case LIST_ITEM_NEW_PASSWORD:
                    textView.setText(Format.label(getString(R.string.field_name_password_new)));
                    mEditText.setHint(getString(R.string.hint_password_new));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    mEditText.setTransformationMethod(new PasswordTransformationMethod());
                    mEditText.setMaxLength(128);
                    mEditText.setText(mNewPassword);
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Same sync for the new-password field.
                            mNewPassword = s.toString();

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;

                case LIST_ITEM_NEW_PASSWORD2:
                    textView.setText(Format.label(getString(R.string.field_name_password_new)));
                    mEditText.setHint(getString(R.string.hint_password_new2));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    mEditText.setTransformationMethod(new PasswordTransformationMethod());
                    mEditText.setMaxLength(128);
                    mEditText.setText(mNewPassword2);
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Same sync for the confirmation field.
                            mNewPassword2 = s.toString();

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    // Only the confirm field gets a Done action, and it runs the same save path as
                    // the save button and the menu item. Returning true for every action marks it
                    // handled, so the default editor action handling does not run.
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                checkToSaveChanges();
                            }
                            return true;
                        }
                    });
                    break;

            }

        }

        private void bind(int itemType) {
            super.bind(itemType);
        }

        /**
         * Writes text back without hiding the callout: the flag goes up first, and the watcher's
         * afterTextChanged consumes it. checkToSaveChanges depends on this, because it writes
         * trimmed text just before it may show an error callout.
         */
        void updateEditText(String text) {
            mForceChangeText = true;
            mEditText.setText(text);
        }

        /**
         * Requests focus and the keyboard only when the field lacks focus, so repeated save
         * attempts on a focused field do not call showKeyboard again.
         */
        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    private class HeaderViewHolder extends PasswordViewHolder {

        /**
         * The header text is replaced only when Branding reports the app as branded; otherwise the
         * layout's own text stays. The message is filled with the minimum password length, and the
         * appended newline adds a blank line under it.
         */
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_form_password_header);

            TextView textView = itemView.findViewById(R.id.header_text);
            itemView.setClickable(false);
            textView.setClickable(false);

            if (Branding.get(getActivity()).isBranded()) {
                String headerTextPlain = getString(R.string.fragment_password_branded_header,
                        String.valueOf(FormCheck.MINIMUM_PASSWORD_LENGTH));
                String headerText = headerTextPlain + "\n";
                textView.setText(headerText);
            }
        }

        private void bind(int itemType) {
            super.bind(itemType);
        }
    }

    private class ButtonViewHolder extends PasswordViewHolder {

        /**
         * Only LIST_ITEM_SAVE is configured. Its button calls checkToSaveChanges, the same path as
         * the menu save item and the confirm field's Done key.
         */
        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItemType) {
            super(inflater, parent, R.layout.list_item_form_button);

            Button button = itemView.findViewById(R.id.row_button);
            itemView.setClickable(false);
            button.setClickable(true);

            switch (listItemType) {

                case LIST_ITEM_SAVE:
                    button.setText(getString(R.string.caption_save));
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.blue_button_dk));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkToSaveChanges();
                        }
                    });
                    break;
            }
        }

        private void bind(int itemType) {
            super.bind(itemType);
        }
    }

    private class FooterViewHolder extends PasswordViewHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_form_footer);

            // The footer row takes no clicks.
            itemView.setClickable(false);
        }

        private void bind(int itemType) {
            super.bind(itemType);
        }
    }

    /**
     * Searches mListItems in order for the first matching code and returns its index. It returns 0
     * when the code is absent, which is also the current-password row's index. For example,
     * LIST_ITEM_NEW_PASSWORD2 (3) is found at index 2.
     */
    private int positionForListItem(int listItem) {

        int position = 0;

        for (int itemPosition = 0; itemPosition < mListItems.size(); itemPosition++) {
            int thisListItem = mListItems.get(itemPosition);
            if (thisListItem == listItem) {
                position = itemPosition;
                break;
            }
        }

        return position;
    }

    /**
     * True when the position lies between the layout manager's first and last fully visible
     * positions. Both finders return RecyclerView.NO_POSITION (-1) when no row is fully visible,
     * so any position of 0 or more fails the upper bound and gives false. A missing layout manager
     * also gives false.
     */
    private boolean positionCompletelyVisible(int position) {

        boolean visible = false;

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (linearLayoutManager != null) {
            if (position >= linearLayoutManager.findFirstCompletelyVisibleItemPosition() &&
                    position <= linearLayoutManager.findLastCompletelyVisibleItemPosition()) {
                visible = true;
            }
        }

        return visible;
    }

    /**
     * Hides the saving dialog and shows a success alert whose OK button clears the back stack. The
     * alert is built on the first success and shown again for any later one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePasswordDoneMessage(User.ChangePasswordDoneMessage event) {

        mSystemActivityDialog.hide();

        if (mPasswordChangedDialog == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.dialog_password_changed_title));
            builder.setMessage(getString(R.string.dialog_password_changed_description));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    clearBackStack();
                }
            });
            mPasswordChangedDialog = builder.create();
        }
        mPasswordChangedDialog.show();
    }

    /**
     * A new alert is built for each failure. The message starts as the can't-reach-server text,
     * and OK only closes the alert because its listener is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePasswordFailedMessage(User.ChangePasswordFailedMessage event) {

        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_password_changed_failed_title));

        String message = getString(R.string.dialog_password_changed_failed_cant_reach_server);
        // Error codes 1 and 2 each pick their own message. Any other code, or no stored error,
        // keeps the default message.
        if (User.get(getActivity()).getErrorChangingPassword() != null) {
            int errorCode = User.get(getActivity()).getErrorChangingPassword().getErrorCode();
            switch (errorCode) {
                case 1:
                    message = getString(R.string.dialog_password_changed_failed_current_password_incorrect);
                    break;
                case 2:
                    message = getString(R.string.dialog_password_changed_failed_password_not_changed);
                    break;
            }
        }
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }
}
