package com.peldaria.qummute.controller;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import java.util.Date;

/**
 * Uses view holders to build the record trip list: a profile name input row, a departure date row,
 * address rows and trip detail rows. Errors are shown in mCalloutError.
 */
public class RecordTripFragment extends BaseFragment {

    private TripProfile mTripProfile;
    private Trip mTrip; //need for trip details like gas and emissions
    /**
     * Index of the address row that was tapped last, from 0 to 4. It is set by the address row
     * click handlers.
     */
    private int mSelectedAddressIndex = 0;
    private String mSelectedTripProfileName; // used when saving Trip Profile
    private Date mSelectedDepartDate; //used to show date on records
    private CalloutView mCalloutError; //show errors as Callouts
    private boolean mCanEdit; //when false the profile name is shown read-only

    //==============================================================================================
    // Record Trip ViewHolder(s)
    //==============================================================================================



    private abstract static class RecordTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Inflates the given layout without attaching it to the parent, as RecyclerView expects.
         */
        private RecordTripViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            // setOnClickListener also makes itemView clickable, so subclasses call
            // setClickable(false) after this constructor when the whole row should not respond to
            // clicks.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            //clicks are handled by listeners on the child views
        }

        private void bind(int item) {
            // The item type is stored as the row's tag, boxed as an Integer.
            itemView.setTag(item); // tag the view with its list item
        }
    }

    private class TitleTextInputViewHolder extends RecordTripViewHolder {

        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        private final TextView mStatusTextView; //readonly
        /**
         * When true, the next text change is treated as made by the program, so the error callout
         * is not hidden.
         */
        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        /**
         * The context argument is the list item type and selects how the row is set up. Only type
         * 31 configures the field and its listeners.
         */
        private TitleTextInputViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int context) {
            super(inflater, parent, R.layout.record_trip_input);
            mConstraintLayout = itemView.findViewById(R.id.list_item_constraint_layout);
            TextView titleTextView = itemView.findViewById(R.id.list_item_title_text_view);
            mStatusTextView = itemView.findViewById(R.id.list_item_status_text_view);
            mEditText = itemView.findViewById(R.id.list_item_edit_text);
            // Must come after super(), because the base constructor's setOnClickListener has just
            // made itemView clickable.
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            mStatusTextView.setClickable(false);
            mEditText.setClickable(true);
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Calling performClick from the touch listener keeps click handling and
                    // accessibility events working for the field.
                    mEditText.performClick();
                    mCalloutError.hide();
                    // Returning false leaves the touch unconsumed, so the EditText still handles
                    // it normally for focus, the cursor and selection.
                    return false;
                }
            });

            switch (context) {

                case 31: { // profile name
                    titleTextView.setText(Format.label(getString(R.string.profile_name)));
                    configureDetailsTitle(titleTextView);
                    mEditText.setHint(getString(R.string.record_trip_name_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    // Profile names are limited to 32 characters, which caps the value stored in
                    // mSelectedTripProfileName.
                    mEditText.setMaxLength(32);
                    // The text is filled in before the watcher below is attached, so this initial
                    // fill never reaches afterTextChanged and never touches mForceChangeText or
                    // the callout.
                    updateLayout();
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            // Every change is stored, including an empty string, so the saved
                            // profile name always matches the field.
                            mSelectedTripProfileName = s.toString();
                            // A change made through updateEditText sets mForceChangeText, so the
                            // callout stays visible for that one change and the flag is reset. Any
                            // later change typed by the user hides the callout again.
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            }
                            else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                // Closing the keyboard and clearing focus come before the check,
                                // so any callout it shows is not covered by the keyboard or an
                                // active field.
                                closeKeyboard();
                                clearFormFocus();
                                checkToRecordOrSave();
                            }
                            // Returns true for every editor action, so no action from this field
                            // gets the default handling. Only DONE closes the keyboard and starts
                            // the record or save check.
                            return true;
                        }
                    });
                    mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Only losing focus is handled here. Gaining focus leaves the keyboard
                            // as it is.
                            if (!hasFocus) {
                                closeKeyboard();
                                clearFormFocus();
                            }
                        }
                    });
                    break;
                }
            }
        }

        private void bind(int context) {
            super.bind(context);
        }

        private void updateLayout() {
            // A null name and an empty name are treated the same way: both views are cleared.
            if (mSelectedTripProfileName != null && !mSelectedTripProfileName.isEmpty()) {
                mEditText.setText(mSelectedTripProfileName);
                mStatusTextView.setText(mSelectedTripProfileName);
            }
            else {
                mEditText.setText("");
                mStatusTextView.setText("");
            }
            // Only one of the two views is shown at a time. The editable field is shown when
            // mCanEdit is true, and the read-only status text is shown otherwise.
            if (mCanEdit) {
                mEditText.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            }
            else {
                mEditText.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        void updateEditText(String text) {
            // The flag has to be set before setText, because setText runs afterTextChanged
            // straight away and that is where the flag is read and cleared.
            mForceChangeText = true;
            mEditText.setText(text);
        }

        void focusOnEditText() {
            // Does nothing if the field already has focus, so the keyboard is not requested a
            // second time.
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    private class TitleTextViewHolder extends RecordTripViewHolder {

        private final ConstraintLayout mConstraintLayout;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        /**
         * The context argument is the list item type. Only type 29 fills in the title and date
         * subtitle. Other types leave the inflated layout unchanged.
         */
        private TitleTextViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int context) {
            super(inflater, parent, R.layout.record_trip_title);
            mConstraintLayout = itemView.findViewById(R.id.list_item_constraint_layout);
            TextView titleTextView = itemView.findViewById(R.id.list_item_header_text_view);
            TextView descriptionTextView = itemView.findViewById(R.id.list_item_description_text_view);
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            descriptionTextView.setClickable(false);
            switch (context) {
                case 29: { // trip date
                    titleTextView.setText(Format.label(getString(R.string.departure_route_point)));
                    StringBuilder subtitle = new StringBuilder();
                    // A compressed work week day takes priority over mSelectedDepartDate. If
                    // neither is set, the subtitle stays empty.
                    if (mTripProfile != null && mTripProfile.getCompressedWorkWeek() != null) {
                        int day = mTripProfile.getCompressedWorkWeek().getDay();
                        // Days above 6 belong to the following week and are shown with the "next"
                        // format. For example, day 9 is shown as next plus dayOfWeek(2), and day 3
                        // is shown as dayOfWeek(3).
                        if (day > 6) { //day in the following week
                            subtitle.append(getString(R.string.next_formatted, Calendar.get().dayOfWeek(day - 7)));
                        }
                        else {
                            subtitle.append(getString(R.string.formatted, Calendar.get().dayOfWeek(day)));
                        }
                    }
                    else if (mSelectedDepartDate != null) {
                        subtitle.append(Format.get().dateDDMM(mSelectedDepartDate));
                    }
                    descriptionTextView.setText(subtitle.toString());
                    configureDetailsTitle(titleTextView);
                    break;
                }
            }
        }

        private void bind(int context) {
            super.bind(context);
        }
    }

    private class TitleTextButtonViewHolder extends RecordTripViewHolder {

        private final ConstraintLayout mConstraintLayout;
        private final BaseTextViewButton mTitleTextView;
        private final BaseTextViewButton mTextViewButton;
        /**
         * The value is set in the constructor and again in bind. updateAddress maps it to an
         * address index.
         */
        private int mListItem; //list item type, picks the address index

        public BaseTextViewButton getTitleTextView() {
            return mTitleTextView;
        }

        public BaseTextViewButton getTextViewButton() {
            return mTextViewButton;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        /**
         * List item types 6 to 10 are address rows mapped to address indexes 0 to 4. For example,
         * type 8 uses index 2. Types 37 to 42 are trip detail rows.
         */
        private TitleTextButtonViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.record_trip_title_button);
            // mListItem must be set before the switch, because updateAddress reads it to choose
            // the address index.
            mListItem = listItem;
            mConstraintLayout = itemView.findViewById(R.id.list_item_constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.list_item_title_text_view);
            mTextViewButton = itemView.findViewById(R.id.list_item_button_text_view);
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextViewButton.setClickable(true);
            switch (listItem) {

                case 6: { // address rows, index 0
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    updateAddress();
                    // setOnClickListener makes the title clickable again, even though it was made
                    // non-clickable above, so in address rows both the title and the button
                    // respond to taps.
                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            // The index is stored before selectAddressMode runs, so the row's
                            // address index is already in place when that call runs.
                            mSelectedAddressIndex = 0;
                            selectAddressMode();
                        }
                    });
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            // The index is stored before selectionLocation runs, so it already
                            // refers to this row when that call runs.
                            mSelectedAddressIndex = 0;
                            selectionLocation();
                        }
                    });
                    break;
                }
                case 7: {
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    updateAddress();
                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 1;
                            selectAddressMode();
                        }
                    });
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 1;
                            selectionLocation();
                        }
                    });
                    break;
                }
                case 8: {
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    updateAddress();
                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 2;
                            selectAddressMode();
                        }
                    });
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 2;
                            selectionLocation();
                        }
                    });
                    break;
                }

                case 9: {
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    updateAddress();
                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 3;
                            selectAddressMode();
                        }
                    });
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 3;
                            selectionLocation();
                        }
                    });
                    break;
                }

                case 10: {
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    updateAddress();
                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 4;
                            selectAddressMode();
                        }
                    });
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            mSelectedAddressIndex = 4;
                            selectionLocation();
                        }
                    });
                    break;
                }

                case 37: { // score
                    mTitleTextView.setText(Format.label(getString(R.string.score)));
                    // The color is only applied while the fragment is attached to an activity.
                    // Otherwise the layout's default text color is kept.
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    // The trip value is shown only for a completed trip. Otherwise the row shows
                    // the click prompt. The explanation is opened whether or not the trip is
                    // completed.
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().points(mTrip.getPoints()));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainPoints();
                        }
                    });
                    break;
                }

                case 38: { // miles
                    mTitleTextView.setText(Format.label(getString(R.string.miles)));
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().miles(getActivity(), mTrip.getDistance(),false));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainMiles();
                        }
                    });
                    break;
                }

                case 39: { // gas
                    mTitleTextView.setText(Format.label(getString(R.string.gas)));
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().gas(getActivity(), mTrip.getGas(), true));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainGas();
                        }
                    });
                    break;
                }

                case 40: { // savings
                    mTitleTextView.setText(Format.label(getString(R.string.savings)));
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().moneyDollarsCents(mTrip.getSavings()));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainSavings();
                        }
                    });
                    break;
                }

                case 41: { // calories
                    mTitleTextView.setText(Format.label(getString(R.string.calories)));
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().calories(mTrip.getCalories()));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainCalories();
                        }
                    });
                    break;
                }

                case 42: { // emissions
                    mTitleTextView.setText(Format.label(getString(R.string.emissions)));
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.colorAccentSecondary));
                    }
                    if (mTrip != null && mTrip.isCompleted()) {
                        mTextViewButton.setText(Format.get().emissions(getActivity(), mTrip.getEmissions(), true));
                    }
                    else {
                        mTextViewButton.setText(getString(R.string.click));
                    }
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            explainEmissions();
                        }
                    });
                    break;
                }
            }
        }

        /**
         * Updates the stored type and the tag only. The address text is set by updateAddress,
         * which the constructor calls.
         */
        private void bind(int listItem) {
            super.bind(listItem);
            mListItem = listItem;
        }

        /**
         * Maps the list item type to an address index: type 6 uses 0 and type 10 uses 4. Any other
         * type leaves the button unchanged.
         */
        private void updateAddress() {
            switch (mListItem) {
                case 6: {
                    updateAddressButton(0);
                    break;
                }
                case 7: {
                    updateAddressButton(1);
                    break;
                }
                case 8: {
                    updateAddressButton(2);
                    break;
                }
                case 9: {
                    updateAddressButton(3);
                    break;
                }
                case 10: {
                    updateAddressButton(4);
                    break;
                }
            }
        }
    }



}
