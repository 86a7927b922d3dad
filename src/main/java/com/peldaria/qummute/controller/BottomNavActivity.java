package com.peldaria.qummute.controller;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.Notifications;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.TripSyncSettings;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.GraphicUtilities;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BottomNavActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, ComponentCallbacks2 {

    private static final String TAG = "QM_BottomNavActivity";
    private static final String SAVED_SELECTED_ITEM = "selected_item";

    private BottomNavigationView mBottomNavigationView;
    private FrameLayout mRidesFrameLayout;
    private FrameLayout mTripsFrameLayout;
    private FrameLayout mRewardsFrameLayout;
    private FrameLayout mMeFrameLayout;
    private FrameLayout mMoreFrameLayout;

    private TextView mBadgeTextView;

    private int mSelectedItem;

    private int mInsetBackStackCount;
    private int mOverlayBackstackCount;
    private int mOverlay2BackstackCount;
    private boolean mClearBackStack;

    private int mSelectedBottomNavIndex;
    private BaseFragment mNewBottomFragment;

    private BottomNavigationItemView mMoreItemView;

    private boolean mUseSearchActionBar;

    private boolean mCheckIncomingIntent;

    private Notifications mNotifications;

    private boolean mLaunchingFromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_nav_bottom);

        EventBus.getDefault().register(this);

        // reset time in background to zero seconds
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("User Default Key Time In Background In Seconds", 0);
        editor.apply();

        CoordinatorLayout coordinatorLayout = findViewById(R.id.bnav_layout_main_content);
        mBottomNavigationView = findViewById(R.id.bnav_bottom_navigation_main);
        mRidesFrameLayout = findViewById(R.id.bnav_frame_layout_rides_tab);
        mTripsFrameLayout = findViewById(R.id.bnav_frame_layout_trips_tab);
        mRewardsFrameLayout = findViewById(R.id.bnav_frame_layout_rewards_tab);
        mMeFrameLayout = findViewById(R.id.bnav_frame_layout_me_tab);
        mMoreFrameLayout = findViewById(R.id.bnav_frame_layout_more_tab);
        FrameLayout frameLayout1 = findViewById(R.id.frame_layout_overlay1);
        FrameLayout frameLayout2 = findViewById(R.id.frame_layout_overlay2);

        // height of the action bar from the theme
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int defaultActionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        mRidesFrameLayout.setPadding(mRidesFrameLayout.getPaddingLeft(), 0, mRidesFrameLayout.getPaddingRight(), mRidesFrameLayout.getPaddingBottom());
        mTripsFrameLayout.setPadding(mTripsFrameLayout.getPaddingLeft(), defaultActionBarHeight, mTripsFrameLayout.getPaddingRight(), mTripsFrameLayout.getPaddingBottom());
        mRewardsFrameLayout.setPadding(mRewardsFrameLayout.getPaddingLeft(), defaultActionBarHeight, mRewardsFrameLayout.getPaddingRight(), mRewardsFrameLayout.getPaddingBottom());
        mMeFrameLayout.setPadding(mMeFrameLayout.getPaddingLeft(), defaultActionBarHeight, mMeFrameLayout.getPaddingRight(), mMeFrameLayout.getPaddingBottom());
        mMoreFrameLayout.setPadding(mMoreFrameLayout.getPaddingLeft(), defaultActionBarHeight, mMoreFrameLayout.getPaddingRight(), mMoreFrameLayout.getPaddingBottom());
        frameLayout1.setPadding(frameLayout1.getPaddingLeft(), defaultActionBarHeight, frameLayout1.getPaddingRight(), frameLayout1.getPaddingBottom());
        frameLayout2.setPadding(frameLayout2.getPaddingLeft(), defaultActionBarHeight, frameLayout2.getPaddingRight(), frameLayout2.getPaddingBottom());

        // keep the "More" nav item view for its badge
        if (mBottomNavigationView.getChildCount() > 0) {
            BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) mBottomNavigationView.getChildAt(0);
            if (bottomNavigationMenuView != null && bottomNavigationMenuView.getChildCount() > 3) {
                mMoreItemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(4);
            }
        }

        mRidesFrameLayout.setVisibility(View.GONE);
        mTripsFrameLayout.setVisibility(View.GONE);
        mRewardsFrameLayout.setVisibility(View.GONE);
        mMeFrameLayout.setVisibility(View.GONE);
        mMoreFrameLayout.setVisibility(View.GONE);

        mBottomNavigationView.setOnItemSelectedListener(
                new NavigationBarView.OnItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_rides:
                                mSelectedBottomNavIndex = 0;
                                if (mNewBottomFragment != null && mNewBottomFragment instanceof TripPlannerFragment) {
                                    changeFragment(mNewBottomFragment);
                                }
                                else {
                                    TripPlannerFragment fragment = (TripPlannerFragment)getSupportFragmentManager().findFragmentByTag("QM_RidesFragment");
                                    if (fragment == null) {
                                        fragment = TripPlannerFragment.newInstance(false,false, false, false,false,false,false, false);
                                    }
                                    changeFragment(fragment);
                                }
                                return true;
                            case R.id.action_trips:
                                mSelectedBottomNavIndex = 1;
                                if (mNewBottomFragment != null && mNewBottomFragment instanceof TripsFragment) {
                                    changeFragment(mNewBottomFragment);
                                }
                                else {
                                    TripsFragment fragment = (TripsFragment)getSupportFragmentManager().findFragmentByTag("QM_TripsFragment");
                                    if (fragment == null) {
                                        fragment = TripsFragment.newInstance(false, false, false, false, false, false, false,
                                                false, false, false, false, false, false, false, -1, -1, null, null, null, null, -1);
                                    }
                                    changeFragment(fragment);
                                }
                                return true;
                            case R.id.action_rewards:
                                mSelectedBottomNavIndex = 2;
                                if (mNewBottomFragment != null && mNewBottomFragment instanceof RewardsFragment) {
                                    changeFragment(mNewBottomFragment);
                                }
                                else {
                                    RewardsFragment fragment = RewardsFragment.newInstance(false, -1, -1);
                                    BaseFragment tempBaseFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragment.getTAG());
                                    changeFragment(tempBaseFragment != null ? tempBaseFragment : fragment);
                                }
                                return true;
                            case R.id.action_me:
                                mSelectedBottomNavIndex = 3;
                                if (mNewBottomFragment != null && mNewBottomFragment instanceof MeFragment) {
                                    changeFragment(mNewBottomFragment);
                                }
                                else {
                                    MeFragment fragment = (MeFragment)getSupportFragmentManager().findFragmentByTag("QM_MeFragment");
                                    if (fragment == null) {
                                        fragment = MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                                                false, false, false, false, false, false, false, false, false, false, false, false, false,
                                                false, false, false, false, false, false, false, false, false, false, false, false, false,
                                                false, false, false, false, false, false, false);
                                    }
                                    changeFragment(fragment);
                                }
                                return true;
                            case R.id.action_more:
                                mSelectedBottomNavIndex = 4;
                                if (mNewBottomFragment != null && mNewBottomFragment instanceof MoreFragment) {
                                    changeFragment(mNewBottomFragment);
                                }
                                else {
                                    MoreFragment fragment = (MoreFragment)getSupportFragmentManager().findFragmentByTag("QM_MoreFragment");
                                    if (fragment == null) {
                                        fragment = MoreFragment.newInstance(false, false, false, false, false, false, false, false, false, false, false, false, false, false, -1,-1,-1, -1, -1, -1);
                                    }
                                    changeFragment(fragment);
                                }
                                return true;
                            default:
                                break;
                        }
                        return false;
                    }
                });

        setTitle("");

        removeBottomNavigationShiftingAndShowText(mBottomNavigationView);

        // match the navigation bar color to the window background
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            getWindow().setNavigationBarColor(typedValue.data);
            if (GraphicUtilities.colorDark(typedValue.data) || Device.darkMode(BottomNavActivity.this)) {
                // dark background: keep the default light navigation bar icons
            }
            else {
                // light background: use dark navigation bar icons
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }

        // get previously selected bottom nav item
        if (savedInstanceState != null) {
            mSelectedItem = savedInstanceState.getInt(SAVED_SELECTED_ITEM);
        }
        else {
            mSelectedItem = 3; // default to "Me" bottom nav item
        }

        switch (mSelectedItem) {
            case 0:
                mBottomNavigationView.setSelectedItemId(R.id.action_rides);
                break;
            case 1:
                mBottomNavigationView.setSelectedItemId(R.id.action_trips);
                break;
            case 2:
                mBottomNavigationView.setSelectedItemId(R.id.action_rewards);
                break;
            case 3:
                mBottomNavigationView.setSelectedItemId(R.id.action_me);
                break;
            case 4:
                mBottomNavigationView.setSelectedItemId(R.id.action_more);
                break;
            default:
                break;
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // update home indicator drawable to back, or remove back button if home screen reached
        updateHomeAsUpIndicator();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (backstackCount() > 0) {
                    if (mClearBackStack) {
                        mClearBackStack = false;
                        clearBackStack();
                        return;
                    }

                    decrementBackStackCounts();
                    getSupportFragmentManager().popBackStack();
                }
                else {
                    // leave the app
                    finish();
                }
            }
        });

        mCheckIncomingIntent = true;

        // init notifications
        mNotifications = new Notifications();

        // clean criteria and matches from prior sessions
        Matches.get().getCriteria().resetCriteria();
        Matches.get().clearMatches();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // restore app bar from possible change to search bar
        useRegularActionBar();

        // clear back stack if over 10 minutes in the background
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.contains("User Default Key Date Entered Background")) {
            long dateEnteredBackgroundMS = prefs.getLong("User Default Key Date Entered Background", 0);
            if (dateEnteredBackgroundMS > 0) {
                Date dateEnteredBackground = new Date(dateEnteredBackgroundMS);
                Date dateNow = new Date();
                long differenceInMilliSeconds = dateNow.getTime() - dateEnteredBackground.getTime();
                double differenceInSeconds = TimeUnit.MILLISECONDS.toSeconds(differenceInMilliSeconds);
                if (differenceInSeconds > 600.0) {
                    clearBackStack();
                }
            }
        }

        // check for a notification click or a deep link after the activity is visible to the user
        if (mCheckIncomingIntent) {
            mCheckIncomingIntent = false;

            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("coming_from_notification")) {
                    mNotifications.notificationReceived();

                    mLaunchingFromNotification = true;
                } else {
                    Set<String> categories = intent.getCategories();
                    if (categories != null && categories.isEmpty() == false) {
                        if (categories.contains(Intent.CATEGORY_BROWSABLE)) {
                            Uri data = intent.getData();
                            if (data != null) {
                                String dataString = data.toString();
                                if (dataString.isEmpty() == false) {
                                    if (dataString.contains(getString(R.string.qummute_utm_source)) || dataString.contains(getString(R.string.qummute_utm_medium)) || dataString.contains(getString(R.string.qummute_website)) || dataString.contains(getString(R.string.qummute_website_ios))) {
                                        handleUri(data);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPause() {

        // remember when the app entered the background
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        Date dateEnteredBackground = new Date();
        long dateEnteredBackgroundMS = dateEnteredBackground.getTime();
        editor.putLong("User Default Key Date Entered Background", dateEnteredBackgroundMS);
        editor.apply();

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mCheckIncomingIntent = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInDoneMessage(User.SignInDoneMessage signInDoneMessage) {
        getTokenForNotifications();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewTokenReceivedMessage(Notifications.NewTokenReceivedMessage newTokenReceivedMessage) {
        getTokenForNotifications();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationReceivedMessage(Notifications.NotificationReceivedMessage notificationReceivedMessage) {
        Messages.get().refreshMessages(BottomNavActivity.this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnreadMessagesChangedMessage(Messages.UnreadMessagesChangedMessage unreadMessagesChangedMessage) {
        mNotifications.updateAppBadgeMessagesCount(BottomNavActivity.this, -1);
        updateBottomNavBadge();
    }

    // fetch the FCM registration token and register this device for the user
    private void getTokenForNotifications() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task)
            {
                if (!task.isSuccessful())
                {
                    Log.d(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // get new FCM registration token
                String token = task.getResult();

                // register the token for this user
                Notifications.registerDeviceForUser(getApplicationContext(), token);
            }
        });
    }

    // add badge to "More" nav item, and maybe bring up Messages screen directly
    private void updateBottomNavBadge() {
        if (Messages.get().getUnreadMessages() > 0 && mMoreItemView != null) {
            if (mBadgeTextView == null) {
                mBadgeTextView = new TextView(this);

                int badgeDimensionPixel = (int) Device.scaledDimension(20);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(badgeDimensionPixel, badgeDimensionPixel);
                mBadgeTextView.setLayoutParams(layoutParams);

                mBadgeTextView.setPadding(0, 0, 0, 0);
                mBadgeTextView.setBackgroundResource(R.drawable.red_rounded_rectangle);
                mBadgeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                mBadgeTextView.setLineSpacing(0, 1);
                mBadgeTextView.setTextColor(getColor(R.color.white));
                mBadgeTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }

            if (mBadgeTextView.getParent() == null) {
                mMoreItemView.addView(mBadgeTextView);
            }

            ViewGroup.LayoutParams badgeLayoutParams = mBadgeTextView.getLayoutParams();
            if (badgeLayoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams)badgeLayoutParams;
                float screenTenth = Device.screenWidth() / 10f;
                frameLayoutParams.setMargins((int) Device.scaledDimension(Device.screenWidth() <= 768 ? screenTenth * 1.1f : screenTenth), (int) Device.scaledDimension(2), 0, 0);

                mBadgeTextView.setLayoutParams(frameLayoutParams);
            }

            String badgeCount;
            if (Messages.get().getUnreadMessages() < 99) {
                badgeCount = String.valueOf(Messages.get().getUnreadMessages());
            }
            else {
                badgeCount = "99+";
            }

            mBadgeTextView.setText(badgeCount);

            if (mLaunchingFromNotification) {
                mLaunchingFromNotification = false;
                clearBackStack();
                changeBottomNavFragment(MoreFragment.newInstance(false, false,false, false, false, true, false, false, false, false, false, false, false, false, -1,-1,-1, -1, -1, -1));
            }
        }
        else {
            if (mBadgeTextView != null && mBadgeTextView.getParent() != null) {
                ViewParent parentView = mBadgeTextView.getParent();
                if (parentView instanceof ViewGroup) {
                    ViewGroup parentViewGroup = (ViewGroup) parentView;
                    parentViewGroup.removeView(mBadgeTextView);
                }
            }
        }
    }

    // save the selected bottom nav item
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_SELECTED_ITEM, mSelectedBottomNavIndex);
    }

    // up button is also known as home indicator press
    @Override
    public boolean onSupportNavigateUp() {
        if (backstackCount() > 0) {
            if (mClearBackStack) {
                mClearBackStack = false;
                clearBackStack();
            }
            else {
                decrementBackStackCounts();
                getSupportFragmentManager().popBackStack();
            }
        }

        return true;
    }

    @Override
    public void onBackStackChanged() {
        // when the back stack is changed, e.g. on a back button press, update the home indicator drawable
        updateHomeAsUpIndicator();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        updateBottomNavBadge();

        EventBus.getDefault().post(new ConfigurationChangedMessage());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetBrandingMessage(Branding.FailedToGetBrandingMessage failedToGetBrandingMessage) {
        Branding.get(BottomNavActivity.this).failedToGetBrandingDialog(BottomNavActivity.this).show();
    }

    public void clearBackStack() {
        while (backstackCount() > 0) {
            decrementBackStackCounts();
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    // show a search field in the action bar and return it
    public EditText useSearchActionBar() {
        mUseSearchActionBar = true;

        View activityRootView = findViewById(android.R.id.content).getRootView();
        View searchToolbarView = getLayoutInflater().inflate(R.layout.custom_action_bar_search, (ViewGroup)activityRootView, false);
        EditText editTextQuery = searchToolbarView.findViewById(R.id.edit_text_query);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.white)));
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(searchToolbarView);
            updateHomeAsUpIndicator();
        }

        return editTextQuery;
    }

    public void useRegularActionBar() {
        mUseSearchActionBar = false;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.qummute_orange)));
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            updateHomeAsUpIndicator();
        }
    }

    private void handleUri(Uri uri) {
        String path = uri != null && uri.getPath() != null ? uri.getPath().toLowerCase() : "";

        // race and event links may carry the event ID as the last path segment
        int eventID = -1;
        if (path.contains("/race_individual/") || path.contains("/race_team/") || path.contains("/event/")) {
            int index = path.lastIndexOf("/");
            if (index != -1 && index + 1 < path.length()) {
                eventID = parseIntParameter(path.substring(index + 1), eventID);
                path = index > 0 ? path.substring(0, index) : path;
            }
        }

        switch (path) {
            case "/auto_record_trips.php":
            case "/trips/auto_record_trips":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    String profileIDStr = uri.getQueryParameter("profileId");
                    int profileID = -1;
                    if (profileIDStr != null) {
                        profileID = parseIntParameter(profileIDStr, profileID);
                    }
                    clearBackStack();
                    changeBottomNavFragment(TripsFragment.newInstance(true, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, profileID, -1, null, null, null, null, -1));
                }
                break;
            }
            case "/nuride/ticket.jsp":
            case "/unsubscribe":
            case "/unsubscribe.php":
            case "/404":
            case "/404.php":
            case "/my_stats":
            case "/more/my_stats":
            case "/coupon.php":
            {
                passIncomingUriToBrowser(uri);
                break;
            }
            case "/race_individual":
            case "/race_individual.php":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();

                    if (eventID < 0) {
                        String raceIDStr = uri.getQueryParameter("eventID");
                        if (raceIDStr != null) {
                            eventID = parseIntParameter(raceIDStr, eventID);
                        }
                    }

                    changeBottomNavFragment(MeFragment.newInstance(null, eventID, 0, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, true, eventID > 0, false, true, false,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/wallet":
            case "/wallet.php":
            {
                if (User.get(this).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, true));
                }
                break;
            }
            case "/volunteer.php":
            case "/account/volunteer":
            case "/volunteer_ride_profile.php":
            {
                if (User.get(this).isLoggedIn()) {
                    clearBackStack();
                    String profileIDStr = uri.getQueryParameter("profileID");
                    int profileID = -1;
                    if (profileIDStr != null) {
                        profileID = parseIntParameter(profileIDStr, profileID);
                    }
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, profileID, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, true, false));
                }
                break;
            }
            case "/trip_profiles.php":
            case "/trips/trip_profiles":
            {
                String tripIDString = uri.getQueryParameter("tripID");
                String operationStr = uri.getQueryParameter("operation");
                String tripProfilePollModeStr = uri.getQueryParameter("m");

                int tripID = -1;
                if (tripIDString != null) {
                    tripID = parseIntParameter(tripIDString, tripID);
                }
                int operationInt = -1;
                if (operationStr != null) {
                    operationInt = parseIntParameter(operationStr, operationInt);
                }
                int tripProfilePollModeInt = -1;
                if (tripProfilePollModeStr != null) {
                    tripProfilePollModeInt = parseIntParameter(tripProfilePollModeStr, tripProfilePollModeInt);
                }

                // operation 19 with a poll mode keeps recording trips
                if (operationInt == 19 && tripProfilePollModeInt > 0) {
                    TripProfiles.get().keepRecordingTrips(getApplication(), tripProfilePollModeInt);
                }

                if (User.get(getApplication()).isLoggedIn()) {
                    TripProfile tripProfileForEdit = null;
                    if (tripID > 0) {
                        tripProfileForEdit = new TripProfile();
                        tripProfileForEdit.setTripProfileId(tripID);
                    }

                    clearBackStack();
                    changeBottomNavFragment(TripsFragment.newInstance(false, false, false, false, false, false, false,
                            false, false, true, false, false, false, false, -1, -1, null, null, tripProfileForEdit, null, operationInt));
                }
                break;
            }
            case "/trip_syncing.php":
            case "/trips/syncing":
            {
                if (User.get(this).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(TripsFragment.newInstance(false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, -1, -1, null, null, null, null, -1));
                }
                break;
            }
            case "/more/commute_calculator":
            case "/commute_calculator":
            case "/commute_calculator.php":
            {
                clearBackStack();
                changeBottomNavFragment(MoreFragment.newInstance(false, false,false, false, false, false, false, false, false, false, false, false, true, false, -1,-1,-1, -1, -1, -1));
                break;
            }
            case "/trip.php":
            case "/trips/trip":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    String tripIDStr = uri.getQueryParameter("tripID");
                    String tripProfileIDStr = uri.getQueryParameter("profileID");
                    String tripPollDateStr = uri.getQueryParameter("date");
                    String tripEditStr = uri.getQueryParameter("edit");

                    int tripIDInt = -1;
                    if (tripIDStr != null) {
                        tripIDInt = parseIntParameter(tripIDStr, tripIDInt);
                    }
                    int tripProfileIDInt = -1;
                    if (tripProfileIDStr != null) {
                        tripProfileIDInt = parseIntParameter(tripProfileIDStr, tripProfileIDInt);
                    }
                    long timeSinceEpoch = -1L;
                    if (tripPollDateStr != null) {
                        timeSinceEpoch = parseLongParameter(tripPollDateStr, timeSinceEpoch);
                    }
                    int tripEditInt = -1;
                    if (tripEditStr != null) {
                        tripEditInt = parseIntParameter(tripEditStr, tripEditInt);
                    }

                    Trip tripDefault = null;
                    TripProfile tripProfileForNewTrip = null;
                    if (tripIDInt > 0) {
                        tripDefault = new Trip();
                        tripDefault.setTripId(tripIDInt);
                    }
                    if (tripProfileIDStr != null && tripProfileIDStr.equalsIgnoreCase("-1")) {
                        // a profile ID of -1 means a new trip profile
                        tripProfileForNewTrip = new TripProfile();
                    } else if (tripProfileIDInt > 0) {
                        tripProfileForNewTrip = new TripProfile();
                        tripProfileForNewTrip.setTripProfileId(tripProfileIDInt);
                    }

                    Date tripPollDate = null;
                    if (timeSinceEpoch > 0) {
                        tripPollDate = new Date(timeSinceEpoch);
                    }

                    // edit=1 or a poll date opens the editing tabs
                    boolean editMode = (tripEditInt == 1 || tripPollDate != null);

                    boolean showTripEditTab = false;
                    boolean showTripProfileEditTab = false;
                    boolean showTripPollEditTab = false;

                    boolean showTripViewTab = false;
                    boolean showTripProfileViewTab = false;

                    if (editMode) {
                        if (tripDefault != null) {
                            showTripEditTab = true;
                        }
                        else if (tripProfileForNewTrip != null) {
                            showTripProfileEditTab = true;
                        }
                        else if (tripPollDate == null) {
                            showTripPollEditTab = true;
                        }
                        else {
                            showTripEditTab = true;
                        }
                    }
                    else {
                        if (tripDefault != null) {
                            showTripViewTab = true;
                        } else if (tripProfileForNewTrip != null) {
                            showTripProfileViewTab = true;
                        } else {
                            // default to creating a new trip for now
                            tripDefault = new Trip();
                            tripPollDate = new Date();

                            showTripEditTab = true;
                        }
                    }

                    clearBackStack();
                    changeBottomNavFragment(TripsFragment.newInstance(false, showTripEditTab, showTripProfileEditTab, showTripPollEditTab, false, showTripViewTab, showTripProfileViewTab, false, false,
                            false, false, false, false, false, -1, -1, null, tripDefault, tripProfileForNewTrip, tripPollDate, -1));
                }
                break;
            }
            case "/account/profile":
            case "/profile.php":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();
                    String profileElementID = uri.getQueryParameter("scrollID");
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                            false, false, false, false, true, "nuriderNameDiv".equalsIgnoreCase(profileElementID),
                            "firstNameDiv".equalsIgnoreCase(profileElementID),
                            "lastNameDiv".equalsIgnoreCase(profileElementID),
                            "genderDiv".equalsIgnoreCase(profileElementID), "smokerDiv".equalsIgnoreCase(profileElementID),
                            "timeZoneDiv".equalsIgnoreCase(profileElementID),
                            "homeAddressDiv".equalsIgnoreCase(profileElementID)
                            || "homeMapDiv".equalsIgnoreCase(profileElementID)
                            || "general_input_1Div".equalsIgnoreCase(profileElementID),
                            "orgNameDiv".equalsIgnoreCase(profileElementID)
                            || "orgInfoDiv".equalsIgnoreCase(profileElementID),
                            "orgWebsiteDiv".equalsIgnoreCase(profileElementID),
                            "orgAddressDiv".equalsIgnoreCase(profileElementID)
                            || "orgMapDiv".equalsIgnoreCase(profileElementID),
                            "baselineDiv".equalsIgnoreCase(profileElementID),
                            "departDiv".equalsIgnoreCase(profileElementID), "returnDiv".equalsIgnoreCase(profileElementID),
                            "criteriaDiv".equalsIgnoreCase(profileElementID),
                            "aboutMeDiv".equalsIgnoreCase(profileElementID), "languages".equalsIgnoreCase(profileElementID),
                            false, false, false, false, false, false, false, false, false, false, false, false));
                }
                break;
            }
            case "/rewards.php":
            case "/reward.php":
            case "/rewards":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();
                    String categoryIDStr = uri.getQueryParameter("category");
                    int categoryID = -1;
                    if (categoryIDStr != null) {
                        categoryID = parseIntParameter(categoryIDStr, categoryID);
                    }

                    if (categoryID > 0) {
                        changeBottomNavFragment(RewardsFragment.newInstance(false, -1, categoryID));
                    } else {
                        String rewardIDStr = uri.getQueryParameter("rewardID");
                        int rewardID = -1;
                        if (rewardIDStr != null) {
                            rewardID = parseIntParameter(rewardIDStr, rewardID);
                        }

                        if (rewardID > 0) {
                            changeBottomNavFragment(RewardsFragment.newInstance(true, rewardID, -1));
                        } else {
                            changeBottomNavFragment(RewardsFragment.newInstance(false, -1, -1));
                        }
                    }
                }
                break;
            }
            case "/points.php":
            case "/trips/points":
            {
                if (User.get(this).isLoggedIn()) {
                    clearBackStack();
                    String tableStr = uri.getQueryParameter("table");
                    int table = 0;
                    if (tableStr != null) {
                        table = parseIntParameter(tableStr, table);
                    }
                    boolean setOverallTrips = false;
                    boolean setDailyTrips = false;
                    boolean setSingleTripDetails = false;
                    switch (table) {
                        case 1:
                            setDailyTrips = true;
                            break;
                        case 2:
                            setSingleTripDetails = true;
                            break;
                        default:
                            setOverallTrips = true;
                    }
                    changeBottomNavFragment(TripsFragment.newInstance(false, false,  false, false, false,false,  false,  false,  false,  false,   setOverallTrips, setDailyTrips,  false,  setSingleTripDetails, -1, -1, null, null, null, null, -1));
                }
                break;
            }
            case "/partner.php":
            case "/more/partner":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();
                    String partnerIDStr = uri.getQueryParameter("partnerID");
                    int partnerID = -1;
                    if (partnerIDStr != null) {
                        partnerID = parseIntParameter(partnerIDStr, partnerID);
                    }
                    changeBottomNavFragment(MoreFragment.newInstance(false, false, false, false, false, false, false,
                            true, false, false, false, false, false, false, -1, -1, partnerID, -1, -1, -1));
                }
                break;
            }
            case "/emails.php":
            case "/account/emails":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, true, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/photo.php":
            case "/account/photo":
            {
                if (User.get(this).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                            false, false, false, true, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/account/vehicles":
            case "/vehicles.php":
            {
                if (User.get(this).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, true, false, false));
                }
                break;
            }
            case "/calendar.php":
            case "/trips/calendar":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();
                    String triPollDateStr = uri.getQueryParameter("date");
                    long timeSinceEpoch = -1L;
                    if (triPollDateStr != null) {
                        timeSinceEpoch = parseLongParameter(triPollDateStr, timeSinceEpoch);
                    }
                    changeBottomNavFragment(TripsFragment.newInstance(false, false, false, false, false, false, false,
                            false, true, false, false, false, false, false, -1, -1,
                            timeSinceEpoch > 0 ? new Date(timeSinceEpoch) : null, null, null, null, -1));
                }
                break;
            }
            case "/do_not_contact.php":
            case "/account/do_not_contact":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, true, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/email_verify.php":
            case "/email_verify":
            {
                String emailVerifyCode = uri.getQueryParameter("c");
                clearBackStack();
                changeBottomNavFragment(MeFragment.newInstance(emailVerifyCode, 0, 0, false, false, false, false, true, false,
                        false, false, false, false, false, false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false));
                break;
            }
            case "/account/contact_info":
            case "/contact_info.php":
            {
                if (User.get(this).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, true, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/trips.php":
            case "/trips/trips":
            {
                if (User.get(this).isLoggedIn()) {
                    clearBackStack();
                    String modeStr = uri.getQueryParameter("mode");
                    int mode = -1;
                    if (modeStr != null) {
                        mode = parseIntParameter(modeStr, mode);
                    }
                    changeBottomNavFragment(TripsFragment.newInstance(false, false, false, false, false, false, false,
                            true, false, false, false, false, false, false, -1, mode, null, null, null, null, -1));
                }
                break;
            }
            case "/supervisor.php":
            case "/account/supervisor":
            {
                if (User.get(this).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, true, false, false, false, false, false));
                }
                break;
            }
            case "/account/racing":
            case "/race.php":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, true, false,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/account/locations":
            case "/locations.php":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                            false, true, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/account/password":
            case "/password.php":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                            false, false, true, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/transit_passes.php":
            case "/transit_passes":
            {
                if (User.get(this).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, true, false, false, false, false));
                }
                break;
            }
            case "/faqs":
            case "/more/faqs":
            case "/faqs.php":
            {
                clearBackStack();
                changeBottomNavFragment(MoreFragment.newInstance(false, false,true, false, false, false, false, false, false, false, false, false, false, false, -1,-1,-1, -1, -1, -1));
                break;
            }
            case "/home.php":
            case "/home":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    String memberIDStr = uri.getQueryParameter("memberID");
                    int memberID = -1;
                    if (memberIDStr != null) {
                        memberID = parseIntParameter(memberIDStr, memberID);
                    }
                    String viewEventsListStr = uri.getQueryParameter("events");
                    boolean viewEventsList = false;
                    if (viewEventsListStr != null) {
                        viewEventsList = Boolean.parseBoolean(viewEventsListStr);
                    }
                    String viewEventIDStr = uri.getQueryParameter("event");
                    int viewEventID = -1;
                    if (viewEventIDStr != null) {
                        viewEventID = parseIntParameter(viewEventIDStr, viewEventID);
                    }
                    String eventRulesStr = uri.getQueryParameter("rules");
                    boolean eventRules = false;
                    if (eventRulesStr != null) {
                        eventRules = Boolean.parseBoolean(eventRulesStr);
                    }
                    String eventLeaderboardStr = uri.getQueryParameter("leaderboard");
                    boolean eventLeaderboard = false;
                    if (eventLeaderboardStr != null) {
                        eventLeaderboard = Boolean.parseBoolean(eventLeaderboardStr);
                    }

                    clearBackStack();

                    if (memberID > 0) {
                        changeBottomNavFragment(MoreFragment.newInstance(false, false,false, false, false, false, true, false, false, false, false, false, false, false, -1,-1,-1, memberID, -1, -1));
                    } else if (viewEventsList) {
                        changeBottomNavFragment(MoreFragment.newInstance(false, false,false, false, false, false, false, false, false, false, false, false, false, false, -1,-1,-1, -1, -1, -1));
                    } else if (viewEventID > 0) {
                        changeBottomNavFragment(MoreFragment.newInstance(false, false,false, false, false, false, false, false, false, true, eventLeaderboard, eventRules, false, false, -1,-1,-1, -1, viewEventID, -1));
                    } else {
                        changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                                false, false, false, false, false, false, false, false, false, false, false, false, false,
                                false, false, false, false, false, false, false, false, false, false, false, false, false,
                                false, false, false, false, false, false, false));
                    }
                }
                break;
            }
            case "/account/login":
            {
                if (User.get(this).isLoggedIn() == false) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, true,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/help.php":
            case "/more/help":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();
                    String topicIDStr = uri.getQueryParameter("topicID");
                    int topicID = -1;
                    if (topicIDStr != null) {
                        topicID = parseIntParameter(topicIDStr, topicID);
                    }
                    changeBottomNavFragment(MoreFragment.newInstance(false, false,false, true, false, false, false, false, false, false, false, false, false, false, topicID,-1,-1, -1, -1, -1));
                }
                break;
            }
            case "/account/register":
            {
                if (User.get(this).isLoggedIn() == false) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                            true, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/legal":
            case "/legal.php":
            case "/more/legal":
            {
                clearBackStack();
                String docStr = uri.getQueryParameter("doc");
                int doc = 0;
                if (docStr != null) {
                    doc = parseIntParameter(docStr, doc);
                }
                changeBottomNavFragment(MoreFragment.newInstance(false, false,false, false, true, false, false, false, false, false, false, false, false, false, -1,-1,-1, -1, -1, doc));
                break;
            }
            case "/race_team.php":
            case "/race_team":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();

                    if (eventID < 0) {
                        String raceIDStr = uri.getQueryParameter("eventID");
                        if (raceIDStr != null) {
                            eventID = parseIntParameter(raceIDStr, eventID);
                        }
                    }

                    changeBottomNavFragment(MeFragment.newInstance(null, eventID, 0, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, true, false, eventID > 0, true, false,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/account/delete_account":
            case "/delete_account.php":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, true, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false));
                }
                break;
            }
            case "/more/contact_us":
            case "/contact_us":
            case "/contact_us.php":
            {
                clearBackStack();
                changeBottomNavFragment(MoreFragment.newInstance(true, false,false, false, false, false, false, false, false, false, false, false, false, false, -1,-1,-1, -1, -1, -1));
                break;
            }
            case "/event":
            {
                clearBackStack();
                if (eventID < 0) {
                    String eventIDStr = uri.getQueryParameter("partnerID");
                    if (eventIDStr != null) {
                        eventID = parseIntParameter(eventIDStr, eventID);
                    }
                }

                String eventRulesStr = uri.getQueryParameter("rules");
                boolean eventRules = (eventRulesStr != null && Boolean.parseBoolean(eventRulesStr));

                String eventLeaderboardStr = uri.getQueryParameter("leaderboard");
                boolean eventLeaderboard = (eventLeaderboardStr != null && Boolean.parseBoolean(eventLeaderboardStr));

                changeBottomNavFragment(MoreFragment.newInstance(false, false, false, false, false, false, false, false, false, true, eventLeaderboard, eventRules, false, false, -1, -1, -1, -1, eventID, -1));
                break;
            }
            case "/oauth.php":
            case "/oauth":
            {
                if (User.get(getApplication()).isLoggedIn()) {
                    String code = uri.getQueryParameter("code");
                    String oAuthToken = uri.getQueryParameter("oauth_token");
                    String stateStr = uri.getQueryParameter("state");
                    String error = uri.getQueryParameter("error");
                    String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                    String accessToken = uri.getQueryParameter("access_token");

                    int oAuthType = 0;
                    if (stateStr != null) {
                        try {
                            oAuthType = Integer.parseInt(stateStr);
                        } catch (NumberFormatException e) {
                            oAuthType = 0;
                        }
                    }

                    // only state 9 passes the oauth_token; every other source passes the code
                    if (oAuthType != 9) {
                        oAuthToken = code;
                    }

                    if (stateStr != null && (oAuthToken != null || error != null)) {
                        TripSyncSettings.get().oAuthCompletedWithSource(this, stateStr, oAuthToken, error, oauthVerifier);
                    }

                    clearBackStack();
                    changeBottomNavFragment(TripsFragment.newInstance(false, false, false, false, false, false, false,
                            false, false, false, false, false, false, false, -1, -1, null, null, null, null, -1));
                }
                break;
            }
            default:
                break;
        }

        // agile trip planner deep link
        boolean agileTPDeep = uri != null && uri.toString().contains("agile_tp=true");

        if (agileTPDeep || path.startsWith("/find")) {
            String pathString = uri.toString();

            clearBackStack();
            Matches.get().getCriteria().resetCriteria();
            boolean goToCarpoolers = false;
            boolean goToVanpools = false;
            boolean goToTransit = false;
            boolean goToBike = false;
            boolean goToWalk = false;
            boolean goToVolunteerProviders = false;
            String query = uri.getQuery();
            if (query != null && query.isEmpty() == false) {
                String queryParams = uri.getQuery();
                String delimiter = "&";
                String [] pairs = queryParams.split(delimiter);
                List<String> listOfPairs = new ArrayList<>(Arrays.asList(pairs));
                if (!listOfPairs.isEmpty()) {
                    Matches.get().setCriteria(getApplicationContext(), listOfPairs);

                    if (pathString.contains("mode=")) {
                        for (String pair : listOfPairs) {
                            List<String> keyPair = Arrays.asList(pair.split("="));
                            if (keyPair.size() == 2) {
                                String key = keyPair.get(0).toLowerCase();
                                String value = keyPair.get(1);
                                if (key.equals("mode")) {
                                    try {
                                        // mode 1 carpool, 2 vanpool, 3 transit, 4 bike, 5 walk, 6 volunteer providers
                                        switch (Integer.parseInt(value)) {
                                            case 1:
                                                goToCarpoolers = true;
                                                break;
                                            case 2:
                                                goToVanpools = true;
                                                break;
                                            case 3:
                                                goToTransit = true;
                                                break;
                                            case 4:
                                                goToBike = true;
                                                break;
                                            case 5:
                                                goToWalk = true;
                                                break;
                                            case 6:
                                                goToVolunteerProviders = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    } catch (Exception e) {
                                        // ignore a mode that is not a number
                                    }
                                }
                            }
                        }
                    }
                }
            }

            BaseFragment currentFragment = currentRidesFragment();
            if (currentFragment instanceof TripPlannerFragment) {
                TripPlannerFragment existingTripPlannerFragment = (TripPlannerFragment) currentFragment;
                existingTripPlannerFragment.setGoToCarpoolers(goToCarpoolers);
                existingTripPlannerFragment.setGoToVanpools(goToVanpools);
                existingTripPlannerFragment.setGoToTransit(goToTransit);
                existingTripPlannerFragment.setGoToBike(goToBike);
                existingTripPlannerFragment.setGoToWalk(goToWalk);
                existingTripPlannerFragment.setGoToVolunteerProviders(goToVolunteerProviders);
                if (!ridesTabSelected()) {
                    changeBottomNavFragment(existingTripPlannerFragment);
                }
            } else {
                changeBottomNavFragment(TripPlannerFragment.newInstance(false, false, goToCarpoolers, goToVanpools, goToTransit, goToBike, goToWalk, goToVolunteerProviders));
            }
        } else {
            String signInStr = uri.getQueryParameter("signin");
            boolean signIn = (signInStr != null && Boolean.parseBoolean(signInStr));

            String joinStr = uri.getQueryParameter("join");
            boolean join = (joinStr != null && Boolean.parseBoolean(joinStr));

            String findRidesStr = uri.getQueryParameter("rides");
            boolean findRides = (findRidesStr != null && Boolean.parseBoolean(findRidesStr));

            String commuteCalculatorStr = uri.getQueryParameter("calculator");
            boolean commuteCalculator = (commuteCalculatorStr != null && Boolean.parseBoolean(commuteCalculatorStr));

            String viewEventsListStr = uri.getQueryParameter("events");
            boolean viewEventsList = (viewEventsListStr != null && Boolean.parseBoolean(viewEventsListStr));

            String viewEventIDStr = uri.getQueryParameter("event");
            int viewEventID = -1;
            if (viewEventIDStr != null) {
                viewEventID = parseIntParameter(viewEventIDStr, viewEventID);
            }

            String eventRulesStr = uri.getQueryParameter("rules");
            boolean eventRules = (eventRulesStr != null && Boolean.parseBoolean(eventRulesStr));

            String eventLeaderboardStr = uri.getQueryParameter("leaderboard");
            boolean eventLeaderboard = (eventLeaderboardStr != null && Boolean.parseBoolean(eventLeaderboardStr));

            if (signIn && User.get(getApplication()).isLoggedIn() == false) {
                clearBackStack();
                changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false, false, false, false, false, true,
                        false, false, false, false, false, false, false));
            } else if (join && User.get(getApplication()).isLoggedIn() == false) {
                clearBackStack();
                changeBottomNavFragment(MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false,
                        true, false, false, false, false, false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false));
            }
            else if (findRides) {
                clearBackStack();
                changeBottomNavFragment(TripPlannerFragment.newInstance(false, false, false, false, false, false, false, false));
            }
            else if (commuteCalculator) {
                clearBackStack();
                changeBottomNavFragment(MoreFragment.newInstance(false, false,false, false, false, false, false, false, false, false, false, false, true, false, -1,-1,-1, -1, -1, -1));
            }
            else if (viewEventsList) {
                clearBackStack();
                changeBottomNavFragment(MoreFragment.newInstance(false, false,false, false, false, false, false, false, false, false, false, false, false, false, -1,-1,-1, -1, -1, -1));
            }
            else if (viewEventID > 0) {
                clearBackStack();
                changeBottomNavFragment(MoreFragment.newInstance(false, false,false, false, false, false, false, false, false, true, eventLeaderboard, eventRules, false, false, -1,-1,-1, -1, viewEventID, -1));
            }
        }
    }

    // parse a numeric deep link value, keeping the fallback when it is not a number
    private int parseIntParameter(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private long parseLongParameter(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void passIncomingUriToBrowser(Uri uri) {
        // send the Uri to the web browser
        Intent navigateToWebBrowser = new Intent(Intent.ACTION_VIEW);
        navigateToWebBrowser.setData(uri);

        // launch the browser in a new task
        navigateToWebBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // try Chrome first, then fall back to the default web browser
        navigateToWebBrowser.setPackage("com.android.chrome");
        try {
            startActivity(navigateToWebBrowser);
        }
        catch (Exception e) {
            navigateToWebBrowser.setPackage(null);
            startActivity(navigateToWebBrowser);
        }
    }

    private int backstackCount() {
        int childInsetBackstackCount = mOverlay2BackstackCount + mOverlayBackstackCount + mInsetBackStackCount;
        if (childInsetBackstackCount > getSupportFragmentManager().getBackStackEntryCount()) {
            // never report more than the fragment manager's back stack holds
            return getSupportFragmentManager().getBackStackEntryCount();
        }

        return childInsetBackstackCount;
    }

    // decrement the second overlay, overlay or inset back stack count, whichever is the first greater than zero
    private void decrementBackStackCounts() {
        if (mOverlay2BackstackCount > 0) {
            mOverlay2BackstackCount--;
            if (mOverlay2BackstackCount == 0) {
                BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1);
                if (baseFragment != null) {
                    baseFragment.onResume();
                }
            }
        }
        else if (mOverlayBackstackCount > 0) {
            mOverlayBackstackCount--;
            if (mOverlayBackstackCount == 0) {
                BaseFragment baseFragment = null;
                if (mRidesFrameLayout.getVisibility() == View.VISIBLE) {
                    baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_rides_tab);
                }
                else if (mTripsFrameLayout.getVisibility() == View.VISIBLE) {
                    baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_trips_tab);
                }
                else if (mRewardsFrameLayout.getVisibility() == View.VISIBLE) {
                    baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_rewards_tab);
                }
                else if (mMeFrameLayout.getVisibility() == View.VISIBLE) {
                    baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_me_tab);
                }
                else if (mMoreFrameLayout.getVisibility() == View.VISIBLE) {
                    baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_more_tab);
                }

                if (baseFragment != null) {
                    baseFragment.onResume();
                }
            }
        }
        else if (mInsetBackStackCount > 0) {
            mInsetBackStackCount--;
        }
    }

    // show a close, search or back arrow home indicator depending on the back stack counts
    private void updateHomeAsUpIndicator() {
        if (getSupportActionBar() != null) {
            if (mOverlay2BackstackCount > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // first overlay shows a close (or search) icon, deeper ones a back arrow
                if (mOverlay2BackstackCount == 1) {
                    if (mUseSearchActionBar) {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.qm_ic_search_black_24dp);
                    } else {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.qm_ic_close_black_24dp);
                    }
                }
                else {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
                }
            }
            else if (mOverlayBackstackCount > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // first overlay shows a close (or search) icon, deeper ones a back arrow
                if (mOverlayBackstackCount == 1) {
                    if (mUseSearchActionBar) {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.qm_ic_search_black_24dp);
                    } else {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.qm_ic_close_black_24dp);
                    }
                }
                else {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
                }
            }
            else {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
                getSupportActionBar().setDisplayHomeAsUpEnabled(mInsetBackStackCount > 0);
            }
        }
    }

    public void changeBottomNavFragment(BaseFragment baseFragment) {
        if (baseFragment == null) {
            return;
        }

        int fragment_id_final = 0;
        if (baseFragment instanceof TripPlannerFragment) {
            mNewBottomFragment = baseFragment;
            fragment_id_final = R.id.action_rides;
        }
        else if (baseFragment instanceof TripsFragment) {
            mNewBottomFragment = baseFragment;
            fragment_id_final = R.id.action_trips;
        }
        else if (baseFragment instanceof RewardsFragment) {
            mNewBottomFragment = baseFragment;
            fragment_id_final = R.id.action_rewards;
        }
        else if (baseFragment instanceof MeFragment) {
            mNewBottomFragment = baseFragment;
            fragment_id_final = R.id.action_me;
        }
        else if (baseFragment instanceof MoreFragment) {
            mNewBottomFragment = baseFragment;
            fragment_id_final = R.id.action_more;
        }

        if (fragment_id_final != 0) {
            final int fragment_id_final_final = fragment_id_final; // effectively final copy for the inner class
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBottomNavigationView.setSelectedItemId(fragment_id_final_final);
                }
            }, 300);
        }
    }

    public boolean updateRidesFragment() {
        return mSelectedBottomNavIndex == 0 && mOverlayBackstackCount == 0;
    }

    public boolean updateTripPlannerFragment() {
        return mSelectedBottomNavIndex == 0 && mOverlayBackstackCount == 0;
    }

    public boolean updateTripsFragment() {
        return mSelectedBottomNavIndex == 1 && mOverlayBackstackCount == 0;
    }

    public boolean updateRewardsFragment() {
        return mSelectedBottomNavIndex == 2 && mOverlayBackstackCount == 0;
    }

    public boolean updateMeFragment() {
        return mSelectedBottomNavIndex == 3 && mOverlayBackstackCount == 0;
    }

    public boolean updateMoreFragment() {
        return mSelectedBottomNavIndex == 4 && mOverlayBackstackCount == 0;
    }

    public void changeFragment(BaseFragment baseFragment) {
        if (baseFragment == null) {
            return;
        }

        // whether a tab fragment gets onResume() called after the transaction
        boolean resumeFragment;
        BaseFragment oldFragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // find an existing fragment with the same tag
        BaseFragment baseFragmentFromTag = (BaseFragment) getSupportFragmentManager().findFragmentByTag(baseFragment.getTAG());

        // container type 3, or type 2 while an overlay is already up, goes into the second overlay; type 2 otherwise into the first overlay
        if (baseFragmentFromTag != null && baseFragmentFromTag.getTAG().equals(baseFragment.getTAG())) {
            if (baseFragment.getFragmentContainerType() == 3 || (baseFragment.getFragmentContainerType() == 2 && mOverlayBackstackCount > 0)) {
                ft.setCustomAnimations(R.anim.fade_in_short_delay, R.anim.zoom_out_fade_out, R.anim.fade_out_even_quicker, R.anim.zoom_in_fade_in);
                ft.replace(R.id.frame_layout_overlay2, baseFragment, baseFragment.getTAG());
                oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay2);
                resumeFragment = true;
            } else if (baseFragment.getFragmentContainerType() == 2) {
                ft.setCustomAnimations(R.anim.fade_in_short_delay, R.anim.zoom_out_fade_out, R.anim.fade_out_even_quicker, R.anim.zoom_in_fade_in);
                ft.replace(R.id.frame_layout_overlay1, baseFragment, baseFragment.getTAG());
                oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1);
                resumeFragment = true;
            } else {
                String tag = baseFragment.getTAG();
                int layoutID = -1;

                switch (tag) {
                    case "QM_RidesFragment": {
                        layoutID = R.id.bnav_frame_layout_rides_tab;
                    }
                    break;
                    case "QM_TripsFragment": {
                        layoutID = R.id.bnav_frame_layout_trips_tab;
                    }
                    break;
                    case "QM_RewardsFragment": {
                        layoutID = R.id.bnav_frame_layout_rewards_tab;
                    }
                    break;
                    case "QM_MeFragment": {
                        layoutID = R.id.bnav_frame_layout_me_tab;
                    }
                    break;
                    case "QM_MoreFragment": {
                        layoutID = R.id.bnav_frame_layout_more_tab;
                    }
                    break;
                    default:
                        break;
                }

                if (layoutID > 0) {
                    oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(layoutID);
                    if (oldFragment != null && oldFragment.equals(baseFragment) == false) {
                        ft.replace(layoutID, baseFragment, baseFragment.getTAG());
                        resumeFragment = false;
                    } else {
                        resumeFragment = true;
                    }
                }
                else {
                    resumeFragment = true;
                    oldFragment = null;
                }
            }
        } else {
            if (baseFragment.getFragmentContainerType() == 3 || (baseFragment.getFragmentContainerType() == 2 && mOverlayBackstackCount > 0)) {
                ft.setCustomAnimations(R.anim.fade_in_short_delay, R.anim.zoom_out_fade_out, R.anim.fade_out_even_quicker, R.anim.zoom_in_fade_in);
                ft.add(R.id.frame_layout_overlay2, baseFragment, baseFragment.getTAG());
                oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay2);
                resumeFragment = true;
            } else if (baseFragment.getFragmentContainerType() == 2) {
                ft.setCustomAnimations(R.anim.fade_in_short_delay, R.anim.zoom_out_fade_out, R.anim.fade_out_even_quicker, R.anim.zoom_in_fade_in);
                ft.add(R.id.frame_layout_overlay1, baseFragment, baseFragment.getTAG());
                oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1);
                resumeFragment = true;
            } else {
                String tag = baseFragment.getTAG();
                int layoutID = -1;

                switch (tag) {
                    case "QM_RidesFragment": {
                        layoutID = R.id.bnav_frame_layout_rides_tab;
                    }
                    break;
                    case "QM_TripsFragment": {
                        layoutID = R.id.bnav_frame_layout_trips_tab;
                    }
                    break;
                    case "QM_RewardsFragment": {
                        layoutID = R.id.bnav_frame_layout_rewards_tab;
                    }
                    break;
                    case "QM_MeFragment": {
                        layoutID = R.id.bnav_frame_layout_me_tab;
                    }
                    break;
                    case "QM_MoreFragment": {
                        layoutID = R.id.bnav_frame_layout_more_tab;
                    }
                    break;
                    default:
                        break;
                }

                if (layoutID > 0) {
                    ft.add(layoutID, baseFragment, baseFragment.getTAG());
                    oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(layoutID);
                    resumeFragment = false;
                }
                else {
                    oldFragment = null;
                    resumeFragment = true;
                }
            }
        }

        if (baseFragment.getFragmentContainerType() == 3 || (baseFragment.getFragmentContainerType() == 2 && mOverlayBackstackCount > 0)) {
            mOverlay2BackstackCount = 1;
            ft.show(baseFragment);
            if (oldFragment != null) {
                ft.hide(oldFragment);
            }
            ft.addToBackStack(null);
            ft.commit();
        } else if (baseFragment.getFragmentContainerType() == 2) {
            mOverlayBackstackCount = 1;
            ft.show(baseFragment);
            if (oldFragment != null) {
                ft.hide(oldFragment);
            }
            ft.addToBackStack(null);
            ft.commit();
        } else {
            mInsetBackStackCount = 0;

            BaseFragment currentRidesFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_rides_tab);
            BaseFragment currentTripsFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_trips_tab);
            BaseFragment currentRewardsFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_rewards_tab);
            BaseFragment currentMeFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_me_tab);
            BaseFragment currentMoreFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_more_tab);
            if (currentRidesFragment != null && currentRidesFragment.equals(baseFragment) == false) {
                ft.hide(currentRidesFragment);
            }
            if (currentTripsFragment != null && currentTripsFragment.equals(baseFragment) == false) {
                ft.hide(currentTripsFragment);
            }
            if (currentRewardsFragment != null && currentRewardsFragment.equals(baseFragment) == false) {
                ft.hide(currentRewardsFragment);
            }
            if (currentMeFragment != null && currentMeFragment.equals(baseFragment) == false) {
                ft.hide(currentMeFragment);
            }
            if (currentMoreFragment != null && currentMoreFragment.equals(baseFragment) == false) {
                ft.hide(currentMoreFragment);
            }
            ft.show(baseFragment);
            ft.commit();
            String tag = baseFragment.getTAG();
            switch (tag) {
                case "QM_RidesFragment": {
                    mRidesFrameLayout.setVisibility(View.VISIBLE);
                    mTripsFrameLayout.setVisibility(View.GONE);
                    mRewardsFrameLayout.setVisibility(View.GONE);
                    mMeFrameLayout.setVisibility(View.GONE);
                    mMoreFrameLayout.setVisibility(View.GONE);
                }
                break;
                case "QM_TripsFragment": {
                    mRidesFrameLayout.setVisibility(View.GONE);
                    mTripsFrameLayout.setVisibility(View.VISIBLE);
                    mRewardsFrameLayout.setVisibility(View.GONE);
                    mMeFrameLayout.setVisibility(View.GONE);
                    mMoreFrameLayout.setVisibility(View.GONE);
                }
                break;
                case "QM_RewardsFragment": {
                    mRidesFrameLayout.setVisibility(View.GONE);
                    mTripsFrameLayout.setVisibility(View.GONE);
                    mRewardsFrameLayout.setVisibility(View.VISIBLE);
                    mMeFrameLayout.setVisibility(View.GONE);
                    mMoreFrameLayout.setVisibility(View.GONE);
                }
                break;
                case "QM_MeFragment": {
                    mRidesFrameLayout.setVisibility(View.GONE);
                    mTripsFrameLayout.setVisibility(View.GONE);
                    mRewardsFrameLayout.setVisibility(View.GONE);
                    mMeFrameLayout.setVisibility(View.VISIBLE);
                    mMoreFrameLayout.setVisibility(View.GONE);
                }
                break;
                case "QM_MoreFragment": {
                    mRidesFrameLayout.setVisibility(View.GONE);
                    mTripsFrameLayout.setVisibility(View.GONE);
                    mRewardsFrameLayout.setVisibility(View.GONE);
                    mMeFrameLayout.setVisibility(View.GONE);
                    mMoreFrameLayout.setVisibility(View.VISIBLE);
                }
                break;
                default:
                    break;
            }

            if (resumeFragment) {
                baseFragment.onResume();
            }
        }

        mNewBottomFragment = null;

        updateHomeAsUpIndicator();
    }

    public void showFragment(BaseFragment baseFragment, boolean overlayStatus) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in,
                R.anim.zoom_out_fade_out_longer,
                R.anim.fade_out,
                R.anim.zoom_in_fade_in_longer);
        if (overlayStatus) {
            if (mOverlay2BackstackCount > 0) {
                mOverlay2BackstackCount++;
                ft.replace(R.id.frame_layout_overlay2, baseFragment);
            }
            else {
                mOverlayBackstackCount++;
                ft.replace(R.id.frame_layout_overlay1, baseFragment);
            }
        }
        else {
            mInsetBackStackCount++;
            if (ridesTabSelected()) {
                ft.replace(R.id.bnav_frame_layout_rides_tab, baseFragment);
            } else if (tripsTabSelected()) {
                ft.replace(R.id.bnav_frame_layout_trips_tab, baseFragment);
            }
            else if (rewardsTabSelected()) {
                ft.replace(R.id.bnav_frame_layout_rewards_tab, baseFragment);
            }
            else if (meTabSelected()) {
                ft.replace(R.id.bnav_frame_layout_me_tab, baseFragment);
            }
            else if (moreTabSelected()) {
                ft.replace(R.id.bnav_frame_layout_more_tab, baseFragment);
            }
        }

        ft.addToBackStack(null); // Add this transaction to the back stack
        ft.commitAllowingStateLoss();
    }

    private void removeBottomNavigationShiftingAndShowText(BottomNavigationView bottomNavigationView) {
        BottomNavigationMenuView bottomNavMenuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        bottomNavMenuView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);

        try {
            Field shiftingMode = bottomNavMenuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(bottomNavMenuView, false);
            shiftingMode.setAccessible(false);

            for (int i = 0; i < bottomNavMenuView.getChildCount(); i++) {
                BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavMenuView.getChildAt(i);
                if (itemView.getItemData() != null) {
                    itemView.setChecked(itemView.getItemData().isChecked());
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public boolean ridesTabSelected() {
        return mRidesFrameLayout.getVisibility() == View.VISIBLE;
    }

    public boolean tripsTabSelected() {
        return mTripsFrameLayout.getVisibility() == View.VISIBLE;
    }

    public boolean rewardsTabSelected() {
        return mRewardsFrameLayout.getVisibility() == View.VISIBLE;
    }

    public boolean meTabSelected() {
        return mMeFrameLayout.getVisibility() == View.VISIBLE;
    }

    public boolean moreTabSelected() {
        return mMoreFrameLayout.getVisibility() == View.VISIBLE;
    }

    public BaseFragment currentRidesFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_rides_tab);
    }

    public BaseFragment currentTripsFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_trips_tab);
    }

    public BaseFragment currentRewardsFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_rewards_tab);
    }

    public BaseFragment currentMeFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_me_tab);
    }

    public BaseFragment currentMoreFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.bnav_frame_layout_more_tab);
    }

    public int getInsetBackStackCount() {
        return mInsetBackStackCount;
    }

    public void setInsetBackStackCount(int insetBackStackCount) {
        this.mInsetBackStackCount = insetBackStackCount;
    }

    public int getOverlayBackstackCount() {
        return mOverlayBackstackCount;
    }

    public void setOverlayBackstackCount(int overlayBackstackCount) {
        this.mOverlayBackstackCount = overlayBackstackCount;
    }

    public int getOverlay2BackstackCount() {
        return mOverlay2BackstackCount;
    }

    public void setOverlay2BackstackCount(int overlay2BackstackCount) {
        this.mOverlay2BackstackCount = overlay2BackstackCount;
    }

    public boolean isClearBackStack() {
        return mClearBackStack;
    }

    public void setClearBackStack(boolean clearBackStack) {
        this.mClearBackStack = clearBackStack;
    }

    public FrameLayout getTripsFrameLayout() {
        return mTripsFrameLayout;
    }

    public FrameLayout getRewardsFrameLayout() {
        return mRewardsFrameLayout;
    }

    public FrameLayout getMeFrameLayout() {
        return mMeFrameLayout;
    }

    public FrameLayout getMoreFrameLayout() {
        return mMoreFrameLayout;
    }

    public static class ConfigurationChangedMessage {
    }
}
