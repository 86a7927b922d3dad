/*
 * Shows a full-screen launch screen, then either displays its welcome text and button or goes
 * straight to BottomNavActivity once branding has been fetched. onResume starts the token and
 * branding requests and reads the saved skip preference and the launch intent's extras. The
 * branding result arrives as an EventBus message on the main thread, and that message triggers the
 * decision in checkToSkipLaunchScreen. The flags set in onRestart and onResume must be in place
 * before that message arrives. Registration in onCreate is paired with unregistration in
 * onDestroy.
 */
package com.peldaria.qummute.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.JWTManager;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LaunchActivity extends BaseActivity {

    private static final String TAG = "QM_" + LaunchActivity.class.getSimpleName();

    private Button mGetStartedButton;
    private TextView mLaunchTextTextView;
    private TextView mLaunchTitleTextView;

    /**
     * True only when the skip preference already existed in default shared preferences at
     * onResume; checkToSkipLaunchScreen reads mSkipLaunchScreen only in that case.
     */
    private boolean mHaveUsersSkipPreference;
    /**
     * Set when the activity is restarted, so a later decision to skip finishes this activity
     * instead of opening BottomNavActivity again.
     */
    private boolean mGoingBackwards;
    private boolean mLaunchingFromNotification;
    private boolean mSkipLaunchScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // Registered here, before onResume starts the branding fetch, so the result message can
        // reach this activity.
        EventBus.getDefault().register(this);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        mLaunchTitleTextView = (TextView) findViewById(R.id.launch_text_title);
        mLaunchTextTextView = (TextView) findViewById(R.id.launch_text_text);
        // Text and button stay hidden until the branding result says the launch screen should be
        // shown.
        mLaunchTitleTextView.setVisibility(View.INVISIBLE);
        mLaunchTextTextView.setVisibility(View.INVISIBLE);

        mGetStartedButton = (Button) findViewById(R.id.get_started_button);
        mGetStartedButton.setVisibility(View.INVISIBLE);
        mGetStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens BottomNavActivity without clearing the task, leaving this screen
                // underneath.
                gotoBottomNavActivity(false);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mGoingBackwards = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both requests run on every resume; the token call passes null and an empty callback, so
        // nothing here waits on it, and only the branding result drives what this screen does
        // next.
        JWTManager.get(this).getValidToken(null, () -> { });
        Branding.get(getApplicationContext()).fetchBranding(getApplicationContext());

        // The contains check separates a preference that was never saved from a saved false, which
        // getBoolean's default alone could not tell apart.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains("User Default Key Preference Skip Launch Screen")) {
            mSkipLaunchScreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("User Default Key Preference Skip Launch Screen", false);
            mHaveUsersSkipPreference = true;
        }

        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Any extra whose key contains "qummute_notification" marks a launch from a
                // notification; it forces mSkipLaunchScreen on and later adds the
                // coming_from_notification extra.
                for (String key : bundle.keySet()){
                    if (key.contains("qummute_notification")) {
                        mLaunchingFromNotification = true;
                        mSkipLaunchScreen = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotBrandingMessage(Branding.GotBrandingMessage message) {
        checkToSkipLaunchScreen();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetBrandingMessage(Branding.FailedToGetBrandingMessage message) {
        Branding.get(this).failedToGetBrandingDialog(this).show();
    }

    /**
     * With a saved preference, true skips (finishing if restarted, otherwise opening
     * BottomNavActivity in a cleared task) and false shows the screen. Without one, the preference
     * is saved as true and the screen is shown, so the next launch that reads it will skip.
     */
    private void checkToSkipLaunchScreen() {
        if (mHaveUsersSkipPreference) {
            if (mSkipLaunchScreen) {
                if (mGoingBackwards) {
                    finish();
                } else {
                    gotoBottomNavActivity(true);
                }
            } else {
                showTextAndButtons();
            }
        } else {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putBoolean("User Default Key Preference Skip Launch Screen", true).apply();
            showTextAndButtons();
        }
    }

    private void showTextAndButtons() {
        mLaunchTitleTextView.setVisibility(View.VISIBLE);
        mLaunchTextTextView.setVisibility(View.VISIBLE);
        mGetStartedButton.setVisibility(View.VISIBLE);

        mLaunchTitleTextView.setText(getString(R.string.welcome_to_company_telecommuting));
        mLaunchTextTextView.setText(getString(R.string.telecommuting_provided_by_company));
    }

    private void gotoBottomNavActivity(boolean closePreviousActivities) {
        Intent newIntent = new Intent(this, BottomNavActivity.class);
        if (closePreviousActivities) {
            // NEW_TASK together with CLEAR_TASK removes this activity and everything beneath it,
            // so Back from BottomNavActivity does not return here.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        if (mLaunchingFromNotification) {
            // Cleared so the notification extra is passed only on the first navigation from this
            // instance.
            mLaunchingFromNotification = false;
            newIntent.putExtra("coming_from_notification", true);
        }
        startActivity(newIntent);
    }
}
