package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaselineCommuteDays;
import com.peldaria.qummute.model.BaselineCommuteMode;
import com.peldaria.qummute.model.CarpoolingRole;
import com.peldaria.qummute.model.Cobranding;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.Directions;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Profile;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.TimeZone;
import com.peldaria.qummute.model.TripValidation;
import com.peldaria.qummute.model.TripValidations;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Profile editing screen. Results of save and contact-info calls arrive as EventBus messages on
 * the main thread, and each handler hides the activity dialog before showing its own alert.
 */
public class ProfileFragment extends BaseFragment {
    private RecyclerView mRecyclerView;
    private SystemActivityDialog mSystemActivityDialog;

    private AlertDialog mCurrentAlertDialog;

    private String mUsername;
    private String mFirstName;
    private String mLastName;
    private String mEnteredSecondaryEmail;
    private int mGender;
    private int mSmokes;
    private int mCommuter;
    private List<Integer> mCommuteDays;
    private CommuteTime mLeaveTime;
    private CommuteTime mReturnTime;
    private boolean mBike;
    private boolean mRideshare;
    private boolean mTransit;
    private boolean mWalk;
    private int mMatchPreferenceGender;
    private int mMatchPreferenceSmoking;
    private String mAboutMe;
    private Location mHome;
    private Organization mOrganization;
    private CarpoolingRole mCarpoolingRole;
    private boolean mCarpoolingVehicle;
    private List<Language> mLanguages;
    private BaselineCommuteDays mBaselineCommuteDays;
    private BaselineCommuteMode mBaselineCommuteMode;
    private TimeZone mTimeZone;
    private boolean mCovidVaccination;
    private boolean mCovidMask;

    /**
     * Holds the built profile across the asynchronous route lookup and the warning dialog, so the
     * dialog buttons change and save the same object.
     */
    private Profile mProfileToSave;
    /**
     * Created on the first save that needs a distance check and reused on later ones.
     */
    private Directions mDirections;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendVerifyEmailFailedMessage(User.ResendVerifyEmailFailedMessage resendVerifyEmailFailedMessage) {
        mSystemActivityDialog.hide();

        // We're done, tell the user about the failure
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.errorTitle));
        builder.setMessage(getString(R.string.errorChangingVerifyEmailMessage));
        builder.setPositiveButton(android.R.string.ok, null);
        // Kept in a field so the alert currently shown can be reached later.
        mCurrentAlertDialog = builder.create();
        mCurrentAlertDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedUserContactInfoMessage(User.ChangedUserContactInfoMessage changedUserContactInfoMessage) {
        mSystemActivityDialog.hide();

        // Continue with the organization email verification
        checkOrgEmailVerify();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeUserContactInfoMessage(User.FailedToChangeUserContactInfoMessage failedToChangeUserContactInfoMessage) {
        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The later button only closes the dialog. Only error 505 adds a retry button, and a null
        // error falls to the general verification message.
        builder.setNegativeButton(getString(R.string.maybeLaterButtonTitle), null);

        // Error 505 lets the user retry the email verification
        if (User.get(getActivity()).getErrorChangingContactInfo() != null && User.get(getActivity()).getErrorChangingContactInfo().getErrorCode() == 505) {
            builder.setTitle(getString(R.string.emailNotVerifiedTitle));
            builder.setMessage(getString(R.string.emailNotVerifiedMessage, mEnteredSecondaryEmail));
            builder.setPositiveButton(getString(R.string.tryAgainButtonTitle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkOrgEmailVerify();
                }
            });
        } else {
            // Tell them we have an error
            builder.setTitle(getString(R.string.verificationErrorTitle));
            builder.setMessage(getString(R.string.errorAddingVerifyEmailMessage, mEnteredSecondaryEmail));
        }
        mCurrentAlertDialog = builder.create();
        mCurrentAlertDialog.show();
    }

    /**
     * Builds a new Profile from the edited fields and either saves it at once or first measures
     * the home-to-work distance when bike or walk is chosen. The saving dialog stays up until a
     * result message arrives or the warning dialog hides it.
     */
    private void saveProfile() {
        // Set up a progress dialog
        mSystemActivityDialog.showSaving(true);

        Profile profile = new Profile();
        profile.setUserName(mUsername);
        profile.setFirstName(mFirstName);
        profile.setLastName(mLastName);
        profile.setGender(mGender);
        profile.setSmokes(mSmokes);
        profile.setCommuter(mCommuter);
        // mTimeZone must be set before saving. A null here throws before anything is sent.
        profile.setTimeZoneId(mTimeZone.getTimeZoneId());

        // Update baseline info if there is any and the baseline isn't set up yet
        profile.setBaselineSetup(User.get(getActivity()).isBaselineSetup());
        // Baseline days and mode are sent only while the user has no baseline, and the mode is
        // sent only together with the days.
        if (!profile.isBaselineSetup() && mBaselineCommuteDays != null) {
            profile.setBaselineDays(mBaselineCommuteDays.getValue());
            if (mBaselineCommuteMode != null) {
                profile.setBaselineMode(mBaselineCommuteMode.getValue());
            }
        }

        // Handle changes to the home address
        if (homeLocationChanged()) {
            // Add the new home location
            profile.setHome(new Location(mHome));
        } else {
            // Not changed, use the same one we had saved off
            profile.setHome(new Location(User.get(getActivity()).getHome()));
        }

        // Only commuter type 2 keeps an organization
        if (mCommuter != 2) {
            // This clears the fragment's own selection too, so the comparison below sees null for
            // non-type-2 commuters.
            mOrganization = null;
        }
        if (User.get(getActivity()).orgChanged(mOrganization, User.get(getActivity()).getOrganization())) {
            // Add the org to the profile
            profile.setOrganization(new Organization(mOrganization));

            // A named org without an id is sent with id -1
            if (profile.getOrganization().getOrganizationId() == 0 && profile.getOrganization().getName() != null && !profile.getOrganization().getName().isEmpty()) {
                profile.getOrganization().setOrganizationId(-1);
            }
        } else {
            // Same org as saved, just set the selected location, affiliation, subgroup if present
            profile.setOrganization(new Organization(User.get(getActivity()).getOrganization()));
            if (mOrganization != null) {
                if (mOrganization.getSelectedLocation() != null) {
                    profile.getOrganization().setSelectedLocation(new Location(mOrganization.getSelectedLocation()));
                }
                if (mOrganization.getSelectedSubgroup() != null) {
                    profile.getOrganization().setSelectedSubgroup(mOrganization.getSelectedSubgroup());
                }
                if (mOrganization.getSelectedAffiliation() != null) {
                    profile.getOrganization().setSelectedAffiliation(mOrganization.getSelectedAffiliation());
                }
            }
        }

        profile.setCommuteDays(mCommuteDays);
        // A missing leave or return time is sent as -1.
        profile.setDepartTime(mLeaveTime != null ? mLeaveTime.getTime() : -1);
        profile.setReturnTime(mReturnTime != null ? mReturnTime.getTime() : -1);
        profile.getTravelCriteria().setBike(mBike);
        profile.getTravelCriteria().setRideshare(mRideshare);
        profile.getTravelCriteria().setTransit(mTransit);
        profile.getTravelCriteria().setWalk(mWalk);
        profile.getTravelCriteria().setGender(mMatchPreferenceGender);
        profile.getTravelCriteria().setSmoke(mMatchPreferenceSmoking);
        if (mCarpoolingRole != null) {
            profile.getTravelCriteria().setCarpoolingRole(mCarpoolingRole.getValue());
        } else {
            // Without a selected role, role value 1 is sent.
            profile.getTravelCriteria().setCarpoolingRole(1);
        }
        profile.getTravelCriteria().setCarpoolingVehicle(mCarpoolingVehicle);
        profile.setCovidVaccinated(mCovidVaccination);
        profile.setCovidMask(mCovidMask);
        profile.setAboutMe(mAboutMe);
        List<String> languages = new ArrayList<>();
        // mLanguages must not be null. An empty list sends an empty list of ids.
        for (Language language : mLanguages) {
            languages.add(language.getLanguageId());
        }
        profile.setLanguages(languages);

        // Do we need to check to see if this new address can be reached via bike/walk?
        if (mCommuter != 2 || profile.getHome() == null || !profile.getHome().haveLatitudeAndLongitude() ||
                profile.getOrganization() == null || profile.getOrganization().getSelectedLocation() == null || !profile.getOrganization().getSelectedLocation().haveLatitudeAndLongitude() ||
                (!profile.getTravelCriteria().isBike() && !profile.getTravelCriteria().isWalk()) ||
                (profile.getHome().isEqualToLocation(User.get(getActivity()).getHome()) &&
                        profile.getOrganization().getOrganizationId() == User.get(getActivity()).getOrganization().getOrganizationId() &&
                        profile.getOrganization().getSelectedLocation().isEqualToLocation(User.get(getActivity()).getOrganization().getSelectedLocation()) &&
                        User.get(getActivity()).getTravelCriteria().isBike() == profile.getTravelCriteria().isBike() &&
                        !User.get(getActivity()).isProfileExpired() &&
                        User.get(getActivity()).getTravelCriteria().isWalk() == profile.getTravelCriteria().isWalk() &&
                        !User.get(getActivity()).isProfileExpired()) ||
                getActivity() == null) {
            // Just change it, no reachability check
            User.get(getActivity()).changeProfile(getActivity(), profile);
        } else {
            // Check the driving distance between home and the org location for bike/walk
            mProfileToSave = profile;
            if (mDirections == null) {
                mDirections = new Directions();
            }
            // Driving directions serve as the home-to-work distance. The callback result is
            // handled through runOnUiThread, and nothing is saved if the fragment has lost its
            // activity by then.
            mDirections.fetchDrivingDirections(getActivity(), profile.getHome(), profile.getOrganization().getSelectedLocation(), null, new Directions.RouteCallbackInterface() {
                @Override
                public void doneGettingRoute(final Route route, final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e == null && route != null) {
                                    // Meters to miles
                                    double distance = route.getDistance() * 0.000621371;
                                    double bikeWarnDistance = 0.0;
                                    double walkWarnDistance = 0.0;
                                    // A warn distance is set only when its mode is chosen and the
                                    // route is longer than that entry's warn miles. If several
                                    // entries match, the last one wins. Mode 6 entries are checked
                                    // against bike and mode 7 entries against walk.
                                    for (TripValidation tripValidation : TripValidations.get().getValidations()) {
                                        if (tripValidation.getMode() == 6 && mProfileToSave.getTravelCriteria().isBike() && distance > tripValidation.getWarnMiles()) {
                                            bikeWarnDistance = tripValidation.getWarnMiles();
                                        }
                                        if (tripValidation.getMode() == 7 && mProfileToSave.getTravelCriteria().isWalk() && distance > tripValidation.getWarnMiles()) {
                                            walkWarnDistance = tripValidation.getWarnMiles();
                                        }
                                    }
                                    // Check to see if the bike and walk warn distance is greater than zero, if so, show warning and let user update mode
                                    if (!(bikeWarnDistance > 0.0) && !(walkWarnDistance > 0.0)) {
                                        // It's all good, save it.
                                        User.get(getActivity()).changeProfile(getActivity(), mProfileToSave);
                                    } else {
                                        // We've got some warnings
                                        String message;
                                        if (bikeWarnDistance > 0 && walkWarnDistance > 0) {
                                            message = getString(R.string.bikeAndWalkWarningMessage, Format.get().miles(getActivity(), distance, false));
                                        } else if (bikeWarnDistance > 0) {
                                            message = getString(R.string.bikeWarningMessage, Format.get().miles(getActivity(), distance, false));
                                        } else {
                                            // Must be just walk warning
                                            message = getString(R.string.walkWarningMessage, Format.get().miles(getActivity(), distance, false));
                                        }
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle(getString(R.string.endOfLineWarningTitle));
                                        dialog.setMessage(message);
                                        dialog.setNeutralButton(getString(R.string.cancelButtonTitle), null);
                                        // Saves the profile as built, with both modes kept.
                                        dialog.setPositiveButton(getString(R.string.editAddressButtonTitle), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mSystemActivityDialog.showSaving(true);
                                                User.get(getActivity()).changeProfile(getActivity(), mProfileToSave);
                                            }
                                        });
                                        // Copied into finals so the listener below can read them.
                                        final double finalBikeWarnDistance = bikeWarnDistance;
                                        final double finalWalkWarnDistance = walkWarnDistance;
                                        // Clears only the modes whose limit was exceeded, then
                                        // saves. A mode that was chosen but within its limit stays
                                        // on.
                                        dialog.setNegativeButton(getString(R.string.removeModeButtonTitle), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (finalBikeWarnDistance > 0) {
                                                    mProfileToSave.getTravelCriteria().setBike(false);
                                                }
                                                if (finalWalkWarnDistance > 0) {
                                                    mProfileToSave.getTravelCriteria().setWalk(false);
                                                }
                                                mSystemActivityDialog.showSaving(true);
                                                User.get(getActivity()).changeProfile(getActivity(), mProfileToSave);
                                            }
                                        });
                                        // The saving dialog is hidden while the user decides, and
                                        // each saving button shows it again. Cancel leaves
                                        // mProfileToSave unsaved.
                                        mSystemActivityDialog.hide();
                                        dialog.show();
                                    }
                                } else {
                                    // Just save it
                                    User.get(getActivity()).changeProfile(getActivity(), mProfileToSave);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedProfileMessage(User.ChangedProfileMessage changedProfileMessage) {
        if (getActivity() != null) {
            mSystemActivityDialog.hide();

            // Refresh the contact info
            User.get(getActivity()).fetchContactInfo(getActivity());

            // Refresh the messages
            Messages.get().refreshMessages(getActivity());

            // Refresh cobranding settings
            Cobranding.get().refreshCobranding(getActivity());

            // Refresh the locations
            Locations.get().refreshLocations(getActivity());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.savedTitle));
            builder.setMessage(getString(R.string.profileSavedMessage));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeProfileMessage(User.FailedToChangeProfileMessage failedToChangeProfileMessage) {
        // Hidden even when the activity is gone and no alert follows.
        mSystemActivityDialog.hide();

        if (getActivity() != null) {
            // Figure out what to do
            String message;
            // By default OK closes the fragment. Each known error code replaces this with a
            // listener that scrolls to the offending row and leaves the fragment open.
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            };
            // Stays -1 when the error details can't be read, which falls to the general message.
            int errorCode = -1;
            try {
                errorCode = User.get(getActivity()).getErrorChangingProfile().getErrorCode();
            } catch (Exception e) {
                // No error details, fall back to the general message
            }
            switch (errorCode) {
                case 8001:
                    message = getString(R.string.errorChangingProfileAboutMeMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the row is already fully visible, the error shows at once.
                            // Otherwise a scroll listener waits for the idle state (0) with the
                            // row fully visible, then removes itself so the error shows only once.
                            // A negative position never passes that check.
                            final int errorPosition = positionForListItem(9);
                            if (positionCompletelyVisible(errorPosition)) {
                                showAboutMeDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showAboutMeDirtyError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                case 8002:
                    message = getString(R.string.errorChangingProfileOrgNameMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same scroll-then-show handling, for the organization name row.
                            final int errorPosition = positionForListItem(14);
                            if (positionCompletelyVisible(errorPosition)) {
                                showOrgNameDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showOrgNameDirtyError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                case 8003:
                    message = getString(R.string.errorChangingProfileUserNameMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Codes 8003, 8005 and 8006 all target this user name row but show
                            // different errors.
                            final int errorPosition = positionForListItem(2);
                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameServerInvalidError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showUserNameServerInvalidError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                case 8004:
                    message = getString(R.string.errorChangingProfileOrgAddressMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same scroll-then-show handling, for the organization address row.
                            final int errorPosition = positionForListItem(19);
                            if (positionCompletelyVisible(errorPosition)) {
                                showOrgAddressServerError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showOrgAddressServerError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                case 8005:
                    message = getString(R.string.errorChangingProfileUserNameDirtyMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same user name row as 8003, with the dirty-name error.
                            final int errorPosition = positionForListItem(2);
                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showUserNameDirtyError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                case 8006:
                    message = getString(R.string.errorChangingProfileUserNameTakenMessage);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same user name row as 8003, with the name-taken error.
                            final int errorPosition = positionForListItem(2);
                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameTakenError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == 0 && positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showUserNameTakenError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;
                default:
                    // The default case keeps the listener that closes the fragment.
                    message = getString(R.string.errorChangingProfileGeneralMessage);
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.errorTitle));
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, clickListener);
            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();
        }
    }

}
