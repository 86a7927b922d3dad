package com.peldaria.qummute.controller;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.CompressedWorkWeek;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.TimeZones;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripRecurrence;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordTripFragment extends BaseFragment {

    private TripProfile mTripSave;

    private CalloutView mCalloutError;
    private AlertDialog mErrorPostTripOrProfileDialog;

    private void saveTripOrProfile() {
        mSystemActivityDialog.showSaving(true);

        // A fresh object is built on every save. The trip id wins over the profile id, so an
        // edited trip is never sent with a profile id.
        mTripSave = new TripProfile();
        if (mTrip != null && mTrip.getTripId() > 0)
            mTripSave.setTripId(mTrip.getTripId());
        else if (mTripProfile != null && mTripProfile.getTripProfileId() > 0)
            mTripSave.setTripProfileId(mTripProfile.getTripProfileId());

        if (mSelectedMode.getMode() != 14) {
            mTripSave.getModes().add(mSelectedMode.getMode());
        } else {
            // mSelectedModes is a leg count. mSelectedMultimodeModes must hold at least that many
            // entries.
            for (int i = 0; i < mSelectedModes; i++) {
                mTripSave.getModes().add(mSelectedMultimodeModes.get(i).getMode());
            }
        }
        // Modes 8 and 12 are always commutes and mode 15 never is. For other modes, a selection
        // value of 2 means yes.
        if (mSelectedMode.getMode() == 8 || mSelectedMode.getMode() == 12) {
            mTripSave.setCommute(true);
        } else if (mSelectedMode.getMode() == 15) {
            mTripSave.setCommute(false);
        } else {
            mTripSave.setCommute(mSelectedCommuting == 2);
        }

        // The time zone comes from the trip being edited first, then the profile, then the user.
        if (mTrip != null)
            mTripSave.setTimeZone(mTrip.getTimeZone());
        else if (mTripProfile != null)
            mTripSave.setTimeZone(mTripProfile.getTimeZone());
        else
            mTripSave.setTimeZone(User.get(getActivity()).getTimeZoneId());

        // The location count depends on the mode. Normally two selected locations are used. For
        // modes 8, 12 and 15, the home and organization locations are used instead and no selected
        // ones. For mode 14 it is one more than the number of legs, so 3 legs take 4 locations.
        // mSelectedLocations must hold at least that many entries.
        int indexCount = 2;
        if (mSelectedMode.getMode() == 8 || mSelectedMode.getMode() == 12 || mSelectedMode.getMode() == 15) {
            indexCount = 0;
            mTripSave.getLocations().add(Locations.get().homeLocation());
            mTripSave.getLocations().add(Locations.get().organizationLocation());
        } else if (mSelectedMode.getMode() == 14) {
            indexCount = mSelectedModes + 1;
        }

        for (int i = 0; i < indexCount; i++) {
            mTripSave.getLocations().add(mSelectedLocations.get(i));
        }

        int departHour = 12;
        int departMinute = 0;
        int returnHour = 12;
        int returnMinute = 0;
        if (itemIncluded(20)) {
            // The carpooler count includes the user, so 2 selected travelers save as 3.
            mTripSave.setCarpoolers(mSelectedTravelers + 1);
            mTripSave.setYouDrove(false);

            // With carpoolers recorded, mode 4 is saved as mode 5
            for (int i = 0; i < mTripSave.getModes().size(); i++) {
                if (mTripSave.getModes().get(i) == 4)
                    mTripSave.getModes().set(i, 5);
            }

            // Only members with a positive id are kept, and traveler slots beyond mSelectedMembers
            // are skipped. The saved member list can therefore be shorter than the traveler count.
            mTripSave.setMembers(new ArrayList<Member>());
            for (int i = 0; i < mSelectedTravelers; i++) {
                if (i < mSelectedMembers.size()) {
                    Member member = mSelectedMembers.get(i);
                    if (member.getMemberId() > 0)
                        mTripSave.getMembers().add(member);
                }
            }
        }
        if (itemIncluded(17) && Branding.get(getActivity()).isRecordTripTime()) {
            mTripSave.setDepartTime(mSelectedDepartTime.getTime());
            // Times are minutes after midnight, so 510 gives 8:30. A negative value such as -1
            // gives hour 0 and minute -1 in Java, which trips the check and falls back to 12:00.
            departHour = mSelectedDepartTime.getTime() / 60;
            departMinute = mSelectedDepartTime.getTime() % 60;
            if (departHour < 0 || departMinute < 0) {
                departHour = 12;
                departMinute = 0;
            }
        }
        if (itemIncluded(19) && Branding.get(getActivity()).isRecordTripTime()) {
            mTripSave.setReturnTime(mSelectedReturnTime.getTime());
            returnHour = mSelectedReturnTime.getTime() / 60;
            returnMinute = mSelectedReturnTime.getTime() % 60;
            if (returnHour < 0 || returnMinute < 0) {
                returnHour = 12;
                returnMinute = 0;
            }
        }

        // This must run after the time blocks above, because departHour, departMinute, returnHour
        // and returnMinute are read here. Without a recorded time, both dates are stamped at
        // 12:00.
        if (itemIncluded(16)) {
            mTripSave.setDepartDate(Calendar.get().dateWithHoursAndMinutes(mSelectedDepartDate,
                    departHour,
                    departMinute));
            // Only when times are recorded, the date is shifted by the user's time zone offset in
            // hours for that date. The offset is looked up on the unshifted date.
            if (Branding.get(getActivity()).isRecordTripTime())
                mTripSave.setDepartDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getDepartDate(),
                        User.get(getActivity()).getTimeZoneId()),
                        mTripSave.getDepartDate()));

            if (itemIncluded(18)) {
                mTripSave.setReturnDate(Calendar.get().dateWithHoursAndMinutes(mSelectedReturnDate,
                        returnHour,
                        returnMinute));
                if (Branding.get(getActivity()).isRecordTripTime())
                    mTripSave.setReturnDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getReturnDate(),
                            User.get(getActivity()).getTimeZoneId()),
                            mTripSave.getReturnDate()));
            }
        } else if (itemIncluded(26)) {
            mTripSave.setDepartDate(Calendar.get().dateWithHoursAndMinutes(mSelectedStartingDate,
                    departHour,
                    departMinute));
            if (Branding.get(getActivity()).isRecordTripTime())
                mTripSave.setDepartDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getDepartDate(),
                        User.get(getActivity()).getTimeZoneId()),
                        mTripSave.getDepartDate()));
            mTripSave.setReturnDate(Calendar.get().dateWithHoursAndMinutes(mSelectedStartingDate,
                    returnHour,
                    returnMinute));
            if (Branding.get(getActivity()).isRecordTripTime())
                mTripSave.setReturnDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getReturnDate(),
                        User.get(getActivity()).getTimeZoneId()),
                        mTripSave.getReturnDate()));
        }

        // Days-hours selection 3 maps to type 440 and 4 maps to 980. Any other selection leaves
        // the type unset.
        if (mSelectedMode.getMode() == 12) {
            mTripSave.setCompressedWorkWeek(new CompressedWorkWeek());
            if (mSelectedDaysHours == 3)
                mTripSave.getCompressedWorkWeek().setType(440);
            else if (mSelectedDaysHours == 4)
                mTripSave.getCompressedWorkWeek().setType(980);

            // -1 means no day was picked. The depart date is replaced only when editing a trip or
            // when a date was passed in.
            if (mSelectedCompDay > -1) {
                mTripSave.getCompressedWorkWeek().setDay(mSelectedCompDay);

                if (mTrip != null || mDate != null) {
                    if (mDaysHoursView != null && mDaysHoursView.selectedDate() != null) {
                        mTripSave.setDepartDate(mDaysHoursView.selectedDate());
                    } else {
                        // Otherwise use the selected day in the week of the starting date
                        mTripSave.setDepartDate(Calendar.get().dateDaysAfter(mSelectedCompDay,
                                Calendar.get().previousSunday(mSelectedStartingDate)));
                    }
                }
            }
        }

        if (itemIncluded(31))
            mTripSave.setName(mSelectedTripProfileName.trim());

        mTripSave.setRoundTrip(mSelectedRoundTrip == 2);

        if (itemIncluded(33)) {
            if (mSelectedRecordWeekly == 2) {
                mTripSave.setRecurrence(new TripRecurrence());
                // The start date is the depart date computed above and is null when no date item
                // was shown.
                mTripSave.getRecurrence().setStartDate(mTripSave.getDepartDate());
                // Mode 12 recurrences carry no days.
                if (mSelectedMode.getMode() != 12) {
                    for (int i = 0; i < mSelectedDays.size(); i++) {
                        if (mSelectedDays.get(i)) {
                            mTripSave.getRecurrence().getDays().add(i); // The index of the list specifies the day of the week
                            // A driver value of 2 is added for each selected day, keeping drivers
                            // parallel to days.
                            if (itemIncluded(20))
                                mTripSave.getRecurrence().getDrivers().add(2);
                        }
                    }
                }
            }
        }

        if (getActivity() != null) {
            // The profile endpoint is used when editing a profile, when a recurrence with a start
            // date exists, or when there is no depart date but a name. Every other case posts a
            // single trip. Nothing is posted once the fragment has no activity.
            if (mTripProfile != null
                    || (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null)
                    || (mTripSave.getDepartDate() == null && !mTripSave.getName().isEmpty())) {
                mTripSave.postTripProfile(getActivity());
            } else {
                mTripSave.postTrip(getActivity());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onPostedTripMessage(Trip.PostedTripMessage message) {
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onFailedToPostTripMessage(Trip.FailedToPostTripMessage message) {
        // The error is read from mTripSave, so it must still be the object that made the post.
        failedToSaveTrip(false, mTripSave.getErrorPostingTrip().getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message) {
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onFailedToPostTripProfileMessage(TripProfile.FailedToPostTripProfileMessage message) {
        failedToSaveTrip(true, mTripSave.getErrorPostingTripProfile().getErrorCode());
    }

    /**
     * Codes 800 to 805 pick a single-trip message, which includes the depart date, or a recurring
     * one when a recurrence with a start date exists.
     */
    public void failedToSaveTrip(boolean isTripProfile, int errorCode) {
        String errorMsg;

        switch (errorCode) {
            case 800:
                if (mTripSave.getRecurrence() == null || mTripSave.getRecurrence().getStartDate() == null) {
                    errorMsg = getString(2132019835, Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1));
                } else {
                    errorMsg = getString(2132019838);
                }
                break;
            case 801:
                if (mTripSave.getRecurrence() == null || mTripSave.getRecurrence().getStartDate() == null) {
                    errorMsg = getString(2132019830);
                } else {
                    errorMsg = getString(2132019831);
                }
                break;
            case 802:
                if (mTripSave.getRecurrence() == null || mTripSave.getRecurrence().getStartDate() == null) {
                    errorMsg = getString(2132019826, Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1));
                } else {
                    errorMsg = getString(2132019827);
                }
                break;
            case 804:
                if (mTripSave.getRecurrence() == null || mTripSave.getRecurrence().getStartDate() == null) {
                    errorMsg = getString(2132019836, Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1));
                } else {
                    errorMsg = getString(2132019837);
                }
                break;
            case 805:
                if (mTripSave.getRecurrence() == null || mTripSave.getRecurrence().getStartDate() == null) {
                    errorMsg = getString(2132019828, Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1));
                } else {
                    errorMsg = getString(2132019829);
                }
                break;
            case 900:
                errorMsg = getString(2132019825);
                break;
            case 702:
                // The message includes the branding's allowed number of days back.
                errorMsg = getString(2132019832, String.valueOf(Branding.get(getActivity()).getDaysBackToRecordTrip()));
                break;
            case 704:
                errorMsg = getString(2132019834);
                // Exactly one recurring day selects the singular wording.
                if (mTripSave != null
                        && mTripSave.getRecurrence() != null
                        && mTripSave.getRecurrence().getDays() != null
                        && !mTripSave.getRecurrence().getDays().isEmpty()
                        && mTripSave.getRecurrence().getDays().size() == 1) {
                    errorMsg = getString(2132019833);
                }
                break;
            case 705:
                errorMsg = getString(2132019839);
                break;
            default:
                if (isTripProfile) {
                    if (mTripProfile == null && !itemIncluded(22)) {
                        errorMsg = getString(2132019824);
                    } else {
                        errorMsg = getString(2132019841);
                    }
                } else {
                    if (mTrip != null)
                        errorMsg = getString(2132019840);
                    else
                        errorMsg = getString(2132019823);
                }
                // Positive codes are appended, e.g. " (500)". Zero or negative codes add nothing.
                if (errorCode > 0) {
                    errorMsg += " (" + errorCode + ")";
                }
                break;
        }

        // The dialog is built once and reused; only its message changes per failure.
        if (mErrorPostTripOrProfileDialog == null) {
            if (getActivity() != null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(getString(2132018817));
                alertBuilder.setPositiveButton(android.R.string.ok, null);
                mErrorPostTripOrProfileDialog = alertBuilder.create();
            }
        }

        // The saving indicator shown at the start of the save is hidden before the error appears.
        mSystemActivityDialog.hide();
        mErrorPostTripOrProfileDialog.setMessage(errorMsg);
        mErrorPostTripOrProfileDialog.show();
    }

    /**
     * mListItems holds the item ids shown in the form. Any item whose id is absent counts as not
     * shown.
     */
    private boolean itemIncluded(int listItem) {
        for (int i = 0; i < mListItems.size(); i++) {
            if (listItem == mListItems.get(i)) {
                return true;
            }
        }
        return false;
    }

    private TitleSpinnerViewHolder mDepartTimeView;
    private TitleSpinnerViewHolder mReturnTimeView;
    private DaysDriversViewHolder mDaysDriversView;
    private DaysHoursViewHolder mDaysHoursView;
    private TitleTextInputViewHolder mTripNameView;

    private SystemActivityDialog mSystemActivityDialog;

    private int mSelectedCommuting;
    private int mSelectedModes;
    private int mSelectedTravelers;
    private int mSelectedDaysHours;
    private int mSelectedRoundTrip;
    private int mSelectedRecordWeekly;
    private int mSelectedCompDay;
    private TripMode mSelectedMode;
    private List<Location> mSelectedLocations;
    private List<TripMode> mSelectedMultimodeModes;
    private Date mSelectedDepartDate;
    private TripTime mSelectedDepartTime;
    private Date mSelectedReturnDate;
    private TripTime mSelectedReturnTime;
    private Date mSelectedStartingDate;
    private List<Member> mSelectedMembers;
    private List<String> mTravelers;
    private List<Boolean> mSelectedDays;
    private String mSelectedTripProfileName;
    private List<Integer> mListItems;
    private RecyclerView mRecyclerView;

    private Trip mTrip;
    private TripProfile mTripProfile;
    private Date mDate;

    private void showLocation1InvalidError(ConstraintLayout constraintLayout, TextView location1SpinnerText, int calloutTag) {
        clearFormFocus();
        closeKeyboard();

        // A second call for the same error while its callout is already visible leaves it
        // untouched. Tags 6 to 10 are used by the other error methods, so the tag passed here must
        // not collide with them.
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == calloutTag) return;

        mCalloutError.setText(getString(2132018876));

        mCalloutError.setTextAlignment(3);
        mCalloutError.setNotchPosition(5);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) location1SpinnerText.getLayoutParams();
        // The notch points 22 scaled units below the title's top margin.
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(16 + 6));

        mCalloutError.setCalloutTag(calloutTag);
        mCalloutError.constrainView(null, ConstraintSet.START, constraintLayout,
                ConstraintSet.TOP, location1SpinnerText, ConstraintSet.START, null, ConstraintSet.BOTTOM);
        mCalloutError.show(constraintLayout);
    }

    private void showDepartTimeError() {
        clearFormFocus();
        closeKeyboard();

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == 6) return;

        mCalloutError.setText(getString(2132019910));

        mCalloutError.setTextAlignment(3);
        mCalloutError.setNotchPosition(5);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mDepartTimeView.getTitleTextView().getLayoutParams();
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(16 + 6));

        mCalloutError.setCalloutTag(6);
        mCalloutError.constrainView(null, ConstraintSet.START, mDepartTimeView.getConstraintLayout(),
                ConstraintSet.TOP, mDepartTimeView.getTitleTextView(), ConstraintSet.END, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mDepartTimeView.getConstraintLayout());
    }

    private void showReturnTimeError() {
        clearFormFocus();
        closeKeyboard();

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == 7) return;

        mCalloutError.setText(getString(2132019910));

        mCalloutError.setTextAlignment(3);
        mCalloutError.setNotchPosition(5);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mReturnTimeView.getTitleTextView().getLayoutParams();
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(16 + 6));

        mCalloutError.setCalloutTag(7);
        mCalloutError.constrainView(null, ConstraintSet.START, mReturnTimeView.getConstraintLayout(),
                ConstraintSet.TOP, mReturnTimeView.getTitleTextView(), ConstraintSet.END, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mReturnTimeView.getConstraintLayout());
    }

    private void showDepartReturnTimeError() {
        clearFormFocus();
        closeKeyboard();

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == 8) return;

        mCalloutError.setText(getString(2132019908));

        mCalloutError.setTextAlignment(3);
        mCalloutError.setNotchPosition(5);
        // This error anchors to the return time title, like the return-only error, but uses tag 8.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mReturnTimeView.getTitleTextView().getLayoutParams();
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(16 + 6));

        mCalloutError.setCalloutTag(8);
        mCalloutError.constrainView(null, ConstraintSet.START, mReturnTimeView.getConstraintLayout(),
                ConstraintSet.TOP, mReturnTimeView.getTitleTextView(), ConstraintSet.END, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mReturnTimeView.getConstraintLayout());
    }

    private void showNoRecurringDaysError() {
        ConstraintLayout switchesConstraintLayout = mDaysDriversView.getSwitchesConstraintLayout();

        clearFormFocus();
        closeKeyboard();

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == 9) return;

        mCalloutError.setText(getString(2132019909));

        mCalloutError.setTextAlignment(3);
        mCalloutError.setNotchPosition(5);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) switchesConstraintLayout.getLayoutParams();
        // The switches row gets a deeper notch offset of 90 scaled units.
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(90.0F));

        mCalloutError.setCalloutTag(9);
        mCalloutError.constrainView(null, ConstraintSet.START, mDaysDriversView.getConstraintLayout(),
                ConstraintSet.TOP, switchesConstraintLayout, ConstraintSet.START, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mDaysDriversView.getConstraintLayout());
    }

    private void showTripProfileNameBlankError() {
        // Focus goes to the name field rather than being cleared, unlike the other errors.
        BaseEditText baseEditText = mTripNameView.getEditText();
        if (!baseEditText.hasFocus()) {
            mTripNameView.focusOnEditText();
        }

        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == 10) return;

        mCalloutError.setText(getString(2132018880));

        mCalloutError.setTextAlignment(2);
        mCalloutError.setNotchPosition(11);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();
        // 8 / 2 is integer division, giving 4 scaled units past the left padding.
        mCalloutError.pointNotchTo(baseEditText.getPaddingLeft() + (int) Device.scaledDimension(8 / 2),
                layoutParams.topMargin + (int) Device.scaledDimension(15.0F));

        mCalloutError.setCalloutTag(10);
        mCalloutError.constrainView(baseEditText, ConstraintSet.START, mTripNameView.getConstraintLayout(),
                ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
        mCalloutError.show(mTripNameView.getConstraintLayout());
    }

    /**
     * An absent item maps to position 0.
     */
    private int positionForListItem(int listItem) {
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i) == listItem) {
                return i;
            }
        }
        return 0;
    }

    /**
     * This is false when there is no layout manager. When nothing is fully visible, both finds
     * return -1, so no valid position passes.
     */
    private boolean positionCompletelyVisible(int position) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        return linearLayoutManager != null
                && position >= linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                && position <= linearLayoutManager.findLastCompletelyVisibleItemPosition();
    }

    @Override
    public String getTAG() {
        return "QM_RecordTripFragment";
    }

    @Override
    public int getFragmentContainerType() {
        return 2;
    }

    /**
     * The spinner's rows come from mTravelers, so its count tracks that list.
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

}
