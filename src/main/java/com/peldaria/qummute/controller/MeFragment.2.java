package com.peldaria.qummute.controller;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Benefits;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Dashboard;
import com.peldaria.qummute.model.DashboardActivity;
import com.peldaria.qummute.model.DashboardBadges;
import com.peldaria.qummute.model.DashboardImpact;
import com.peldaria.qummute.model.DashboardStatus;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen behind the "Me" tab. It opens a pending destination from the mGoto flags, or loads the
 * personal dashboard or the benefits. Results arrive as EventBus messages handled on the main
 * thread.
 */
public class MeFragment extends BaseFragment {

    private AlertDialog mCurrentAlertDialog;
    private DashboardActivityViewHolder mDashboardActivityView;
    private DashboardBadgesViewHolder mDashboardBadgesView;
    private DashboardImpactViewHolder mDashboardImpactView;
    private DashboardPointsViewHolder mDashboardPointsView;
    private DashboardStatusViewHolder mDashboardStatusView;
    private DashboardWelcomeViewHolder mDashboardWelcomeView;
    private String mEmailVerifyCode;

    private boolean mFragmentAnimating = false;
    private boolean mRefreshAdapter = false;
    private List<Integer> mListItems;

    private MenuItem mGearMenuItem;

    private boolean mGotoContactInfo;
    private boolean mGotoDeleteAccount;
    private boolean mGotoDoNotContact;
    private boolean mGotoEmailJoin;
    private boolean mGotoEmailSignIn;
    private boolean mGotoEmails;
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
    private boolean mGotoProfileLanguages;
    private boolean mGotoProfileLastName;
    private boolean mGotoProfileOrgAddress;
    private boolean mGotoProfileOrgName;
    private boolean mGotoProfileOrgWebsite;
    private boolean mGotoProfileReturnTime;
    private boolean mGotoProfileSmoker;
    private boolean mGotoProfileTimeZone;
    private boolean mGotoProfileTravelCriteria;
    private boolean mGotoProfileUsername;
    private boolean mGotoRace;
    private boolean mGotoSignIn;
    private boolean mGotoSignOut;
    private boolean mGotoSupervisor;
    private boolean mGotoTransitPasses;
    private boolean mGotoTripProfiles;
    private boolean mGotoVehicles;
    private boolean mGotoVolunteer;
    private boolean mGotoWallet;

    private Menu mOptionsMenu;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private void updateOptionsMenu() {
        Log.d("QM_MeFragment", "updateOptionsMenu: ");

        if (getActivity() == null || mOptionsMenu == null) {
            return;
        }

        // The menu is cleared first so repeated calls do not stack duplicate items.
        mOptionsMenu.clear();

        // The gear item is shown only for logged-in users when the personal dashboard is enabled.
        // Otherwise the menu stays empty.
        if (
            Branding.get(getActivity()).isUsePersonalDashboard()
            && User.get(getActivity()).isLoggedIn()
        ) {
            getActivity().getMenuInflater().inflate(R.menu.menu_me_fragment, mOptionsMenu);

            mGearMenuItem = mOptionsMenu.findItem(R.id.menu_item_me_fragment_gear);

            if (mGearMenuItem != null) {
                mGearMenuItem.setTitle(getString(R.string.menu_item_gear_menu_item_title));

                Drawable gearIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_gear_24);

                int gearColor = ResourcesCompat.getColor(getResources(), R.color.SymroadBlue, null);


                if (gearIcon != null) {
                    // SRC_IN keeps the icon's shape and replaces its colour with gearColor.
                    gearIcon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(gearColor, BlendModeCompat.SRC_IN));
                    mGearMenuItem.setIcon(gearIcon);
                }
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource, so the superclass default is used and no
        // listener is attached.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            // The listener compares the item list from when the transition started with the list
            // when it ends. An adapter refresh asked for mid-animation then runs only if the items
            // really changed.
            animation.setAnimationListener(new Animation.AnimationListener() {
                List<Integer> listItems;

                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;

                    // mListItems must be non-null when the transition starts, because copying a
                    // null list throws.
                    listItems = new ArrayList<>(mListItems);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;

                    if (mRefreshAdapter) {
                        // Order is ignored. [101, 102] and [102, 101] count as the same list, so
                        // no update runs. Only a change in size or a new entry triggers
                        // updateAdapter().
                        if (
                            listItems == null
                            || listItems.size() != mListItems.size()
                            || !(new HashSet<>(listItems).containsAll(mListItems))
                        ) {
                            updateAdapter();
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    private SystemActivityDialog mSystemActivityDialog;

    @Override
    public void onResume() {
        super.onResume();

        // A new dialog is built on every resume because onPause drops the previous one.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // When updateMeFragment() returns false, resume stops here. No menu, dialog, redirect or
        // fetch happens.
        if (!updateMeFragment()) {
            return;
        }

        showActionBar();

        updateOptionsMenu();

        // A pending email verification code takes priority over every expiry prompt and redirect
        // below. Only the first matching branch of this chain runs.
        if (mEmailVerifyCode != null && !mEmailVerifyCode.isEmpty()) {
            User.get(getActivity()).verifyEmailWithCode(getActivity(), mEmailVerifyCode);

        } else if (
            User.get(getActivity()).isLoggedIn()
            && User.get(getActivity()).isPasswordExpired()
            && !mGotoPassword
            && !mGotoProfile
        ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Not cancelable, so the only way out is OK, which opens the password screen.
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.password_expired_fragment_title));
            builder.setMessage(getString(R.string.password_expired_msg));

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPassword();
                }
            });

            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();

        } else if (
            User.get(getActivity()).isLoggedIn()
            && User.get(getActivity()).isProfileExpired()
            && !mGotoProfile
            && !mGotoPassword
        ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setCancelable(false);
            builder.setTitle(getString(R.string.profile_expired_fragment_title));
            builder.setMessage(getString(R.string.profile_expired_msg));

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProfile();
                }
            });

            // The dialog branches do not return, so the dashboard or benefits fetch below still
            // runs behind the dialog.
            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();

        } else if (
            User.get(getActivity()).isLoggedIn()
            && User.get(getActivity()).isVerifyEmail()
            && !mGotoProfile
        ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setCancelable(false);
            builder.setTitle(getString(R.string.unverified_addresses_fragment_title));
            builder.setMessage(getString(R.string.unverified_profile_msg));

            builder.setPositiveButton(R.string.send_verification_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProfile();
                }
            });

            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();

        } else if (mGotoContactInfo && User.get(getActivity()).isLoggedIn()) {
            // Each redirect runs 200 ms later and returns at once. While a redirect is pending,
            // the fetch and updateUI() below are skipped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showContactInfo();
                }
            }, 200);
            return;

        } else if (mGotoDeleteAccount && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDeleteAccount();
                }
            }, 200);
            return;

        } else if (mGotoDoNotContact && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDoNotContact();
                }
            }, 200);
            return;

        } else if (mGotoEmailJoin) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showJoinWithEmail();
                }
            }, 200);
            return;

        } else if (mGotoEmails && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEmails();
                }
            }, 200);
            return;

        } else if (mGotoEmailSignIn && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSignInWithEmail();
                }
            }, 200);
            return;

        } else if (mGotoLocations && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLocations();
                }
            }, 200);
            return;

        } else if (mGotoPassword && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPassword();
                }
            }, 200);
            return;

        } else if (mGotoPhoto && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPhoto();
                }
            }, 200);
            return;

        } else if (
            (
                mGotoProfile
                || mGotoProfileUsername
                || mGotoProfileFirstName
                || mGotoProfileLastName
                || mGotoProfileGender
                || mGotoProfileSmoker
                || mGotoProfileTimeZone
                || mGotoProfileHomeAddress
                || mGotoProfileOrgName
                || mGotoProfileOrgWebsite
                || mGotoProfileOrgAddress
                || mGotoProfileBaseline
                || mGotoProfileDepartTime
                || mGotoProfileReturnTime
                || mGotoProfileTravelCriteria
                || mGotoProfileAboutMe
                || mGotoProfileLanguages)
            && User.get(getActivity()).isLoggedIn()
        ) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showProfile();
                }
            }, 200);
            return;

        } else if (mGotoSupervisor && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSupervisor();
                }
            }, 200);
            return;

        } else if (mGotoRace && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRace();
                }
            }, 200);
            return;

        } else if (mGotoTransitPasses && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWallet();
                }
            }, 200);
            return;

        } else if (mGotoTripProfiles && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTripProfiles();
                }
            }, 200);
            return;

        } else if (mGotoVehicles && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVehicles();
                }
            }, 200);
            return;

        } else if (mGotoVolunteer && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVolunteer();
                }
            }, 200);
            return;

        } else if (mGotoWallet && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWallet();
                }
            }, 200);
            return;

        } else if (mGotoSignOut && User.get(getActivity()).isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    signOut();
                }
            }, 200);
            return;
        }

        // Logged-out users are sent to join or sign-in only if that flag is set. Otherwise the
        // screen just refreshes its sections.
        if (User.get(getActivity()).isLoggedIn()) {
            if (Branding.get(getActivity()).isUsePersonalDashboard()) {
                fetchDashboard();

            } else {
                fetchBenefits();
            }

        } else if (mGotoJoin) {
            showJoinWithEmail();

        } else if (mGotoSignIn) {
            showSignInWithEmail();
        }

        updateSectionsAndTitle();

        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The loading dialog is hidden and dismissed so it cannot outlive the paused screen.
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
            mSystemActivityDialog.dismiss();
        }
        mSystemActivityDialog = null;

        // The dismissed alert is not cleared here. onResume shows it again if its condition still
        // holds.
        if (mCurrentAlertDialog != null && mCurrentAlertDialog.isShowing()) {
            mCurrentAlertDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.dismiss();
        }

        // With the holders cleared, the bind calls in the event handlers are skipped once the view
        // is gone.
        mDashboardWelcomeView = null;
        mDashboardActivityView = null;
        mDashboardStatusView = null;
        mDashboardImpactView = null;
        mDashboardBadgesView = null;
        mDashboardPointsView = null;

        // Unregistering here stops dashboard and benefits results from reaching a fragment without
        // a view.
        EventBus.getDefault().unregister(this);
    }

    private void fetchDashboard() {
        if (getActivity() != null) {
            Dashboard.get(getActivity()).fetchDashboard();
        }
    }

    /**
     * Once the dashboard is loaded, the points balance is fetched next. The balance handler
     * finishes the refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardMessage(Dashboard.GotDashboardMessage message) {
        User.get(getActivity()).fetchPointsBalance(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardMessage(Dashboard.FailedToGetDashboardMessage message) {
        // A failed dashboard fetch takes the same path as a successful one. The handler never
        // reads the message, so null is passed.
        onGotDashboardMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPointsBalanceMessage(User.GotPointsBalanceMessage message) {
        // Badges are refetched only if they were loaded before without an error. A first load or
        // an earlier failure does not trigger a fetch here.
        if (
            DashboardBadges.get(getActivity()).getUpdatedDate() != null
            && DashboardBadges.get(getActivity()).getErrorGettingBadges() == null
        ) {
            DashboardBadges.get(getActivity()).fetchBadges(null);
        }

        // The trip planner flag is cleared before showRides() so the jump to rides happens once
        // per sign-in. In that case the swipe spinner and sections are left as they are.
        if (User.get(getActivity()).isJoinOrSignInFromTripPlanner()) {
            User.get(getActivity()).setJoinOrSignInFromTripPlanner(false);

            showRides();

        } else {
            // This needs the view to exist. Handlers that touch mSwipeRefreshLayout assume the
            // layout is still set.
            mSwipeRefreshLayout.setRefreshing(false);

            updateSectionsAndTitle();

            updateUI();
        }

        // Message refresh runs on a new single-thread executor so it stays off the main thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> Messages.get().refreshMessages(getActivity()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetPointsBalanceMessage(User.FailedToGetPointsBalanceMessage message) {
        // A failed balance fetch still finishes the refresh exactly like a successful one.
        onGotPointsBalanceMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardActivityTripsOverTimeMessage(DashboardActivity.GotDashboardActivityTripsOverTimeMessage message) {
        // Any single dashboard section result stops the pull-to-refresh spinner, even if other
        // sections are still loading.
        mSwipeRefreshLayout.setRefreshing(false);

        if (mDashboardActivityView != null) {
            // Trips-over-time and trips-by-mode results both rebind the activity view with the
            // same argument.
            mDashboardActivityView.bind(101);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardActivityTripsOverTimeMessage(DashboardActivity.FailedToGetDashboardActivityTripsOverTimeMessage message) {
        // On failure the view is still rebound, so the section shows whatever state its model
        // holds.
        onGotDashboardActivityTripsOverTimeMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardStatusMessage(DashboardStatus.GotDashboardStatusMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (mDashboardStatusView != null) {
            mDashboardStatusView.bind(102);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardStatusTimeMessage(DashboardStatus.FailedToGetDashboardStatusMessage message) {
        onGotDashboardStatusMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardActivityTripsByModeMessage(DashboardActivity.GotDashboardActivityTripsByModeMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (mDashboardActivityView != null) {
            mDashboardActivityView.bind(101);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardActivityTripsByModeMessage(DashboardActivity.FailedToGetDashboardActivityTripsByModeMessage message) {
        onGotDashboardActivityTripsByModeMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardImpactMessage(DashboardImpact.GotDashboardImpactMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (mDashboardImpactView != null) {
            mDashboardImpactView.bind(103);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardImpactsMessage(DashboardImpact.FailedToGetDashboardImpactsMessage message) {
        onGotDashboardImpactMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDashboardBadgesMessage(DashboardBadges.GotDashboardBadgesMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (mDashboardBadgesView != null) {
            mDashboardBadgesView.bind(104);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardBadgesMessage(DashboardBadges.FailedToGetDashboardBadgesMessage message) {
        onGotDashboardBadgesMessage(null);
    }

    /**
     * The loading dialog is shown only while a dialog exists, i.e. between onResume and onPause.
     * It is hidden in the benefits result handler.
     */
    private void fetchBenefits() {
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.showLoading(false);
        }

        // The result arrives as Benefits.GotBenefitsMessage or FailedToGetBenefitsMessage, and
        // both end in onGotBenefitsMessage.
        Benefits.get().fetchBenefits(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotBenefitsMessage(Benefits.GotBenefitsMessage message) {
        // The loading dialog is hidden on success and on failure alike, because the failure
        // handler delegates here.
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }

        if (User.get(getActivity()).isJoinOrSignInFromTripPlanner()) {
            User.get(getActivity()).setJoinOrSignInFromTripPlanner(false);

            showRides();

        } else {
            mSwipeRefreshLayout.setRefreshing(false);

            updateSectionsAndTitle();

            updateUI();
        }

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> Messages.get().refreshMessages(getActivity()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetBenefitsMessage(Benefits.FailedToGetBenefitsMessage message) {
        // The failure path takes the same steps as success. The handler never reads the message,
        // so null is passed.
        onGotBenefitsMessage(null);
    }

}
