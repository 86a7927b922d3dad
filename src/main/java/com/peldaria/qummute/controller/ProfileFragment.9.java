package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Profile form built as a list of rows identified by the integer ids in mListItems. One shared
 * callout reports errors, and its tag records which message is showing.
 */
public class ProfileFragment extends BaseFragment {

    private Runnable mCheckUsernameRunnable;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * checks run on that thread.
     */
    private final Handler mCheckUsernameHandler = new Handler();
    private ModesViewHolder mModesView;
    private TitleTextButtonViewHolder mOrgAddressView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private String mUsername;
    private String mFirstName;
    private String mLastName;
    private CalloutView mCalloutError;
    private boolean mChangingOrgLocation;
    private TextView mEmptyListTextView;

    private boolean mChangingHomeLocation;

    private List<Integer> mListItems;

    private RecyclerView mRecyclerView;

    private Organization mOrganization;

    private void showOrgAddressError() {
        clearFormFocus();
        closeKeyboard();

        if ((mOrgAddressView != null) &&
                (mOrgAddressView.getTextViewButton() != null)) {
            TextView textView = mOrgAddressView.getTextViewButton();

            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) textView.getLayoutParams();
            // Without layout params there is nowhere to aim the notch, so no callout is shown.
            if (layoutParams == null) {
                return;
            }
            // Tag 15 is shared with showOrgAddressServerError. While either address callout is
            // visible, this one is not shown and the other is not replaced.
            if ((mCalloutError != null) &&
                    ((!mCalloutError.isVisible()) ||
                            (mCalloutError.getCalloutTag() != 15))) {
                mCalloutError.setText(getString(R.string.onboarding_org_address_already_exists));
                mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                mCalloutError.setNotchPosition(11);
                // Points the notch 4 scaled units inside the text's left padding and at the
                // vertical middle of the button. With topMargin 20 and height 48, y = 20 + 24 =
                // 44.
                mCalloutError.pointNotchTo(textView.getPaddingLeft() + (int) Device.scaledDimension(4),
                        layoutParams.topMargin + (textView.getHeight() / 2));
                mCalloutError.setCalloutTag(15);

                mCalloutError.constrainView(textView, ConstraintSet.START,
                        mOrgAddressView.getConstraintLayout(), ConstraintSet.TOP, null,
                        ConstraintSet.RIGHT, null, 4);

                mCalloutError.show(mOrgAddressView.getConstraintLayout());
            }
        }
    }

    private void showOrgSubgroupError() {
        // Unlike showOrgAddressError, this assumes mOrgSubgroupView, mCalloutError, mOrganization
        // and the spinner's layout params are non-null. The cast requires the spinner's parent to
        // be a ConstraintLayout.
        Spinner spinner = mOrgSubgroupView.getSpinner();

        clearFormFocus();
        closeKeyboard();

        // Returning early keeps the same callout from being re-laid out each time validation
        // repeats. Any other visible callout is replaced.
        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == 16)) {
            return;
        }

        mCalloutError.setText(getString(R.string.profile_org_subgroup_empty, mOrganization.getSubgroupDescriptor()));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);

        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) spinner.getLayoutParams();

        // The notch sits at the row's left edge, 22 scaled units below the spinner's top margin.
        // With topMargin 30, y = 52.
        mCalloutError.pointNotchTo(0, layoutParams.topMargin +
                (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(16);
        mCalloutError.constrainView(null, ConstraintSet.START,
                mOrgSubgroupView.getConstraintLayout(), ConstraintSet.TOP, spinner,
                ConstraintSet.START, null, 4);
        mCalloutError.show(mOrgSubgroupView.getConstraintLayout());
    }


    private void showOrgAffiliationError() {
        Spinner spinner = mOrgAffiliationView.getSpinner();

        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == 17)) {
            return;
        }

        mCalloutError.setText(getString(R.string.profile_org_affiliation_empty));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);

        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) spinner.getLayoutParams();

        mCalloutError.pointNotchTo(0, layoutParams.topMargin +
                (int) Device.scaledDimension(22));

        mCalloutError.setCalloutTag(17);
        mCalloutError.constrainView(null, ConstraintSet.START,
                mOrgAffiliationView.getConstraintLayout(), ConstraintSet.TOP, spinner,
                ConstraintSet.START, null, 4);
        mCalloutError.show(mOrgAffiliationView.getConstraintLayout());
    }

    private void showOrgAddressServerError() {
        TextView textView = mOrgAddressView.getTextViewButton();

        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == 15)) {
            return;
        }

        mCalloutError.setText(getString(R.string.profile_org_address_invalid));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);

        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) textView.getLayoutParams();

        mCalloutError.pointNotchTo(0, layoutParams.topMargin +
                (int) Device.scaledDimension(22));

        mCalloutError.setCalloutTag(15);
        mCalloutError.constrainView(null, ConstraintSet.START,
                mOrgAddressView.getConstraintLayout(), ConstraintSet.TOP,
                textView, ConstraintSet.START, null, 4);
        mCalloutError.show(mOrgAddressView.getConstraintLayout());
    }

    private void showModeRideshareNotSelectedError() {
        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == 20)) {
            return;
        }
        mCalloutError.setText(getString(R.string.onboarding_mode_rideshare_not_selected));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(7);
        // The rideshare, bike, walk and transit callouts use y offsets of 47, 97, 147 and 197
        // scaled units. Each mode row is assumed to sit 50 units below the previous one.
        mCalloutError.pointNotchTo((int) Device.scaledDimension(16), (int) Device.scaledDimension(47));
        mCalloutError.setCalloutTag(20);
        mCalloutError.constrainView(mModesView.getRideshareRadioGroup(),
                ConstraintSet.START, mModesView.getConstraintLayout(), ConstraintSet.TOP, null,
                0, null, 0);
        mCalloutError.show(mModesView.getConstraintLayout());
    }

    private void showModeBikeNotSelectedError() {
        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == 21)) {
            return;
        }
        mCalloutError.setText(getString(R.string.onboarding_mode_bike_not_selected));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(7);
        mCalloutError.pointNotchTo((int) Device.scaledDimension(16), (int) Device.scaledDimension(97));
        mCalloutError.setCalloutTag(21);
        mCalloutError.constrainView(mModesView.getBikeRadioGroup(),
                ConstraintSet.START, mModesView.getConstraintLayout(), ConstraintSet.TOP, null,
                0, null, 0);
        mCalloutError.show(mModesView.getConstraintLayout());
    }

    private void showModeWalkNotSelectedError() {
        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == 22)) {
            return;
        }

        mCalloutError.setText(getString(R.string.onboarding_mode_walk_not_selected));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(7);
        mCalloutError.pointNotchTo((int) Device.scaledDimension(16), (int) Device.scaledDimension(147));
        mCalloutError.setCalloutTag(22);
        mCalloutError.constrainView(mModesView.getWalkRadioGroup(),
                ConstraintSet.START, mModesView.getConstraintLayout(), ConstraintSet.TOP, null,
                0, null, 0);
        mCalloutError.show(mModesView.getConstraintLayout());
    }

    private void showModeTransitNotSelectedError() {
        clearFormFocus();
        closeKeyboard();

        if ((mCalloutError.isVisible()) &&
                (mCalloutError.getCalloutTag() == 23)) {
            return;
        }

        mCalloutError.setText(getString(R.string.onboarding_mode_transit_not_selected));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(7);
        mCalloutError.pointNotchTo((int) Device.scaledDimension(16), (int) Device.scaledDimension(197));
        mCalloutError.setCalloutTag(23);
        mCalloutError.constrainView(mModesView.getTransitRadioGroup(),
                ConstraintSet.START, mModesView.getConstraintLayout(), ConstraintSet.TOP, null,
                0, null, 0);
        mCalloutError.show(mModesView.getConstraintLayout());
    }

    /**
     * Focus is cleared and the keyboard closed while the dialog is still showing; only then is it
     * dismissed.
     */
    private void closeDialog(final AlertDialog dialog) {
        clearFormFocus();
        closeKeyboard(dialog);
        dialog.dismiss();
    }

    /**
     * Delivered on the main thread, so the focus change runs on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed event) {
        clearFormFocus();
    }

    /**
     * Moves focus off every edit text onto the empty-list view. mEmptyListTextView must already be
     * set.
     */
    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Row with a title and an edit text. The item id passed as which chooses the username (2),
     * first name (3) or last name (4) setup once, at creation. Any other value leaves both views
     * unconfigured.
     */
    private class TitleTextInputViewHolder extends ProfileViewHolder {
        private final BaseEditText mEditText;
        private final ConstraintLayout mConstraintLayout;
        /**
         * Set by updateEditText just before a programmatic setText, so the watcher treats that one
         * change as a restore: it skips hiding the callout and the username check, then clears the
         * flag. This relies on each setText producing exactly one afterTextChanged call.
         */
        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        private TitleTextInputViewHolder(LayoutInflater layoutInflater, ViewGroup parent,
                                         int which) {
            super(layoutInflater, parent, R.layout.list_item_title_text_input);
            mConstraintLayout = itemView.findViewById(R.id.activity_profile_field_username_constraint_layout);

            TextView textView = itemView.findViewById(R.id.edit_text_title);
            mEditText = itemView.findViewById(R.id.edit_text);
            itemView.setClickable(false);
            textView.setClickable(false);
            mEditText.setClickable(true);

            // Returning false lets the EditText still handle the touch for focus and cursor
            // placement. Any touch hides the current callout.
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mEditText.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            switch (which) {
                case 2:
                    textView.setText(Format.label(getString(R.string.profile_username)));
                    ProfileFragment.this.configureGeneralTitle(textView);

                    mEditText.setHint(getString(R.string.ask_username_entry_hint,
                            String.valueOf(6),
                            String.valueOf(16)));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    // 16 matches the upper bound in the hint. The lower bound of 6 is not checked
                    // here; it is reported back through code 2.
                    mEditText.setMaxLength(16);
                    mEditText.setText("");

                    // If the inserted span contains any whitespace, the whole insertion is
                    // dropped. Pasting "ab c" inserts nothing.
                    mEditText.setFilters(new InputFilter[]{
                            new InputFilter() {
                                @Override
                                public CharSequence filter(CharSequence source, int start, int end,
                                                           Spanned dest, int dstart, int dend) {
                                    for (int i = start; i < end; i++) {
                                        if (Character.isWhitespace(source.charAt(i))) {
                                            // Input containing whitespace is rejected.
                                            return "";
                                        }
                                    }
                                    // Accept input as is.
                                    return null;
                                }
                            }
                    });

                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                            // Intentionally blank.
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                            // Intentionally blank.
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                            // The value is stored even during a forced change, so bind always
                            // restores the latest text.
                            mUsername = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();

                                // An empty username is reported at once, without a server check.
                                if (mUsername.isEmpty()) {
                                    showUserNameError(getString(R.string.ask_username_invalid_empty), true);
                                } else {
                                    // Debounce: each edit cancels the check still pending from the
                                    // previous edit, so only text left unchanged for 100 ms
                                    // reaches checkUsername.
                                    if (mCheckUsernameRunnable != null) {
                                        mCheckUsernameHandler.removeCallbacks(mCheckUsernameRunnable);
                                    }

                                    mCheckUsernameRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The Editable is read when the runnable runs, not
                                            // when it was posted, so the check always uses the
                                            // text current at that moment.
                                            User.get(getActivity()).checkUsername(getActivity(), s.toString(),
                                                    new User.CheckUsernameCallbackInterface() {
                                                        @Override
                                                        public void doneChecking(final int usernameIsValid, Exception exception) {
                                                            // The result can arrive after the fragment has left
                                                            // its activity; it is then dropped. Otherwise it is
                                                            // moved to the UI thread before any view is touched.
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Codes 1, 2, 3 and 5 each have their own message.
                                                                        // Any other code falls through to the general
                                                                        // message.
                                                                        switch (usernameIsValid) {
                                                                            case 1:
                                                                                showUserNameError(getString(R.string.ask_username_invalid_character), true);
                                                                                break;

                                                                            case 2:
                                                                                showUserNameError(getString(R.string.ask_username_invalid_minimum_chars,
                                                                                        String.valueOf(6),
                                                                                        String.valueOf(16)), true);
                                                                                break;

                                                                            case 3:
                                                                                showUserNameError(getString(R.string.ask_username_invalid_maximum_chars,
                                                                                        String.valueOf(6),
                                                                                        String.valueOf(16)), true);
                                                                                break;

                                                                            case 5:
                                                                                showUserNameError(getString(R.string.ask_username_invalid_reserved), true);
                                                                                break;

                                                                            default:
                                                                                showUserNameError(getString(R.string.ask_username_invalid_general), true);
                                                                                break;
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                        }
                                    };

                                    // Posting starts the 100 ms quiet period that the cancellation
                                    // above resets.
                                    mCheckUsernameHandler.postDelayed(mCheckUsernameRunnable, 100);
                                }
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;

                case 3:
                    textView.setText(Format.label(getString(R.string.onboarding_first_name)));
                    ProfileFragment.this.configureGeneralTitle(textView);

                    mEditText.setHint(getString(R.string.ask_first_name_entry_hint));
                    // Capitalizes the first letter of each word.
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(32);
                    mEditText.setText("");

                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                            // Intentionally blank.
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                            // Intentionally blank.
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mFirstName = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;

                case 4:
                    textView.setText(Format.label(getString(R.string.onboarding_last_name)));
                    ProfileFragment.this.configureGeneralTitle(textView);

                    mEditText.setHint(getString(R.string.ask_last_name_entry_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(32);
                    mEditText.setText("");

                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                            // Intentionally blank.
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                            // Intentionally blank.
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mLastName = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    // Only the last name, the final text field, gets a Done action. It clears
                    // focus and closes the keyboard. Every editor action is reported as handled.
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                clearFormFocus();
                                closeKeyboard();
                            }
                            return true;
                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
            switch (listItem) {
                case 2:
                    // A null field restores as an empty string. Going through updateEditText keeps
                    // the restore from hiding callouts or starting a check.
                    updateEditText(mUsername != null ? mUsername : "");
                    break;

                case 3:
                    updateEditText(mFirstName != null ? mFirstName : "");
                    break;

                case 4:
                    updateEditText(mLastName != null ? mLastName : "");
                    break;

                default:
                    // Intentionally blank.
                    break;
            }
        }

        /**
         * The flag must be set before setText, because the watcher runs synchronously inside it.
         */
        void updateEditText(String text) {
            mForceChangeText = true;
            mEditText.setText(text);
        }

        /**
         * The keyboard is shown only when focus is newly taken, not when the field already has it.
         */
        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * Base row. The whole item view is clickable, but onClick does nothing here. bind stores the
     * item id in the view's tag.
     */
    private abstract static class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ProfileViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int res) {
            super(layoutInflater.inflate(res, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View view) {

        }

    }

    @Override
    public String getTAG() {
        return "QM_ProfileFragment";
    }

    /**
     * Linear search over the item ids. An id that is not in the list also yields 0, the same as an
     * id at the first position.
     */
    private int positionForListItem(int listItem) {
        for (int index = 0; index < mListItems.size(); index++) {
            if (mListItems.get(index) == listItem) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Partly visible rows count as not visible. With no layout manager the answer is false.
     */
    private boolean positionCompletelyVisible(int position) {
        // The cast requires the list to use a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        if (layoutManager == null) {
            return false;
        }
        // If no row is completely visible, both bounds are RecyclerView.NO_POSITION (-1), so any
        // position of 0 or more gives false.
        int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVis = layoutManager.findLastCompletelyVisibleItemPosition();
        return ((position >= firstVis) && (position <= lastVis));
    }

    public boolean isChangingHomeLocation() {
        return mChangingHomeLocation;
    }

    public boolean isChangingOrgLocation() {
        return mChangingOrgLocation;
    }

    @Override
    public int getFragmentContainerType() {
        return 2;
    }
}
