package com.peldaria.qummute.controller;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Dashboard;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen behind the "Me" tab. Its rows are integer item codes in mListItems. Each mGoto flag marks
 * a pending navigation, and the show method that serves it clears the flag.
 */
public class MeFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    private MeAdapter mAdapter;
    private List<Integer> mListItems;
    private boolean mUpdatedListItems;
    private boolean mRefreshAdapter;
    private AlertDialog mCurrentAlertDialog;
    private SystemActivityDialog mSystemActivityDialog;
    private int mPreselectedEventId;
    private int mPreselectedVolunteerRideProfileId;
    private boolean mGotoContactInfo;
    private boolean mGotoDeleteAccount;
    private boolean mGotoDoNotContact;
    private boolean mGotoEmailJoin;
    private boolean mGotoEmails;
    private boolean mGotoEmailSignIn;
    private boolean mGotoJoin;
    private boolean mGotoLocations;
    private boolean mGotoPassword;
    private boolean mGotoPhoto;
    private boolean mGotoProfile;
    private boolean mGotoProfileAboutMe;
    private boolean mGotoProfileBaseline;
    private boolean mGotoProfileDepartTime;
    private boolean mGotoProfileFirstName;
    private boolean mGotoProfileGender;
    private boolean mGotoProfileHomeAddress;
    private boolean mGotoProfileLastName;
    private boolean mGotoProfileLanguages;
    private boolean mGotoProfileOrgAddress;
    private boolean mGotoProfileOrgName;
    private boolean mGotoProfileOrgWebsite;
    private boolean mGotoProfileReturnTime;
    private boolean mGotoProfileSmoker;
    private boolean mGotoProfileTimeZone;
    private boolean mGotoProfileTravelCriteria;
    private boolean mGotoProfileUsername;
    private boolean mGotoRace;
    private boolean mGotoRaceEvent;
    private boolean mGotoRaceEventIndividual;
    private boolean mGotoRaceEventTeam;
    private boolean mGotoSignIn;
    private boolean mGotoSignOut;
    private boolean mGotoSupervisor;
    private boolean mGotoTransitPasses;
    private boolean mGotoTripProfiles;
    private boolean mGotoVehicles;
    private boolean mGotoVolunteer;
    private boolean mGotoWallet;
    private boolean mFragmentAnimating;
    private String mEmailVerifyCode;
    private DashboardWelcomeViewHolder mDashboardWelcomeView;
    private DashboardActivityViewHolder mDashboardActivityView;
    private DashboardStatusViewHolder mDashboardStatusView;
    private DashboardImpactViewHolder mDashboardImpactView;
    private DashboardBadgesViewHolder mDashboardBadgesView;
    private ProgressBar mProgressBar;
    private TextView mErrorTextView;

    /**
     * Rebuilds mListItems for one of three layouts: signed-in dashboard, signed-in classic list,
     * or signed out. mListItems must already be non-null. The list is changed in place, so
     * anything holding the same list sees the new rows.
     */
    private void updateSectionsAndTitle() {

        List<Integer> newListItems = new ArrayList<>();
        if (User.get(getActivity()).isLoggedIn()) {
            if (Branding.get(getActivity()).isUsePersonalDashboard()) {

                // While the dashboard first loads show the progress bar; once loaded show the dashboard items,
                // or the error text if it could not be loaded
                if (Dashboard.get(getActivity()).isGettingDashboard() && Dashboard.get(getActivity()).getUpdatedDate() == null) {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mErrorTextView != null) {
                        mErrorTextView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                    // Rows appear only after at least one load has succeeded and the latest fetch
                    // reported no error. Otherwise the list stays empty. If the error view or
                    // activity is missing, the list is empty and no message is shown.
                    if ((Dashboard.get(getActivity()).getUpdatedDate() != null) && (Dashboard.get(getActivity()).getErrorGettingDashboard() == null)) {
                        newListItems.add(100);
                        newListItems.add(101);
                        newListItems.add(102);
                        newListItems.add(103);
                        // The badges row (104) is added only when branding enables badges. A
                        // dashboard list therefore has 6 or 7 rows.
                        if (Branding.get(getActivity()).isUseBadges()) {
                            newListItems.add(104);
                        }
                        newListItems.add(105);
                        newListItems.add(37);
                        if (mErrorTextView != null) {
                            mErrorTextView.setVisibility(View.INVISIBLE);
                        }
                    } else if ((mErrorTextView != null) && (getActivity() != null)) {
                        mErrorTextView.setTextColor(getActivity().getColor(R.color.primary_text));
                        String errorText = getString(R.string.internet_error_title) + " " + getString(R.string.internet_error);
                        mErrorTextView.setText(errorText);
                        mErrorTextView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                newListItems.add(27);
                newListItems.add(1);
                newListItems.add(2);
                newListItems.add(3);
                newListItems.add(4);
                newListItems.add(5);
                // Row 6 is added only in green mode, so the classic list length depends on
                // branding.
                if (Branding.get(getActivity()).isGreenMode()) {
                    newListItems.add(6);
                }
                newListItems.add(7);
                newListItems.add(30);
                newListItems.add(14);
                newListItems.add(15);
                newListItems.add(16);
                newListItems.add(17);
                newListItems.add(18);
                newListItems.add(19);
                newListItems.add(20);
                newListItems.add(21);
                newListItems.add(22);
                newListItems.add(23);
                newListItems.add(24);
                newListItems.add(29);
                newListItems.add(12);
                newListItems.add(31);
                newListItems.add(25);
                newListItems.add(26);
                newListItems.add(37);
            }
        } else {
            newListItems.add(34);
            newListItems.add(32);
            newListItems.add(35);
            newListItems.add(33);
            newListItems.add(36);

            // The cached dashboard row holders are dropped whenever the signed-out list is built.
            // The next dashboard layout creates them again.
            mDashboardWelcomeView = null;
            mDashboardActivityView = null;
            mDashboardStatusView = null;
            mDashboardImpactView = null;
            mDashboardBadgesView = null;
        }

        // If the number of list items changed then the adapter gets reset
        // Prevents resetting the adapter if there is no change which is unnecessary
        boolean isListSizeDifferent = newListItems.size() != mListItems.size();
        // Only a change in row count marks the adapter for reset. Example: going from the 7-row
        // dashboard to the 5-row signed-out list sets the flag. Two different lists of equal
        // length do not set it, and are then shown through notifyDataSetChanged.
        mUpdatedListItems = isListSizeDifferent;
        mListItems.clear();
        mListItems.addAll(newListItems);
    }

    private void setTitle() {
        // The title is changed only when updateMeFragment() returns true and the fragment still
        // has an activity.
        if (updateMeFragment()) {
            if (getActivity() != null) {
                if (User.get(getActivity()).isLoggedIn()) {
                    if (Branding.get(getActivity()).isUsePersonalDashboard()) {
                        // The dashboard title is the welcome string formatted with the user's
                        // first name.
                        getActivity().setTitle(getString(R.string.dashboard_welcome_text, User.get(getActivity()).getFirstName()));
                    } else {
                        getActivity().setTitle(getString(R.string.menu_item_me));
                    }
                } else {
                    getActivity().setTitle(getString(R.string.menu_item_go));
                }
            }
        }
    }

    private void updateUI() {
        // The title is set first, so it updates even when the adapter refresh is deferred.
        setTitle();
        updateAdapter();
    }

    /**
     * Does nothing when the fragment is not added. While a transition animates, or before the list
     * view exists, it only sets mRefreshAdapter. Whoever clears mFragmentAnimating must check that
     * flag and call this again.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating && (mRecyclerView != null)) {
                // The pending flag is cleared before applying, so the refresh is not repeated
                // later.
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new MeAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else if (mUpdatedListItems || (mRecyclerView.getAdapter() == null)) {
                    mUpdatedListItems = false;
                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    private void signOut() {
        // The flag is cleared before the request starts, so a later pass over pending navigation
        // does not sign out a second time.
        mGotoSignOut = false;
        if (mSystemActivityDialog != null) {
            // This progress state is hidden again in finishSigningOut, on both success and
            // failure.
            mSystemActivityDialog.showSubmitting(true);
        }
        User.get(getActivity()).signOut(getActivity());
    }

    /**
     * The MAIN thread mode is required because this handler touches views and dialogs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInDoneMessage(User.SignInDoneMessage message) {
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }
        updateSectionsAndTitle();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOutDoneMessage(User.SignOutDoneMessage message) {
        finishSigningOut();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOutFailedMessage(User.SignOutFailedMessage message) {
        finishSigningOut();
    }

    private void finishSigningOut() {
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }
        updateSectionsAndTitle();
        updateUI();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getString(R.string.signed_out_alert_title));
        alertBuilder.setMessage(getString(R.string.signed_out_message));
        alertBuilder.setPositiveButton(android.R.string.ok, null);
        mCurrentAlertDialog = alertBuilder.create();
        mCurrentAlertDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyEmailWithCodeDoneMessage(User.VerifyEmailWithCodeDoneMessage message) {
        // The code is cleared on both outcomes, so a stored verify code is used for one attempt
        // only.
        mEmailVerifyCode = null;
        mSystemActivityDialog.hide();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getString(R.string.email_verified_title));
        alertBuilder.setMessage(getString(R.string.email_verified_message));
        alertBuilder.setNegativeButton(getString(R.string.okay_all_caps), null);
        mCurrentAlertDialog = alertBuilder.create();
        mCurrentAlertDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyEmailWithCodeFailedMessage(User.VerifyEmailWithCodeFailedMessage message) {
        mEmailVerifyCode = null;
        mSystemActivityDialog.hide();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getString(R.string.email_verified_fail_title));
        alertBuilder.setMessage(getString(R.string.email_verified_fail_message));
        alertBuilder.setNegativeButton(getString(R.string.okay_all_caps), null);
        // "Update" opens the profile screen. showProfile clears mGotoProfile again right away.
        alertBuilder.setPositiveButton(getString(R.string.update_all_caps), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mGotoProfile = true;
                showProfile();
            }
        });
        mCurrentAlertDialog = alertBuilder.create();
        mCurrentAlertDialog.show();
    }

    /**
     * Scrolls only when the row is laid out and its bottom edge extends past the list height.
     * findViewByPosition returns null for off-screen rows. The check is posted so it runs after
     * the current layout pass. Example: y 800, height 300, list height 1000 gives 1100 > 1000, so
     * it scrolls.
     */
    private void checkToScrollAndShowMenus(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            View view = layoutManager.findViewByPosition(position);
            if (view != null) {
                mRecyclerView.post(() -> {
                    if ((int) view.getY() + view.getHeight() > mRecyclerView.getLayoutManager().getHeight()) {
                        mRecyclerView.smoothScrollToPosition(position);
                    }
                });
            }
        }
    }

    private void showShareSheet(String content) {
        // Null or empty content, or a detached fragment, opens nothing.
        if ((getActivity() != null) && (content != null) && (!content.isEmpty())) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
            // The chooser is given an empty title.
            startActivity(Intent.createChooser(sendIntent, ""));
        }
    }

    private void showCompletedTrips() {
        // The only true flag is the eighth positional argument, which selects completed trips.
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, false, false, false, false, true, false,
                false, false, false, false, false, -1, -1, null, null, null, null, -1);
        // getActivity() is null once detached, so navigation is silently skipped.
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showAccountOptions() {
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }

        AccountFragment fragment = AccountFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    private void showContactInfo() {
        mGotoContactInfo = false;

        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }

        ContactInfoFragment fragment = ContactInfoFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    private void showContactUs() {
        MoreFragment fragment = MoreFragment.newInstance(true, false, false, false, false, false,
                false, false, false, false, false, false, false, false, -1, -1, -1, -1, -1, -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showDeleteAccount() {
        mGotoDeleteAccount = false;

        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }

        DeleteAccountReasonsFragment fragment = DeleteAccountReasonsFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    private void showDoNotContact() {
        mGotoDoNotContact = false;
        DoNotContactFragment fragment = DoNotContactFragment.newInstance();
        // Unlike the changeFragment screens, this one goes through showFragment without hiding the
        // activity dialog.
        showFragment(fragment, false);
    }

    private void showJoinWithEmail() {
        mGotoJoin = false;
        mGotoEmailJoin = false;

        RegionsFragment fragment = RegionsFragment.newInstance(null, null);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    private void showEmails() {
        mGotoEmails = false;
        EmailsFragment fragment = EmailsFragment.newInstance();
        showFragment(fragment, false);
    }

    private void showSignInWithEmail() {
        mGotoSignIn = false;
        mGotoEmailSignIn = false;

        SignInEmailFragment fragment = SignInEmailFragment.newInstance(null, null);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    private void showLegalDocuments() {
        MoreFragment fragment = MoreFragment.newInstance(false, false, false, false, true, false,
                false, false, false, false, false, false, false, false, -1, -1, -1, -1, -1, -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showLocations() {
        mGotoLocations = false;
        LocationsFragment fragment = LocationsFragment.newInstance(null, null);
        showFragment(fragment, false);
    }

    private void showPhoto() {
        mGotoPhoto = false;
        PhotoFragment fragment = PhotoFragment.newInstance();
        showFragment(fragment, false);
    }

    private void showPassword() {
        mGotoPassword = false;

        PasswordFragment fragment = PasswordFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    private void showProfile() {
        // The sub-section flags must be read here, before they are reset below. Moving the reset
        // above this call would always open the profile with every flag false.
        ProfileFragment fragment = ProfileFragment.newInstance(mGotoProfileUsername, mGotoProfileFirstName, mGotoProfileLastName,
                mGotoProfileGender, mGotoProfileSmoker, mGotoProfileTimeZone, mGotoProfileHomeAddress, mGotoProfileOrgName,
                mGotoProfileOrgWebsite, mGotoProfileOrgAddress, mGotoProfileBaseline, mGotoProfileDepartTime,
                mGotoProfileReturnTime, mGotoProfileTravelCriteria, mGotoProfileAboutMe, mGotoProfileLanguages);

        mGotoProfile = false;
        mGotoProfileUsername = false;
        mGotoProfileFirstName = false;
        mGotoProfileLastName = false;
        mGotoProfileGender = false;
        mGotoProfileSmoker = false;
        mGotoProfileTimeZone = false;
        mGotoProfileHomeAddress = false;
        mGotoProfileOrgName = false;
        mGotoProfileOrgWebsite = false;
        mGotoProfileOrgAddress = false;
        mGotoProfileBaseline = false;
        mGotoProfileDepartTime = false;
        mGotoProfileReturnTime = false;
        mGotoProfileTravelCriteria = false;
        mGotoProfileAboutMe = false;
        mGotoProfileLanguages = false;

        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    private void showRace() {
        mGotoRace = false;

        // The event flags and mPreselectedEventId are passed before being reset. The event id
        // resets to 0, while the volunteer profile id resets to -1.
        RaceFragment fragment = RaceFragment.newInstance(mGotoRaceEvent, mGotoRaceEventIndividual, mGotoRaceEventTeam, mPreselectedEventId);
        mGotoRaceEvent = false;
        mGotoRaceEventIndividual = false;
        mGotoRaceEventTeam = false;
        mPreselectedEventId = 0;
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }
        showFragment(fragment, false);
    }

    private void showRecordTrip() {
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, true, false,
                false, false, false, false, false, false, false, false, false,
                -1, -1, null, null, null,
                new Date(), -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showRewards() {
        RewardsFragment fragment = RewardsFragment.newInstance(false, -1, -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showRewardsRedeemed() {
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, false, false,
                false, false, false, false, false, false, false, false, true,
                -1, -1, null, null, null, null, -1);

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showRides() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {

            // Reuse the current trip planner fragment if it is showing, else create a new one
            BaseFragment fragment = (BaseFragment) bottomNavActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof TripPlannerFragment) {
                bottomNavActivity.changeBottomNavFragment((TripPlannerFragment) fragment);
            } else {
                TripPlannerFragment tripPlannerFragment = TripPlannerFragment.newInstance(false, false, false, false, false, false, false, false);
                bottomNavActivity.changeBottomNavFragment(tripPlannerFragment);
            }
        }
    }

    private void showSupervisor() {
        mGotoSupervisor = false;
        SupervisorFragment fragment = SupervisorFragment.newInstance();
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    private void showTrips() {
        mGotoTripProfiles = false;
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false, -1, -1,
                null, null, null, null, -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showTripProfiles() {
        mGotoTripProfiles = false;
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, false, false,
                false, false, false, false, true,
                false, false, false, false, -1, -1,
                null, null, null, null, -1);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showVehicles() {
        mGotoVehicles = false;
        VehiclesFragment fragment = VehiclesFragment.newInstance();
        showFragment(fragment, false);
    }

    private void showVolunteer() {
        mGotoVolunteer = false;
        // The preselected ride profile id is consumed once and reset to -1 afterwards.
        VolunteerFragment fragment = VolunteerFragment.newInstance(mPreselectedVolunteerRideProfileId, null, false);
        mPreselectedVolunteerRideProfileId = -1;
        showFragment(fragment, false);
    }

    private void showWallet() {
        mGotoWallet = false;
        WalletFragment fragment = WalletFragment.newInstance();
        // Showing the wallet also clears a pending transit-passes request, so that request is
        // served by this screen.
        mGotoTransitPasses = false;
        showFragment(fragment, false);
    }
}
