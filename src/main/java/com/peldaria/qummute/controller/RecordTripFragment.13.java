package com.peldaria.qummute.controller;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TabStopSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private Date mDate;
    private Trip mTrip;
    private boolean mCanEdit;
    private TripProfile mTripProfile;
    private CalloutView mCalloutError;
    private List<Date> mAllowableTripDates;
    private List<Boolean> mSelectedDays;

    private TitleSpinnerViewHolder mDepartDateView;
    private TitleSpinnerViewHolder mModeView;
    private TitleSpinnerViewHolder mTravelersView;
    private TitleSpinnerViewHolder mReturnDateView;
    private TitleSpinnerViewHolder mSavedProfilesView;
    private RideshareMembersViewHolder mMembersView;
    private TitleSpinnerViewHolder mStartingDateView;
    private TitleRadioGroup3ViewHolder mModesView;
    private TitleRadioGroupViewHolder mCommutingView;
    private TitleRadioGroupViewHolder mRoundTripView;
    private TitleTextInputViewHolder mTripNameView;
    private ButtonViewHolder mRecordButtonView;
    private DaysHoursViewHolder mDaysHoursView;
    private DaysDriversViewHolder mDaysDriversView;
    private TitleRadioGroupViewHolder mSaveProfileView;
    private TitleRadioGroupViewHolder mRecordWeeklyView;

    private abstract static class RecordTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            super(inflater.inflate(layout, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) { }

        private void bind(int position) {
            // The position is kept as the view tag so click handlers can read it back.
            itemView.setTag(position);
        }
    }

    /**
     * Spinner over mAllowableTripDates. Its items are formatted day/month strings, not Date
     * objects.
     */
    private class DateSpinnerAdapter extends BaseSpinnerAdapter {

        private DateSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            // The count follows the list at call time, so the list must be set before the spinner
            // is shown.
            return mAllowableTripDates.size();
        }

        @Override
        public Object getItem(int position) {
            Date date = mAllowableTripDates.get(position);
            return Format.get().dateDDMM(date);
        }
    }

    private class ButtonViewHolder extends RecordTripViewHolder {

        private final Button mButton;
        private int mListItem;

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.card_button);
            mListItem = listItem;
            mButton = itemView.findViewById(R.id.button);
            // Only the button itself reacts to taps, not the whole card.
            itemView.setClickable(false);
            mButton.setClickable(true);
            // Runs before the switch. It sets the record/save text for item 33, while items 34 and
            // 35 set their own text below.
            updateLayout();
            switch (listItem) {
                // Record or save button
                case 33 -> {
                    // Colors need a context. When the fragment is detached, the button keeps its
                    // layout defaults.
                    if (getActivity() != null) {
                        mButton.setBackgroundColor(getActivity().getColor(R.color.grategreen));
                        mButton.setTextColor(getActivity().getColor(R.color.lightestgray));
                    }
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            checkToRecordOrSave();
                        }
                    });
                }
                // Edit button
                case 34 -> {
                    mButton.setText(getString(R.string.edit));
                    if (getActivity() != null) {
                        mButton.setBackgroundColor(getActivity().getColor(R.color.purple));
                        mButton.setTextColor(getActivity().getColor(R.color.lightestgray));
                    }
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            // Trips with method 3 cannot be edited here. The dialog offers contact
                            // instead, and its positive "cancel" button only dismisses.
                            if (mTrip != null && mTrip.getMethod() == 3
                                    && getActivity() != null) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.change_start_end));
                                builder.setMessage(getString(R.string.you_will_need_new));
                                builder.setNegativeButton(getString(R.string.contact_us),
                                        (di, i) -> showContactUs());
                                builder.setPositiveButton(getString(R.string.cancel),
                                        null);
                                builder.show();
                            } else {
                                // The flag is set before the refreshes so each holder reads the
                                // editable state. A holder may not exist yet, hence the null
                                // checks.
                                mCanEdit = true;
                                if (mSavedProfilesView != null) mSavedProfilesView.updateLayout();
                                if (mModeView != null) mModeView.updateLayout();
                                if (mDepartDateView != null) mDepartDateView.updateLayout();
                                if (mReturnDateView != null) mReturnDateView.updateLayout();
                                if (mTravelersView != null) mTravelersView.updateLayout();
                                if (mMembersView != null) mMembersView.updateLayout();
                                if (mStartingDateView != null) mStartingDateView.updateLayout();
                                if (mModesView != null) mModesView.updateLayout();
                                if (mCommutingView != null) mCommutingView.updateLayout();
                                if (mRoundTripView != null) mRoundTripView.updateLayout();
                                if (mRecordWeeklyView != null) mRecordWeeklyView.updateLayout();
                                if (mSaveProfileView != null) mSaveProfileView.updateLayout();
                                if (mDaysHoursView != null) mDaysHoursView.updateLayout();
                                if (mDaysDriversView != null) mDaysDriversView.updateLayout();
                                if (mTripNameView != null) mTripNameView.updateLayout();
                                if (mRecordButtonView != null) mRecordButtonView.updateLayout();
                                // Runs after every holder has refreshed, so the sections are built
                                // from the new editable layouts.
                                updateSectionsAndTitlesAndAnimate();
                            }
                        }
                    });
                }
                // Delete button
                case 35 -> {
                    mButton.setText(getString(R.string.delete));
                    if (getActivity() != null) {
                        mButton.setBackgroundColor(getActivity().getColor(R.color.red));
                        mButton.setTextColor(getActivity().getColor(R.color.lightestgray));
                    }
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            clearFormFocus();
                            deleteTripOrProfile();
                        }
                    });
                }
            }
        }

        /**
         * Only the item number is updated. The colors and click listener chosen in the constructor
         * stay as they were.
         */
        private void bind(int listItem) {
            super.bind(listItem);
            mListItem = listItem;
        }

        private void updateLayout() {
            // Item 33 is labelled "record" when a date is set and "save" otherwise. The other
            // items keep the text set at construction.
            if (mListItem == 33) {
                mButton.setText(getString(mDate != null
                        ? R.string.record_trip
                        : R.string.save_trip
                ));
            }
        }
    }

    private class DaysDriversViewHolder extends RecordTripViewHolder {

        private final ConstraintLayout mConstraintLayout;
        private final ConstraintLayout mSwitchesConstraintLayout;
        private final TextView mTitleTextView;
        private final TextView mStatusTextView;
        private final List<SwitchCompat> mDaySwitches = new ArrayList<>();
        private TabStopSpan mTabStopSpan;

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public ConstraintLayout getSwitchesConstraintLayout() {
            return mSwitchesConstraintLayout;
        }

        private DaysDriversViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.card_title_statuszzz);
            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mSwitchesConstraintLayout = itemView.findViewById(R.id.switches);
            mTitleTextView = itemView.findViewById(R.id.title);
            mStatusTextView = itemView.findViewById(R.id.status);
            mDaySwitches.add(itemView.findViewById(R.id.sunday));
            mDaySwitches.add(itemView.findViewById(R.id.monday));
            mDaySwitches.add(itemView.findViewById(R.id.tuesday));
            mDaySwitches.add(itemView.findViewById(R.id.wednesday));
            mDaySwitches.add(itemView.findViewById(R.id.thursday));
            mDaySwitches.add(itemView.findViewById(R.id.friday));
            mDaySwitches.add(itemView.findViewById(R.id.saturday));
            ((TextView) itemView.findViewById(R.id.sunday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 0));
            ((TextView) itemView.findViewById(R.id.monday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 1));
            ((TextView) itemView.findViewById(R.id.tuesday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 2));
            ((TextView) itemView.findViewById(R.id.wednesday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 3));
            ((TextView) itemView.findViewById(R.id.thursday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 4));
            ((TextView) itemView.findViewById(R.id.friday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 5));
            ((TextView) itemView.findViewById(R.id.saturday_letter)).setText(
                    Calendar.get().dayOfWeek2Letter(getActivity(), 6));
            configureDetailsTitle(mTitleTextView);
            // This runs before the listeners below are attached, so the initial setChecked calls
            // do not write back into mSelectedDays.
            updateLayout();
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            for (int i=0; i<mDaySwitches.size(); i++) {
                final SwitchCompat switchCompat = mDaySwitches.get(i);
                switchCompat.setText("");
                switchCompat.setClickable(true);
                // The tag is the index into mSelectedDays. It matches the Sunday-to-Saturday order
                // the switches were added in.
                switchCompat.setTag(i);
                switchCompat.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                closeKeyboard();
                                clearFormFocus();
                                // Changing a day clears any shown error, because the form has
                                // changed since validation.
                                mCalloutError.hide();
                                Object tag = compoundButton.getTag();
                                if (tag instanceof Integer) {
                                    int index = (int) tag;
                                    mSelectedDays.set(index, b);
                                    updateLayout();
                                }
                            }
                        });
            }
        }

        private void bind(int position) {
            super.bind(position);
        }

        private void updateLayout() {
            boolean ridesharingInvolved = ridesharingInvolved();
            mTitleTextView.setText(Format.label(getString(R.string.traveling_at)));
            // mSelectedDays must hold at least seven entries, index 0 being Sunday. setChecked
            // only notifies the listener when the state really changes, so copying the list back
            // into the switches does not loop through onCheckedChanged.
            for (int i=0; i<7; i++) {
                mDaySwitches.get(i).setChecked(mSelectedDays.get(i));
            }
            // While editing, the switches replace the summary. The summary is not rebuilt until
            // editing ends.
            if (mCanEdit) {
                mSwitchesConstraintLayout.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
                return;
            }
            // With no profile or no recurrence, the status view keeps whatever text it had, but it
            // is still shown below.
            if (mTripProfile != null && mTripProfile.getRecurrence() != null) {
                StringBuilder statusText = new StringBuilder();
                boolean hitElse = false;
                // Each value in getDays() is used as a 0–6 day index, the same numbering as the
                // switch letters.
                for (int d=0; d<mTripProfile.getRecurrence().getDays().size(); d++) {
                    int day = mTripProfile.getRecurrence().getDays().get(d);
                    if (ridesharingInvolved) {
                        statusText.append(Calendar.get().dayOfWeek2Letter(getActivity(), day));
                        // With ridesharing, each day gets its own line. A newline is added only
                        // while the index is below the last index of the drivers list, so an empty
                        // drivers list puts every letter on one line.
                        if (d<mTripProfile.getRecurrence().getDrivers().size()
                                && d < mTripProfile.getRecurrence().getDrivers().size() - 1) {
                            statusText.append("\n");
                        }
                    } else {
                        // Without ridesharing, the summary format depends on how many days are
                        // set. Seven days gives the daily label and ends the loop. Six days gives
                        // one-letter names joined by "-". Two days gives three-letter names joined
                        // by the "and" string. One day gives the full day name. Any other count
                        // gives two-letter names joined by "-", so days 1, 3 and 5 become three
                        // two-letter names with two hyphens.
                        switch (mTripProfile.getRecurrence().getDays().size()) {
                            case 7 -> {
                                statusText.append(getString(R.string.daily));
                                hitElse = true;
                            }
                            case 6 -> {
                                statusText.append(Calendar.get().dayOfWeek1Letter(getActivity(), day));
                                if (d < mTripProfile.getRecurrence().getDays().size() - 1)
                                    statusText.append("-");
                            }
                            case 2 -> {
                                statusText.append(Calendar.get().dayOfWeek3Letter(getActivity(), day));
                                if (d < mTripProfile.getRecurrence().getDays().size() - 1)
                                    statusText.append(" ").append(getString(R.string.and)).append(" ");
                            }
                            case 1 -> statusText.append(Calendar.get().dayOfWeek(day));
                            default -> {
                                statusText.append(Calendar.get().dayOfWeek2Letter(getActivity(), day));
                                if (d < mTripProfile.getRecurrence().getDays().size() - 1)
                                    statusText.append("-");
                            }
                        }
                    }
                    // Only the seven-day case sets hitElse, so the daily label is written once
                    // instead of seven times.
                    if (hitElse) {
                        break;
                    }
                }
                SpannableString spannableString = new SpannableString(statusText.toString());
                // One tab stop span is built and reused on every refresh. It spans the whole text,
                // so tabs line up at the same scaled offset of 25.
                if (mTabStopSpan == null) {
                    mTabStopSpan = new TabStopSpan.Standard((int) Device.scaledDimension(25.0f));
                }
                spannableString.setSpan(mTabStopSpan,0,spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mStatusTextView.setText(spannableString);
            }
            mSwitchesConstraintLayout.setVisibility(View.GONE);
            mStatusTextView.setVisibility(View.VISIBLE);
        }

    }

}
