/*
 * Wraps the SolvaRen tracker as one lazily created app-wide instance. initialize builds a
 * low-importance notification channel and the foreground notification, then hands them and this
 * object, as event callback, to the tracker. fetchSolvaRenUserToken gets the tracker's user token
 * from the app's web service, falls back to the one kept in default shared preferences, and reuses
 * a token assigned within the last day. updateTracking starts or stops the tracker from the
 * verified trip profiles, and startTracking only runs with a non-empty token and every permission.
 * Stopping tells the server that tracking is off for this device; clearTracking also empties the
 * token and the tracker's data.
 */
package com.peldaria.qummute.model;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.peldaria.qummute.R;

import de.solvaren.tracker.AutoStartEvent;
import de.solvaren.tracker.AutoStopEvent;
import de.solvaren.tracker.BatteryOptimizationsChangedEvent;
import de.solvaren.tracker.Event;
import de.solvaren.tracker.EventType;
import de.solvaren.tracker.LocationEvent;
import de.solvaren.tracker.SolvaRen;
import de.solvaren.tracker.PowerSaveModeChangedEvent;
import de.solvaren.tracker.Reason;
import de.solvaren.tracker.TransmissionEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Single app-wide wrapper around the SolvaRen tracker. It also registers itself as the tracker's
 * callback, so every tracker event arrives in onEvent.
 */
public class TrackMe implements SolvaRen.Callback {
    private static final String                     TAG = "QM_TrackMe";
    private static final String                     TRACKING_CHANNEL_ID = "tracking_channel";
    private static TrackMe                          sTrackMe = null;
    private SolvaRen                               mSolvaRen;
    /**
     * Time of the last successful token assignment. Null makes the next fetchSolvaRenUserToken go
     * to the network.
     */
    private Date                                    mSolvaRenUserTokenUpdatedDate;
    /**
     * Error of the latest token fetch: reset when a network fetch starts, set on a failed download
     * or when neither server nor preferences give a token, and passed to the fetch callback.
     */
    private Exception                               mErrorGettingSolvaRenToken;

    /**
     * Completion callback of the asynchronous calls here: done gets null on success, or the
     * exception that made the call fail.
     */
    public interface TrackMeCallbackInterface {
        void done(Exception e);
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards; initialize
     * must still be called once before it tracks anything.
     */
    public static TrackMe get() {
        if (sTrackMe == null)
            sTrackMe = new TrackMe();
        return sTrackMe;
    }

    /**
     * Must run before any tracking call. Until then mSolvaRen is null, and tracking(),
     * startTracking and stopTracking do nothing.
     */
    public void initialize(Application application) {
        //Init TrackMe
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // Without a launch activity an empty intent is used, so the notification still gets a
        // content intent, but one that names no activity.
        if (intent == null)
            intent = new Intent();
        // SINGLE_TOP with CLEAR_TOP makes a tap on the notification bring an existing instance of
        // the activity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Recent Android releases demand an explicit mutability flag; UPDATE_CURRENT makes an
        // existing pending intent with request code 0 take this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(application.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) application.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = application.getString(R.string.trackme_background_tracking_channel_name);
        String channelDescription = application.getString(R.string.trackme_background_tracking_channel_description);
        int channelImportance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(TRACKING_CHANNEL_ID, channelName, channelImportance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);
        // Creating a channel whose id already exists makes no second channel; it only updates the
        // name and description.
        notificationManager.createNotificationChannel(channel);

        // The branded name is preferred; a null or empty one falls back to the app_name string
        // resource.
        String appName = Branding.get(application.getApplicationContext()).getAppName();
        if (appName == null || appName.isEmpty()) {
            appName = application.getString(R.string.app_name);
        }

        Notification notification = new NotificationCompat.Builder(application.getApplicationContext(), TRACKING_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(appName)
                .setContentText(application.getString(R.string.trackme_foreground_notification_text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .build();
        // Assigns the raw value 2 to the flags, which replaces every flag the builder set instead
        // of adding to them.
        notification.flags = 2;
        // The field is set before the tracker's initialize, so tracking() and the start and stop
        // methods see the tracker from here on.
        mSolvaRen = SolvaRen.getInstance();
        mSolvaRen.initialize(application, notification, this);
        mSolvaRen.setWifiOnlyDataTransfer(false);
    }

    /**
     * Three checks must all pass: activity recognition, background location and precise location;
     * evaluation stops at the first that fails.
     */
    public boolean hasAllRequiredPermissions(Context context) {
        return physicalActivityOnForThisApp(context) && LocateMe.get(context).backgroundLocationServicesOnForThisApp(context) && LocateMe.get(context).preciseLocationEnabled(context);
    }

    public boolean physicalActivityAvailableOnDevice(Context context) {

        // On an emulator the result is true whatever sensors it reports.
        if (Device.isEmulator()) {
            //don't know how else to debug the emulator online.
            return true;
        }

        // Needs all five motion sensors; a missing sensor service or any absent sensor gives
        // false.
        SensorManager senManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if (senManager != null) {
            boolean hasStepCounterSensor = senManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
            boolean hasAccelerometerSensor =  senManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
            boolean hasGravitySensor = senManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null;
            boolean hasGyroscopeSensor =  senManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
            boolean hasLinearAccelerationSensor =  senManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null;

            return hasStepCounterSensor && hasAccelerometerSensor && hasGravitySensor && hasGyroscopeSensor && hasLinearAccelerationSensor;
        }
        return false;
    }

    public boolean physicalActivityServicesOnForDevice() {
        return true;
    }

    /**
     * Only the runtime ACTIVITY_RECOGNITION grant is checked; whether the hardware exists is
     * answered by physicalActivityAvailableOnDevice.
     */
    public boolean physicalActivityOnForThisApp(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    public Intent fixPhysicalActivityIntent(Context context) {
        //APPLICATION_SETTINGS can't be resolved on some devices; fall back to
        //APPLICATION_DETAILS_SETTINGS, or return null if neither is available.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
        // The package URI points either settings screen at this app, and it stays on the intent
        // when the action is switched below.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        if (componentName == null) {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            componentName = intent.resolveActivity(context.getPackageManager());
            if (componentName == null) {
                return null;
            }
        }
        return intent;
    }

    /**
     * False both before initialize and while the tracker is stopped.
     */
    public boolean tracking() {
        return mSolvaRen != null && mSolvaRen.isTrackingActive();
    }

    public void fetchSolvaRenUserToken(final Context context, final TrackMeCallbackInterface callback) {
        //only refresh the token if there isn't one yet or if it's more than one day old.
        if (mSolvaRen != null
                && mSolvaRen.getUserToken() != null && !mSolvaRen.getUserToken().isEmpty() && mSolvaRenUserTokenUpdatedDate != null
                && (int)((new Date().getTime() - mSolvaRenUserTokenUpdatedDate.getTime()) / 1000) < 60 * 60 * 24) {
            // Age is compared in whole seconds against 86400: a token set 23 hours ago (82800 s)
            // is reused and the callback gets null without a request, while one set 25 hours ago
            // (90000 s) is fetched again.
            callback.done(null);
            return;
        }
        // The listener keeps only the application context, which it uses for preference access.
        final Context appContext = context.getApplicationContext();
        // Cleared for each fetch so an error from an earlier call is not reported again.
        mErrorGettingSolvaRenToken = null;
        WebService webService = new WebService(appContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String jsonString) {
                // Any exception during parsing or assignment, such as malformed JSON, goes to the
                // callback in place of the stored error.
                try {
                    //If there is a problem with SolvaRen password, we assign the previous password (if any).
                    String userTokenOfLastRun = PreferenceManager.getDefaultSharedPreferences(appContext).getString("User Default Key Motion Tag Token", null);

                    //Load SolvaRen Users Password
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // A missing data object, a missing token key and an empty token string all end
                    // up as null here.
                    String userToken;
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data != null) {
                        userToken = data.optString("token", "");
                        if (userToken.isEmpty())
                            userToken = null;
                    }
                    else {
                        userToken = null;
                    }

                    // With a server token the tracker gets it and the time is stamped; preferences
                    // are only rewritten when it differs from the stored token.
                    if (userToken != null) {
                        if (userTokenOfLastRun != null && !userTokenOfLastRun.isEmpty()) {
                            //There is a token of the last run.
                            if (userToken.equals(userTokenOfLastRun)) {
                                //Same token as before, keep the stored one.
                                mSolvaRen.setUserToken(userTokenOfLastRun);
                                mSolvaRenUserTokenUpdatedDate = new Date();
                            }
                            else {
                                mSolvaRen.setUserToken(userToken);
                                mSolvaRenUserTokenUpdatedDate = new Date();
                                //remember the new motion tag users' password.
                                PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("User Default Key Motion Tag Token", userToken).apply();
                            }
                        }
                        else {
                            //No previous token available, so we use the one we got.
                            mSolvaRen.setUserToken(userToken);
                            mSolvaRenUserTokenUpdatedDate = new Date();
                            //remember the new motion tag users' password.
                            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("User Default Key Motion Tag Token", userToken).apply();
                        }
                    }
                    else {
                        //We did not get a token from the webservice
                        if (userTokenOfLastRun != null && !userTokenOfLastRun.isEmpty()) {
                            //There is a token of the last run.
                            mSolvaRen.setUserToken(userTokenOfLastRun);
                        }
                        else {
                            //No previous token available, and we did not get one from the webservice.
                            mSolvaRen.setUserToken("");
                            // Nothing to use at all: timestamp and stored token are cleared and an
                            // exception is reported, so the tracker keeps an empty token and
                            // startTracking will not start it. In the stored-token fallback just
                            // above, the timestamp is left as it was, so that fallback does not
                            // count as a fresh fetch.
                            mSolvaRenUserTokenUpdatedDate = null;
                            PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("User Default Key Motion Tag Token").apply();
                            mErrorGettingSolvaRenToken = new Exception();
                        }
                    }

                    // Null unless the no-token branch above set an error.
                    callback.done(mErrorGettingSolvaRenToken);
                }
                catch (Exception e) {
                    callback.done(e);
                }
            }

            @Override
            public void onDownloadFailed(Exception e) {
                // On a failed request no fallback to the stored token happens, so the tracker
                // keeps the empty token set before the request.
                mErrorGettingSolvaRenToken = e;
                callback.done(e);
            }
        });
        // The token is emptied while the request is pending, so startTracking refuses to start
        // until a token is assigned again.
        if (mSolvaRen != null)
            mSolvaRen.setUserToken("");
        // The request path carries this device's id; the listener above handles the response.
        webService.callQummuteWebservice("/member/tracking/token/" + Device.deviceId, "GET", null, null, null, false, null);
    }

    /**
     * Tells the server that tracking is off for this device, but only for a logged-in user;
     * otherwise the callback gets null at once. The callback may be null.
     */
    public void trackingDisabledOnDevice(Context context, boolean notify, final TrackMeCallbackInterface callback) {
        if (User.get(context).isLoggedIn()) {
            Context appContext = context.getApplicationContext();
            WebService webService = new WebService(appContext);
            webService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String jsonString) {
                    if (callback != null)
                        callback.done(null);
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    if (callback != null)
                        callback.done(e);
                }
            });

            // The flags go as the strings true and false, and client as the string 3.
            Map<String, String> parameters = new HashMap<>();
            parameters.put("notify_member", notify ? "true" : "false");
            parameters.put("tablet", Device.isTablet(context) ? "true" : "false");
            parameters.put("client", String.valueOf(3));

            webService.callQummuteWebservice("/member/tracking/disable/" + Device.deviceId, "PUT", null, parameters, null, false, null);
        }
        else {
            if (callback != null)
                callback.done(null);
        }
    }

    public void checkForTrackingTurnedOffInBackground() {
    }

    //Start/Stop
    public void updateTracking(Context context) {

        //Start tracking on this device, if this tracking profile is for this device. Otherwise, stop.
        boolean startMotion = false;
        // The first profile that is tracking and assigned to this device's id decides; a profile
        // with no tracking device id never matches.
        for (VerifiedTripProfile verifiedTripProfile : VerifiedTripProfiles.get().getProfiles()) {
            if (verifiedTripProfile.isTracking() && verifiedTripProfile.getTrackingDeviceId() != null && verifiedTripProfile.getTrackingDeviceId().equals(Device.deviceId)) {
                startMotion = true;
                break;
            }
        }
        // Either call does nothing when the tracker is already in the wanted state.
        if (startMotion)
            startTracking(context);
        else
            stopTracking(context);
    }

    public void startTracking(Context context) {
        // Does nothing, with no signal to the caller, when the tracker is missing or already
        // running, the token is null or empty, or any required permission is missing.
        if (mSolvaRen != null && !mSolvaRen.isTrackingActive() && mSolvaRen.getUserToken() != null && !mSolvaRen.getUserToken().isEmpty()) {
            if (hasAllRequiredPermissions(context)) {
                mSolvaRen.start();
            }
        }
    }

    public void stopTracking(Context context) {
        // Only an active tracker is stopped, and only then is the server told, without notifying
        // the member and without a callback.
        if (mSolvaRen != null && mSolvaRen.isTrackingActive()) {
            mSolvaRen.stop();
            trackingDisabledOnDevice(context, false, null);
        }
    }

    /**
     * Needs initialize first: unlike the other methods, it uses the tracker with no null check.
     */
    public void clearTracking(Context context, final TrackMeCallbackInterface callback) {
        stopTracking(context);
        mSolvaRenUserTokenUpdatedDate = null;
        // With the token emptied, a later startTracking will not start until a new token is
        // fetched.
        mSolvaRen.setUserToken("");
        // The callback runs once the tracker reports its data cleared; the lambda must return a
        // value, so it returns null.
        mSolvaRen.clearData(() -> {
            if (callback != null)
                callback.done(null);
            return null;
        });
    }

    //Important: the AutoStart/AutoStop events arrive through this callback.
    @Override
    public void onEvent(Event event) {
        // Each branch checks the class as well as the type before casting, so an event whose class
        // does not match its type is skipped instead of throwing ClassCastException.
        if (event.getType().equals(EventType.AUTO_START)) {
            if (event instanceof AutoStartEvent) {
                AutoStartEvent autoStart = (AutoStartEvent) event;
                if (autoStart.getReason() == Reason.RESTART) {
                    //Tracking was turned on again by the system after a restart.
                }
                else if (autoStart.getReason() == Reason.LOCATION_SERVICE) {
                    //User enabled Location Services Switch.
                }
                else if (autoStart.getReason() == Reason.PERMISSION) {
                    //User granted permission to ACTIVITY_RECOGNITION or LOCATION.
                }
                else {
                    //Tracking turned on automatically for another reason.
                }
            }
        }
        else if (event.getType().equals(EventType.AUTO_STOP)) {
            if (event instanceof AutoStopEvent) {
                checkForTrackingTurnedOffInBackground();
                AutoStopEvent autoStop = (AutoStopEvent) event;
                if (autoStop.getReason() == Reason.RESTART) {
                    //Tracking was stopped by the system on a restart.
                }
                else if (autoStop.getReason() == Reason.LOCATION_SERVICE) {
                    //User disabled Location Services Switch.
                }
                else if (autoStop.getReason() == Reason.PERMISSION) {
                    //User denied permission to ACTIVITY_RECOGNITION or LOCATION.
                }
                else {
                    //Tracking turned off automatically for another reason.
                }
            }
        }
        else if (event.getType().equals(EventType.LOCATION)) {
            if (event instanceof LocationEvent) {
                ((LocationEvent) event).getLocation();
            }
        }
        else if (event.getType().equals(EventType.TRANSMISSION_SUCCESS)) {
            if (event instanceof TransmissionEvent.Success) {
                TransmissionEvent.Success transmissionSuccess = (TransmissionEvent.Success) event;
                transmissionSuccess.getTrackedFrom();
                transmissionSuccess.getTrackedTo();
            }
        }
        else if (event.getType().equals(EventType.TRANSMISSION_ERROR)) {
            if (event instanceof TransmissionEvent.Error) {
                TransmissionEvent.Error transmissionError = (TransmissionEvent.Error) event;
                transmissionError.getErrorCode();
                transmissionError.getErrorMessage();
            }
        }
        else if (event.getType().equals(EventType.BATTERY_OPTIMIZATIONS_CHANGED)) {
            if (event instanceof BatteryOptimizationsChangedEvent) {
                //nothing to do.
            }
        }
        else if (event.getType().equals(EventType.POWER_SAVE_MODE_CHANGED)) {
            if (event instanceof PowerSaveModeChangedEvent) {
                //nothing to do.
            }
        }
    }
}
