package com.peldaria.qummute.controller;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfileListing;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import java.util.Date;
import java.util.List;

/**
 * Fragment for recording a trip. The row holders below write each user pick into the mSelected*
 * fields and refresh the rows that depend on it.
 */
public class RecordTripFragment extends BaseFragment {

    private List<Date> mAllowableTripDates;
    private Trip mTrip;

    private int mSelectedCompDay;
    private int mSelectedTravelers;

    private Date mSelectedDepartDate;
    private Date mSelectedReturnDate;
    private Date mSelectedStartingDate;
    private TripMode mSelectedMode;
    private TripProfile mSelectedSavedProfile;

    private TripTime mSelectedDepartTime;
    private TripTime mSelectedReturnTime;

    private List<TripMode> mModes;
    private List<TripTime> mTripTimes;

    private TitleSpinnerViewHolder mStartingDateView;
    private TitleSpinnerViewHolder mDepartDateView;
    private TitleSpinnerViewHolder mReturnDateView;

    private DaysHoursViewHolder mDaysHoursView;
    private RideshareMembersViewHolder mMembersView;

    private TitleSpinnerViewHolder mSavedProfilesView;
    private TitleSpinnerViewHolder mModeView;

    private CalloutView mCalloutError;
    private boolean mCanEdit;

    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Row p stands for p + 1 travelers; the case 20 listener relies on this to turn a position
     * into a count.
     */
    private class TravelersSpinnerAdapter extends BaseSpinnerAdapter {
        private TravelersSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mTravelers.size();
        }

        @Override
        public Object getItem(int position) {
            return mTravelers.get(position);
        }
    }

    /**
     * Rows map one to one onto mAllowableTripDates, so a spinner position can be used directly as
     * an index into that list. Labels show only day and month.
     */
    private class DateSpinnerAdapter extends BaseSpinnerAdapter {
        private DateSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mAllowableTripDates.size();
        }

        @Override
        public Object getItem(int position) {
            Date date = mAllowableTripDates.get(position);
            return Format.get().dateDDMM(date);
        }
    }

    private class TimeSpinnerAdapter extends BaseSpinnerAdapter {
        private TimeSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mTripTimes.size();
        }

        @Override
        public Object getItem(int position) {
            return mTripTimes.get(position).getName();
        }
    }

    private class SavedProfilesSpinnerAdapter extends BaseSpinnerAdapter {
        private SavedProfilesSpinnerAdapter() {
            super(getActivity(), getString(R.string.profile_title_saved_label), 0);
        }

        @Override
        public int getCount() {
            // One extra row for the "no selection" entry at position 0, so profile i sits at
            // position i + 1.
            return TripProfiles.get().getProfiles().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Whatever the base adapter returns takes priority; rows are built here only when it
            // yields null.
            Object item = super.getItem(position);
            if (item != null)
                return item;
            else {
                if (position == 0) {
                    return getNoSelectionText();
                } else {
                    // Undo the placeholder offset: position 3 shows the profile at index 2.
                    return TripProfiles.get().getProfiles().get(position - 1).getName();
                }
            }
        }
    }

    /**
     * Base row that registers itself as its own click listener. Its onClick does nothing, so
     * subclasses handle taps through their child views.
     */
    private abstract static class RecordTripViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutID ) {
            super(inflater.inflate(layoutID, parent, false));

            itemView.setOnClickListener(this);
        }

        private void bind(int position) {
            // The adapter position is stored as the view tag so handlers can find the row from the
            // view alone.
            itemView.setTag(Integer.valueOf(position));
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class TitleSpinnerViewHolder extends RecordTripViewHolder {

        private int mListItem;

        private final ConstraintLayout mConstraintLayout;
        private final TextView mTitleTextView;
        private final TextView mStatusTextView;
        private final BaseSpinner mSpinner;
        private final ImageView mImageView;
        private ModesSpinnerAdapter mModesSpinnerAdapter;

        /**
         * The meaning of listItem is fixed for the holder's lifetime: it picks the title, adapter
         * and listeners once, here. bind() only updates the stored value.
         */
        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem){
            super(inflater, parent, R.layout.adapter_item_title_spinner);
            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.adapter_item_title_spinner_constraintlayout_container);
            mTitleTextView = itemView.findViewById(R.id.adapter_item_title_spinner_textview_title);
            mStatusTextView = itemView.findViewById(R.id.adapter_item_title_spinner_textview_status);
            mSpinner = itemView.findViewById(R.id.adapter_item_title_spinner_spinner);
            mImageView = itemView.findViewById(R.id.adapter_item_title_spinner_image);
            // Tint the icon grey. It stays hidden until something shows it.
            mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrey1,
                    null), PorterDuff.Mode.SRC_IN);

            mImageView.setVisibility(View.GONE);

            // Only the spinner and the icon accept taps, so a tap elsewhere on the row does not
            // open the picker.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mSpinner.setClickable(true);
            mImageView.setClickable(true);

            // Any touch on the spinner clears a visible error callout. performClick keeps the
            // click path intact.
            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mSpinner.performClick();
                    mCalloutError.hide();

                    // Returning false lets the spinner handle the touch as usual and open its
                    // list.
                    return false;
                }
            });

           switch(listItem) {

                case 2:

                    mTitleTextView.setText(getString(R.string.trip_view_type_label));
                    configureTypeTitle(mTitleTextView);
                    mSpinner.setAdapter(new SavedProfilesSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            // Position 0 is the placeholder, and selections not made by the user
                            // are ignored, so only a real profile pick continues.
                            if (mSpinner.userMadeSelection() && pos > 0) {
                                TripProfileListing tripProfileListing = TripProfiles.get().getProfiles().get(pos - 1);

                                // These modes require an organization location
                                if (Locations.get().doesNotHaveOrganizationLocation() &&
                                        (tripProfileListing.getMode() == 8 || tripProfileListing.getMode() == 12 || tripProfileListing.getMode() == 15)) {

                                    if (tripProfileListing.getMode() == 15)
                                        showOrgRequiredForBrownBagDialog();
                                    else
                                        showOrgRequiredForTelecommuteCompWeekDialog();

                                    // Rejecting a profile returns the spinner to the placeholder,
                                    // so the view and mSelectedSavedProfile both show that nothing
                                    // is chosen.
                                    mSelectedSavedProfile = null;
                                    mSavedProfilesView.getSpinner().setSelection(0);
                                    return;
                                }

                                // Only the id and name are known from the listing. The full
                                // profile is fetched next, with the loading dialog shown before
                                // the request starts.
                                mSelectedSavedProfile = new TripProfile();
                                mSelectedSavedProfile.setTripProfileId(tripProfileListing.getTripProfileId());
                                mSelectedSavedProfile.setName(tripProfileListing.getName());

                                mSystemActivityDialog.showLoading(false);
                                mSelectedSavedProfile.fetchTripProfile(getActivity());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case 3:

                    mTitleTextView.setText(Format.label(getString(R.string.profile_title_type_label)));
                    configureTypeTitle(mTitleTextView);
                    mSpinner.setAdapter(mModesSpinnerAdapter = new ModesSpinnerAdapter());

                    updateLayout();

                    // The icon's notice dialog is attached only for a non-editable trip with these
                    // mode and method values; in every other case the icon has no listener.
                    if (!mCanEdit && mTrip != null
                            && mTrip.getMode() == 16 && mTrip.getMethod() == 3) {

                        mImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (getActivity() != null) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                    builder.setTitle(getString(R.string.general_notice_title));
                                    builder.setMessage(getString(R.string.general_record_trip_alert_message));

                                    builder.setNegativeButton(getString(R.string.button_label_contact_us), (dialog, which) -> {
                                        showContactUs();
                                    });

                                    builder.setPositiveButton(getString(R.string.button_label_close), null);

                                    builder.show();

                                }
                            }
                        });

                    }

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection()) {
                                // Indexing assumes the spinner has a leading placeholder row only
                                // while no mode is chosen. Before the first pick, position p maps
                                // to mModes[p - 1]; after it, to mModes[p]. Picking the
                                // placeholder first leaves mSelectedMode null.
                                if (mSelectedMode == null) {
                                    if (pos > 0)
                                        mSelectedMode = mModes.get(pos - 1);
                                } else
                                    mSelectedMode = mModes.get(pos);

                                if (mSelectedMode != null) {

                                    // These modes require an organization location
                                    if (Locations.get().doesNotHaveOrganizationLocation() &&
                                            (mSelectedMode.getMode() == 8 || mSelectedMode.getMode() == 12 || mSelectedMode.getMode() == 15)) {

                                        if (mSelectedMode.getMode() == 15)
                                            showOrgRequiredForBrownBagDialog();
                                        else
                                            showOrgRequiredForTelecommuteCompWeekDialog();

                                        // A rejected mode is cleared and the spinner is reset
                                        // before returning, so sections and map are not rebuilt
                                        // for it.
                                        mSelectedMode = null;
                                        mModeView.getSpinner().setSelection(0);
                                        return;
                                    }


                                    updateSectionsAndTitlesAndAnimate();

                                    if (mSelectedMode != null) {
                                        updateMap();
                                    }

                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case 26:

                    mTitleTextView.setText(Format.label(getString(R.string.trip_view_starting_date_label)));
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            // The guard keeps a stale position from indexing past the end of
                            // mAllowableTripDates after the list shrinks.
                            if (mSpinner.userMadeSelection() && pos < mAllowableTripDates.size()) {
                                mSelectedStartingDate = mAllowableTripDates.get(pos);

                                if (mStartingDateView != null) {
                                    mStartingDateView.updateLayout();
                                }
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case 16:

                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection() && pos < mAllowableTripDates.size()) {
                                mSelectedDepartDate = mAllowableTripDates.get(pos);
                                // Picking a depart date always resets the return date to the same
                                // day. The new Date is a separate copy, so later changes to one
                                // field do not affect the other.
                                mSelectedReturnDate = new Date(mSelectedDepartDate.getTime());

                                if (mReturnDateView != null) {
                                    mReturnDateView.updateLayout();
                                }

                                if (mSelectedDepartDate != null) {
                                    // The comp day follows the depart date; the days/hours row is
                                    // refreshed so it shows the new day.
                                    mSelectedCompDay = Calendar.get().dayOfWeekForDate(mSelectedDepartDate);
                                }

                                if (mDaysHoursView != null) {
                                    mDaysHoursView.updateLayout();
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case 17:

                    mTitleTextView.setText(Format.label(getString(R.string.trip_view_leaving_time_label)));
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TimeSpinnerAdapter());

                    updateLayout();

                    // This replaces the listener set in the constructor, so it repeats the
                    // performClick and the callout hiding.
                    mSpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            mSpinner.performClick();
                            mCalloutError.hide();

                            // With no time picked yet, preselect 7:30 instead of opening the list
                            if (mSelectedDepartTime == null) {
                                // performClick has already opened the list; it is closed again so
                                // the first tap only fills in a default.
                                hideSpinnerDropDown(mSpinner);

                                for (TripTime tripTime : mTripTimes) {
                                    // 450 minutes after midnight is 7 × 60 + 30, which is 7:30.
                                    if (tripTime.getTime() == 450) {
                                        mSelectedDepartTime = tripTime;

                                        selectSpinnerViewTime(outer().mTripTimes, mSelectedDepartTime);
                                        updateStatus(null, outer().mSelectedDepartTime);
                                        // Consuming the touch keeps the spinner from reopening its
                                        // list after the default has been applied.
                                        return true;
                                    }
                                }
                            } else {
                                // Once a time is set, the touch passes through and the list opens
                                // normally.
                                return false;
                            }
                            // If no entry matches the default, the touch is still consumed and the
                            // list stays closed, so the user sees no change.
                            return true;
                        }
                    });

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection() && pos < mTripTimes.size()) {
                                mSelectedDepartTime = mTripTimes.get(pos);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case 18:

                    mTitleTextView.setText(Format.label(getString(R.string.trip_view_return_date_label)));
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection() && pos < mAllowableTripDates.size()) {
                                mSelectedReturnDate = mAllowableTripDates.get(pos);
                                if (mReturnDateView != null) {
                                    mReturnDateView.updateLayout();
                                }

                                // Keeps depart no later than return. If the new return date is
                                // earlier than the depart date, or no depart date is set, the
                                // depart date moves to the return day.
                                if (mSelectedDepartDate == null || mSelectedDepartDate.getTime() > mSelectedReturnDate.getTime()) {
                                    mSelectedDepartDate = new Date(mSelectedReturnDate.getTime());
                                    if (mDepartDateView != null) {
                                        mDepartDateView.updateLayout();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case 19:

                    mTitleTextView.setText(Format.label(getString(R.string.trip_view_return_time_label)));
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TimeSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            mSpinner.performClick();
                            mCalloutError.hide();

                            // With no time picked yet, preselect 16:00 instead of opening the list
                            if (mSelectedReturnTime == null) {
                                // Same as the leaving time: close the list that performClick
                                // opened and apply the default instead.
                                hideSpinnerDropDown(mSpinner);

                                for (TripTime tripTime : mTripTimes) {
                                    // 960 minutes after midnight is 16 × 60, which is 16:00.
                                    if (tripTime.getTime() == 960) {
                                        mSelectedReturnTime = tripTime;

                                        selectSpinnerViewTime(outer().mTripTimes, mSelectedReturnTime);
                                        updateStatus(null, outer().mSelectedReturnTime);
                                        return true;
                                    }
                                }
                            } else {
                                return false;
                            }

                            return true;
                        }
                    });

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection() && pos < mTripTimes.size()) {
                                mSelectedReturnTime = mTripTimes.get(pos);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                case 20:

                    mTitleTextView.setText(Format.label(getString(R.string.trip_view_riders_label)));
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TravelersSpinnerAdapter());

                    updateLayout();

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            closeKeyboard();
                            clearFormFocus();

                            if (mSpinner.userMadeSelection()) {
                                // Positions are zero-based but the count starts at one: position 0
                                // means 1 traveler.
                                mSelectedTravelers = pos + 1;
                                if (mMembersView != null) {
                                    mMembersView.updateLayout();
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    break;

                default: break;

           }
        }

        /**
         * Updates the tag and stored position only. It does not reconfigure the spinner or its
         * listeners for a different row type.
         */
        private void bind(int listItem) {
            super.bind(listItem);
            mListItem = listItem;
        }
    }
}
