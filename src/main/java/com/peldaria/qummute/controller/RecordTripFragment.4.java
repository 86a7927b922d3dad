package com.peldaria.qummute.controller;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Coordinates;
import com.peldaria.qummute.model.Directions;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.model.TripValidations;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import java.util.Date;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    private AlertDialog mLongTripWarningDialog;
    private TripMode mSelectedMode;
    /**
     * For mode 14 this is the number of legs. Locations 0 through mSelectedModes are then required
     * and measured.
     */
    private int mSelectedModes;
    private List<Location> mSelectedLocations;
    private Directions mHomeOrgDirections;
    private SystemActivityDialog mSystemActivityDialog;
    private int mSelectedRecordWeekly;
    private List<Boolean> mSelectedDays;
    private Date mSelectedDepartDate;
    private TripTime mSelectedDepartTime;
    private Date mSelectedReturnDate;
    private TripTime mSelectedReturnTime;
    private String mSelectedTripProfileName;
    /**
     * Total trip distance in meters. A value of 0 means it has not been computed or could not be
     * measured.
     */
    private double mTripDistance = 0;
    private TitleTextInputViewHolder mTripNameView;
    private TitleTextButtonViewHolder mAddress1View;
    private TitleTextButtonViewHolder mAddress2View;
    private TitleTextButtonViewHolder mAddress3View;
    private TitleTextButtonViewHolder mAddress4View;
    private TitleTextButtonViewHolder mAddress5View;

    /**
     * Validates the form in a fixed order: location coordinates, depart and return times, weekly
     * days, profile name, then distance. It stops at the first failure. If everything passes, it
     * saves, asks to confirm a long trip, or for modes 8, 12 and 15 fetches the
     * home-to-organization route first.
     */
    private void checkToRecordOrSave() {
        // Number of locations that must have coordinates for the selected mode
        int lastLocationIndex = 0;
        // lastLocationIndex here counts the leading locations that must have coordinates: 0 for
        // modes 8, 12 and 15, mSelectedModes + 1 for mode 14, and 2 otherwise. Example: mode 14
        // with mSelectedModes = 3 checks locations 0 to 3. Only indices 0 to 4 are checked below,
        // so a count above 5 adds no further checks.
        switch (mSelectedMode.getMode()) {
            case 8:
            case 12:
            case 15:
                break;

            case 14:
                lastLocationIndex = (mSelectedModes + 1);
                break;

            default:
                lastLocationIndex = 2;
                break;
        }

        // Every check below follows the same pattern. If the item for the error is fully on
        // screen, the error is shown at once. Otherwise a one-shot scroll listener waits for the
        // list to go idle with that item fully visible, removes itself, and then shows the error.
        // If an idle state arrives before the item is fully visible, the listener stays attached
        // for the next one. A negative errorPosition makes the listener do nothing.
        if (lastLocationIndex > 0
                && !mSelectedLocations.get(0).haveLatitudeAndLongitude()) {
            final int errorPosition = positionForListItem(6);
            if (positionCompletelyVisible(errorPosition)) {
                showLocation1InvalidError(
                        mAddress1View.getConstraintLayout(),
                        mAddress1View.getTextViewButton(),
                        1);
            } else {
                // The listener is added before smoothScrollToPosition so that it sees the idle
                // state that ends this scroll.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(
                                        mAddress1View.getConstraintLayout(),
                                        mAddress1View.getTextViewButton(),
                                        1);
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
            // Each failed check returns, so only the first problem in this order is reported per
            // attempt.
            return;
        }

        if (lastLocationIndex > 1
                && !mSelectedLocations.get(1).haveLatitudeAndLongitude()) {
            final int errorPosition = positionForListItem(7);
            if (positionCompletelyVisible(errorPosition)) {
                showLocation1InvalidError(
                        mAddress2View.getConstraintLayout(),
                        mAddress2View.getTextViewButton(),
                        2);
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(
                                        mAddress2View.getConstraintLayout(),
                                        mAddress2View.getTextViewButton(),
                                        2);
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
            return;
        }

        if (lastLocationIndex > 2
                && !mSelectedLocations.get(2).haveLatitudeAndLongitude()) {
            final int errorPosition = positionForListItem(8);
            if (positionCompletelyVisible(errorPosition)) {
                showLocation1InvalidError(
                        mAddress3View.getConstraintLayout(),
                        mAddress3View.getTextViewButton(),
                        3);
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(
                                        mAddress3View.getConstraintLayout(),
                                        mAddress3View.getTextViewButton(),
                                        3);
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
            return;
        }

        if (lastLocationIndex > 3
                && !mSelectedLocations.get(3).haveLatitudeAndLongitude()) {
            final int errorPosition = positionForListItem(9);
            if (positionCompletelyVisible(errorPosition)) {
                showLocation1InvalidError(
                        mAddress4View.getConstraintLayout(),
                        mAddress4View.getTextViewButton(),
                        4);
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(
                                        mAddress4View.getConstraintLayout(),
                                        mAddress4View.getTextViewButton(),
                                        4);
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
            return;
        }

        if (lastLocationIndex > 4
                && !mSelectedLocations.get(4).haveLatitudeAndLongitude()) {
            final int errorPosition = positionForListItem(10);
            if (positionCompletelyVisible(errorPosition)) {
                showLocation1InvalidError(
                        mAddress5View.getConstraintLayout(),
                        mAddress5View.getTextViewButton(),
                        5);
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(
                                        mAddress5View.getConstraintLayout(),
                                        mAddress5View.getTextViewButton(),
                                        5);
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
            return;
        }

        // Check depart/return date/times
        if (Branding.get(getActivity()).isRecordTripTime()
                && itemIncluded(17)) {
            if (mSelectedDepartTime == null) {
                final int errorPosition = positionForListItem(17);
                if (positionCompletelyVisible(errorPosition)) {
                    showDepartTimeError();
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (positionCompletelyVisible(errorPosition)) {
                                    mRecyclerView.removeOnScrollListener(this);
                                    showDepartTimeError();
                                }
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
                return;
            }

            if (itemIncluded(19)) {
                if (mSelectedReturnTime == null) {
                    final int errorPosition = positionForListItem(19);
                    if (positionCompletelyVisible(errorPosition)) {
                        showReturnTimeError();
                    } else {
                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                                if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    if (positionCompletelyVisible(errorPosition)) {
                                        mRecyclerView.removeOnScrollListener(this);
                                        showReturnTimeError();
                                    }
                                }
                            }
                        });
                        mRecyclerView.smoothScrollToPosition(errorPosition);
                    }
                    return;
                }

                // Check return is after depart
                if (mSelectedDepartTime != null) {
                    // getTime() is split into hours and minutes of the day. Example: 510 gives
                    // departMinute 30 and departHours 8.
                    int departMinute = mSelectedDepartTime.getTime() % 60;
                    int departHours = (mSelectedDepartTime.getTime() - departMinute) / 60;
                    Date departDate = Calendar.get().dateWithHoursAndMinutes(
                            mSelectedDepartDate,
                            departHours,
                            departMinute);
                    int returnMinute = mSelectedReturnTime.getTime() % 60;
                    int returnHours = (mSelectedReturnTime.getTime() - returnMinute) / 60;
                    Date returnDate = Calendar.get().dateWithHoursAndMinutes(
                            mSelectedReturnDate,
                            returnHours,
                            returnMinute);

                    // A return equal to the departure is rejected as well, because it must be
                    // strictly after.
                    if (!returnDate.after(departDate)) {
                        final int errorPosition = positionForListItem(19);
                        if (positionCompletelyVisible(errorPosition)) {
                            showDepartReturnTimeError();
                        } else {
                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                    super.onScrollStateChanged(recyclerView, newState);
                                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                        if (positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showDepartReturnTimeError();
                                        }
                                    }
                                }
                            });
                            mRecyclerView.smoothScrollToPosition(errorPosition);
                        }
                        return;
                    }
                }
            }
        }

        // Check weekly reminder
        if (mSelectedRecordWeekly == 2 && mSelectedMode.getMode() != 12) {
            boolean selectedWeekly = false;
            for (int i=0; i < mSelectedDays.size(); i++) {
                if (mSelectedDays.get(i)) {
                    selectedWeekly = true;
                    break;
                }
            }

            if (!selectedWeekly) {
                final int errorPosition = positionForListItem(30);
                if (positionCompletelyVisible(errorPosition)) {
                    showNoRecurringDaysError();
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (positionCompletelyVisible(errorPosition)) {
                                    mRecyclerView.removeOnScrollListener(this);
                                    showNoRecurringDaysError();
                                }
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
                return;
            }
        }

        // Check profile name not blank
        if (itemIncluded(31)) {
            // The trimmed name is stored back and pushed into the edit text even when the check
            // passes. A name of only whitespace therefore counts as blank.
            if (mSelectedTripProfileName != null) {
                mSelectedTripProfileName = mSelectedTripProfileName.trim();
            }
            if (mTripNameView != null) {
                mTripNameView.updateEditText(mSelectedTripProfileName);
            }
            if (mSelectedTripProfileName == null || mSelectedTripProfileName.isEmpty()) {
                final int errorPosition = positionForListItem(31);
                if (positionCompletelyVisible(errorPosition)) {
                    showTripProfileNameBlankError();
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (positionCompletelyVisible(errorPosition)) {
                                    mRecyclerView.removeOnScrollListener(this);
                                    showTripProfileNameBlankError();
                                }
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
                return;
            }
        }

        // Calculate trip distance
        if (mSelectedMode.getMode() != 8
                && mSelectedMode.getMode() != 12
                && mSelectedMode.getMode() != 15) {
            // lastLocationIndex is reused with a new meaning: the number of legs, which is also
            // the index of the final location. Mode 14 has mSelectedModes legs; every other mode
            // here has the single leg 0 to 1.
            if (mSelectedMode.getMode() == 14) {
                lastLocationIndex = mSelectedModes;
            } else {
                lastLocationIndex = 1;
            }

            // If trip distance has not been calculated
            if (mTripDistance == 0) {
                double legDistance = 0;

                for (int j=0; j<lastLocationIndex; j++) {
                    // If possible calculate leg distance (from this to next trip leg)
                    legDistance = 0;
                    int k = j + 1;
                    if (k < mSelectedLocations.size()) {
                        Location location1 = mSelectedLocations.get(j);
                        Location location2 = mSelectedLocations.get(k);

                        if (location1.haveLatitudeAndLongitude() && location2.haveLatitudeAndLongitude()) {
                            legDistance = Coordinates.distanceInMeters(location1.getLatLng(), location2.getLatLng());
                        }
                    }

                    if (legDistance > 0) {
                        mTripDistance += legDistance;
                    } else {
                        mTripDistance = 0; // Can't calculate distance, set to zero
                        break;
                    }
                }
            }

            // For multi-leg trips, check the first and last locations are not within 150 feet
            if (mTripDistance > 0 && lastLocationIndex > 1) {
                Location location1 = mSelectedLocations.get(0);

                if (lastLocationIndex < mSelectedLocations.size()) {
                    Location location2 = mSelectedLocations.get(lastLocationIndex);
                    if (location1.haveLatitudeAndLongitude()
                            && location2.haveLatitudeAndLongitude()
                            && Coordinates.distanceInMeters(location1.getLatLng(), location2.getLatLng()) < 45.72) {
                        mTripDistance = 0; // Locations are too close, set to zero
                    }
                }
            }

            // If trip distance is less than 150 feet (45.72 meters)
            if (!(mTripDistance >= 45.72)) {
                if (getActivity() != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(2132019902));
                    alertDialogBuilder.setMessage(getString(
                            2132019882,
                            Format.get().numberWithSignificantDigits(150.0, 0)));
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                    alertDialogBuilder.show();
                }
                return;
            }

            double warnLongTripMiles = TripValidations.get()
                    .warnDistanceInMilesForMode(mSelectedMode.getMode());
            // Compare in meters
            if (mTripDistance > warnLongTripMiles / 0.000621371) {
                warnAboutTripBeingLong(warnLongTripMiles);
                return;
            }
        } else {
            // Get home and org locations
            Location homeLocation = Locations.get().homeLocation();
            Location organizationLocation = Locations.get().organizationLocation();
            if (homeLocation == null
                    || !homeLocation.haveLatitudeAndLongitude()
                    || organizationLocation == null
                    || !organizationLocation.haveLatitudeAndLongitude()) {
                String messageString = "";

                // This is reached only when at least one of the two lacks coordinates, so the
                // message reflects which one, if either, is usable.
                if (homeLocation != null && homeLocation.haveLatitudeAndLongitude()) {
                    messageString = getString(2132019885);
                } else if (organizationLocation != null && organizationLocation.haveLatitudeAndLongitude()) {
                    messageString = getString(2132019883);
                } else {
                    messageString = getString(2132019884);
                }

                if (getActivity() != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(2132018817));
                    alertDialogBuilder.setMessage(messageString);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                    alertDialogBuilder.show();
                }
                return;
            }

            if (mHomeOrgDirections == null) {
                mHomeOrgDirections = new Directions();
            }

            // The saving indicator is shown before the asynchronous route fetch.
            // checkHomeOrgDistance hides it on the short and long warning paths.
            mSystemActivityDialog.showSaving(true);
            mHomeOrgDirections.fetchDrivingDirections(getActivity(), homeLocation, organizationLocation, null, new Directions.RouteCallbackInterface() {
                @Override
                public void doneGettingRoute(final Route route, Exception ex) {
                    if (getActivity() != null) {
                        // The callback may arrive off the UI thread, so the distance check is
                        // posted to it. Nothing runs if the fragment has no activity by then.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkHomeOrgDistance(route);
                            }
                        });
                    }
                }
            });
            // Saving for these modes happens only from the route callback, never directly here.
            return;
        }

        saveTripOrProfile();
    }

    /**
     * Runs on the UI thread with the home-to-organization route. A null route leaves the distance
     * at -1, which skips both distance checks and saves directly. A route shorter than 45.72 m
     * shows a mode-specific message and does not save. A route longer than the mode's warning
     * limit asks for confirmation first. Any other route is saved.
     */
    private void checkHomeOrgDistance(final Route route) {
        double oneWayDistance = -1;

        if (route != null) {
            oneWayDistance = route.getDistance();
        }

        // Check the route distance is neither too short nor too long
        if (oneWayDistance > -1) {
            if (oneWayDistance < 45.72 & getActivity() != null) {
                mSystemActivityDialog.hide();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(2132019901));
                String assumedToString = "";
                switch (mSelectedMode.getMode()) {
                    case 8:
                        assumedToString = getString(2132019881);
                        break;

                    case 12:
                        assumedToString = getString(2132019880);
                        break;

                    case 15:
                        assumedToString = getString(2132019879);
                        break;

                    default:
                        assumedToString = getString(2132019878,
                                Format.get().numberWithSignificantDigits(150.0, 0));
                        break;
                }
                alertDialogBuilder.setMessage(assumedToString);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                alertDialogBuilder.show();
            } else {
                double warnLongTripMiles = TripValidations.get()
                        .warnDistanceInMilesForMode(mSelectedMode.getMode());

                // Compare in meters
                if (oneWayDistance > warnLongTripMiles / 0.000621371) {
                    mSystemActivityDialog.hide();
                    warnAboutTripBeingLong(warnLongTripMiles);
                    return;
                }
                saveTripOrProfile();
            }
        } else {
            saveTripOrProfile();
        }
    }

    /**
     * Builds the long-trip confirmation once and keeps it in mLongTripWarningDialog. Later calls
     * only replace its message, which is chosen by mode; modes 12 and 15 share one message, and so
     * do 4 and 5. The positive button saves the trip or profile, and the negative button only
     * dismisses.
     */
    private void warnAboutTripBeingLong(double maxTripMiles) {
        String warningMessage = "";

        switch (mSelectedMode.getMode()) {
            case 12:
            case 15:
                warningMessage = getString(
                        2132019890,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 13:
                warningMessage = getString(
                        2132019894,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 17:
                warningMessage = getString(
                        2132019892,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 4:
            case 5:
                warningMessage = getString(
                        2132019891,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 6:
                warningMessage = getString(
                        2132019889,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 7:
                warningMessage = getString(
                        2132019896,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            case 8:
                warningMessage = getString(
                        2132019893,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;

            default:
                warningMessage = getString(
                        2132019895,
                        Format.get().miles(getActivity(), maxTripMiles, false));
                break;
        }

        if (mLongTripWarningDialog == null && getActivity() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getString(2132018830));
            alertDialogBuilder.setNegativeButton(getString(2132018855), null);
            alertDialogBuilder.setPositiveButton(getString(2132018875), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveTripOrProfile();
                }
            });
            mLongTripWarningDialog = alertDialogBuilder.create();
        }

        // The message is set on every call because the mode, and so the text, may differ from when
        // the dialog was first built.
        mLongTripWarningDialog.setMessage(warningMessage);
        mLongTripWarningDialog.show();
    }

}
