/*
 * Holds one shared record of the member's sync services, keyed by source numbers 2, 8, 9, 10 and
 * 11, and calls the server's /member/tripsync paths. fetchSettings rebuilds all five slots from
 * the server list. Disconnect and update change one slot in place, and completing a sign-in sends
 * a connect call and then fetches again. Results never come back through callbacks: each call
 * posts a message on the default EventBus, and screens read the getters once it arrives. Only
 * fetchSettings guards against overlap, through mGettingTripSyncSettings, which both of its
 * outcomes reset before posting.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide state of the member's trip sync services (Strava 2, Love to Ride 8, Garmin 9,
 * Fitbit 10, Carma 11): which the region offers, which are connected, and the connect, disconnect
 * and update-trips calls. A service the server does not list stays null.
 */
public class TripSyncSettings {

    /**
     * Created on the first get and kept for the life of the process.
     */
    private static TripSyncSettings sTripSyncSettings;

    /**
     * Each slot is null until a fetch lists that source, and a later fetch that omits the source
     * sets it back to null.
     */
    private TripSyncSetting mStrava;
    private TripSyncSetting mLoveToRide;
    private TripSyncSetting mGarmin;
    private TripSyncSetting mFitbit;
    private TripSyncSetting mCarma;
    /**
     * Trip counts from the last update call for that source, 0 until one succeeds; a failed update
     * keeps the previous count.
     */
    private int mStravaTripsSynced;
    private int mFitbitTripsSynced;
    private int mCarmaTripsSynced;
    /**
     * True from the start of fetchSettings until its listener finishes; a second fetch in that
     * window returns at once.
     */
    private boolean mGettingTripSyncSettings;
    private Exception mErrorFetchingTripSyncSettings;
    /**
     * Time of the last successful fetch; a failed fetch leaves it as it was.
     */
    private Date mUpdatedDate;
    /**
     * Text of the last sign-in failure, kept until clearOAuthErrorMessage or the next failure.
     */
    private String mOAuthErrorMessage;

    public static TripSyncSettings get() {
        if (sTripSyncSettings == null)
            sTripSyncSettings = new TripSyncSettings();
        return sTripSyncSettings;
    }

    private TripSyncSettings() {
    }

    /**
     * Ignored while a fetch is in flight. Posts GotTripSyncSettingsMessage or
     * FailedToGetTripSyncSettingsMessage; a failure keeps the earlier settings.
     */
    public void fetchSettings(final Context context) {
        // An overlapping call is dropped, not queued; its caller hears the outcome through the
        // running fetch's message.
        if (mGettingTripSyncSettings)
            return;
        mGettingTripSyncSettings = true;
        // Cleared up front so a success does not report an error from an earlier fetch.
        mErrorFetchingTripSyncSettings = null;
        final Context appContext = context.getApplicationContext();
        WebService webService = new WebService(appContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    // If getJSONArray throws, saving is never reached and the earlier slots stay
                    // as they were.
                    saveSettingsFromJSONArray(appContext, new JSONObject(data).getJSONArray("data"));
                    mUpdatedDate = new Date();
                    // Cleared before posting, so a receiver that fetches again on this message is
                    // not turned away by the guard.
                    mGettingTripSyncSettings = false;
                    EventBus.getDefault().post(new GotTripSyncSettingsMessage());
                } catch (Exception exception) {
                    // Parse errors take the same path as a failed download: the error is kept, the
                    // flag is cleared and the failure message is posted.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mErrorFetchingTripSyncSettings = exception;
                mGettingTripSyncSettings = false;
                EventBus.getDefault().post(new FailedToGetTripSyncSettingsMessage());
            }
        });
        webService.callQummuteWebservice("/member/tripsync", "GET", null, null, null, false, null);
    }

    /**
     * Each entry names its "source"; unknown sources are skipped and unlisted ones become null.
     */
    void saveSettingsFromJSONArray(Context context, JSONArray array) {
        // Locals collect the new slots so that all five fields change together at the end. If two
        // entries name the same source, the later one wins.
        TripSyncSetting strava = null, loveToRide = null, garmin = null, fitbit = null, carma = null;
        // A null array counts as empty, so all five slots become null.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null)
                continue;
            // An entry without "source" is built with 0, which matches no case below.
            TripSyncSetting setting = new TripSyncSetting(context, object.optInt("source", 0));
            setting.saveTripSyncSettingFromJSONObject(object);
            switch (setting.getSource()) {
                case 2:
                    strava = setting;
                    break;
                case 8:
                    loveToRide = setting;
                    break;
                case 9:
                    garmin = setting;
                    break;
                case 10:
                    fitbit = setting;
                    break;
                case 11:
                    carma = setting;
                    break;
                default:
                    break;
            }
        }
        // All five are assigned, including nulls, so a source missing from this answer no longer
        // shows its old setting.
        mStrava = strava;
        mLoveToRide = loveToRide;
        mGarmin = garmin;
        mFitbit = fitbit;
        mCarma = carma;
    }

    /**
     * Same as fetchSettings, including the in-flight guard.
     */
    public void refreshSettings(Context context) {
        fetchSettings(context);
    }

    /**
     * The end of a service's sign-in page: the state names the source. An error from the service
     * ends it at once; otherwise the code (or Garmin's token and verifier) is handed to the server.
     * Either way a failure keeps its text for getOAuthErrorMessage and posts
     * TripSyncSettingsAuthorizationFailedMessage; success posts AddedSyncedTripsMessage and fetches
     * the settings again.
     */
    public void oAuthCompletedWithSource(final Context context, String state, String token, String error, String oauthVerifier) {
        // An empty error string counts as no error.
        if (error != null && !error.isEmpty()) {
            authorizationFailed(error);
            return;
        }
        final Context appContext = context.getApplicationContext();
        WebService webService = new WebService(appContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                EventBus.getDefault().post(new AddedSyncedTripsMessage());
                fetchSettings(appContext);
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                // An exception may carry no message, so this falls back to toString, which keeps
                // the stored text non-null.
                authorizationFailed(exception.getMessage() != null ? exception.getMessage() : exception.toString());
            }
        });
        Map<String, String> parameters = new HashMap<>();
        // The code is always sent, as an empty string when token is null; the verifier is sent
        // only when given.
        parameters.put("code", token != null ? token : "");
        if (oauthVerifier != null)
            parameters.put("oauth_verifier", oauthVerifier);
        // state goes into the path as given; for example, state "2" gives
        // /member/tripsync/2/connect.
        webService.callQummuteWebservice("/member/tripsync/" + state + "/connect", "POST", null, null, parameters, false, null);
    }

    /**
     * Shared by an error reported at once and by a failed connect call; neither outcome fetches
     * the settings again.
     */
    private void authorizationFailed(String message) {
        mOAuthErrorMessage = message;
        EventBus.getDefault().post(new TripSyncSettingsAuthorizationFailedMessage());
    }

    /**
     * Each disconnect helper pairs a source number with its own done and failed message types, so
     * receivers can tell the services apart.
     */
    public void disconnectFromStrava(Context context) {
        disconnect(context, 2, new DisconnectedFromStravaMessage(), new FailedToDisconnectFromStravaMessage());
    }

    public void disconnectFromLoveToRide(Context context) {
        disconnect(context, 8, new DisconnectedFromLoveToRideMessage(), new FailedToDisconnectFromLoveToRideMessage());
    }

    public void disconnectFromGarmin(Context context) {
        disconnect(context, 9, new DisconnectedFromGarminMessage(), new FailedToDisconnectFromGarminMessage());
    }

    public void disconnectFromFitbit(Context context) {
        disconnect(context, 10, new DisconnectedFromFitbitMessage(), new FailedToDisconnectFromFitbitMessage());
    }

    public void disconnectFromCarma(Context context) {
        disconnect(context, 11, new DisconnectedFromCarmaMessage(), new FailedToDisconnectFromCarmaMessage());
    }

    /**
     * On success the service shows as not connected.
     */
    private void disconnect(Context context, final int source, final Object doneMessage, final Object failedMessage) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                // Only the local connected flag changes and nothing is fetched. A null slot is
                // skipped, but the done message is still posted.
                TripSyncSetting setting = settingForSource(source);
                if (setting != null)
                    setting.setConnected(false);
                EventBus.getDefault().post(doneMessage);
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                EventBus.getDefault().post(failedMessage);
            }
        });
        // The POST carries an empty parameter map, and the source number in the path is the only
        // input. For example, 11 gives /member/tripsync/11/disconnect.
        webService.callQummuteWebservice("/member/tripsync/" + source + "/disconnect", "POST", null, null, new HashMap<String, String>(), false, null);
    }

    /**
     * Update helpers exist for sources 2, 10 and 11 only.
     */
    public void updateStravaTrips(Context context) {
        updateTrips(context, 2, new UpdatedStravaTripsMessage(), new FailedToUpdateStravaTripsMessage());
    }

    public void updateFitbitTrips(Context context) {
        updateTrips(context, 10, new UpdatedFitbitTripsMessage(), new FailedToUpdateFitbitTripsMessage());
    }

    public void updateCarmaTrips(Context context) {
        updateTrips(context, 11, new UpdatedCarmaTripsMessage(), new FailedToUpdateCarmaTripsMessage());
    }

    /**
     * Asks the server to pull the service's new trips; the answer's "trips" is how many it added
     * (getStravaTripsSynced ...). Added trips also post AddedSyncedTripsMessage.
     */
    private void updateTrips(Context context, final int source, final Object doneMessage, final Object failedMessage) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    // A missing "trips" counts as 0.
                    int trips = new JSONObject(data).getJSONObject("data").optInt("trips", 0);
                    // The callers here pass only 2, 10 or 11, so the last branch stores the count
                    // for source 11.
                    if (source == 2)
                        mStravaTripsSynced = trips;
                    else if (source == 10)
                        mFitbitTripsSynced = trips;
                    else
                        mCarmaTripsSynced = trips;
                    TripSyncSetting setting = settingForSource(source);
                    // The slot's date is stamped only on success, and only when the slot exists.
                    if (setting != null)
                        setting.setUpdatedDate(new Date());
                    EventBus.getDefault().post(doneMessage);
                    // For example, trips 3 posts both the done message and
                    // AddedSyncedTripsMessage, while trips 0 posts only the done message.
                    if (trips > 0)
                        EventBus.getDefault().post(new AddedSyncedTripsMessage());
                } catch (Exception exception) {
                    // A parse failure posts the failed message and leaves the counts and dates as
                    // they were.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                EventBus.getDefault().post(failedMessage);
            }
        });
        webService.callQummuteWebservice("/member/tripsync/" + source + "/update", "POST", null, null, new HashMap<String, String>(), false, null);
    }

    /**
     * Unknown numbers give null, and so does a slot that the last fetch left empty.
     */
    private TripSyncSetting settingForSource(int source) {
        switch (source) {
            case 2:
                return mStrava;
            case 8:
                return mLoveToRide;
            case 9:
                return mGarmin;
            case 10:
                return mFitbit;
            case 11:
                return mCarma;
            default:
                return null;
        }
    }

    public TripSyncSetting getStrava() {
        return mStrava;
    }

    public TripSyncSetting getLoveToRide() {
        return mLoveToRide;
    }

    public TripSyncSetting getGarmin() {
        return mGarmin;
    }

    public TripSyncSetting getFitbit() {
        return mFitbit;
    }

    public TripSyncSetting getCarma() {
        return mCarma;
    }

    public int getStravaTripsSynced() {
        return mStravaTripsSynced;
    }

    public int getFitbitTripsSynced() {
        return mFitbitTripsSynced;
    }

    public int getCarmaTripsSynced() {
        return mCarmaTripsSynced;
    }

    public boolean isGettingTripSyncSettings() {
        return mGettingTripSyncSettings;
    }

    public Exception getErrorFetchingTripSyncSettings() {
        return mErrorFetchingTripSyncSettings;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public String getOAuthErrorMessage() {
        return mOAuthErrorMessage;
    }

    /**
     * After this, getOAuthErrorMessage returns null until the next sign-in failure.
     */
    public void clearOAuthErrorMessage() {
        mOAuthErrorMessage = null;
    }

    /**
     * The message types are empty markers: receivers tell outcomes apart by class and read the
     * state from the getters.
     */
    public static class GotTripSyncSettingsMessage {
    }

    public static class FailedToGetTripSyncSettingsMessage {
    }

    public static class TripSyncSettingsAuthorizationFailedMessage {
    }

    public static class AddedSyncedTripsMessage {
    }

    public static class DisconnectedFromStravaMessage {
    }

    public static class FailedToDisconnectFromStravaMessage {
    }

    public static class DisconnectedFromLoveToRideMessage {
    }

    public static class FailedToDisconnectFromLoveToRideMessage {
    }

    public static class DisconnectedFromGarminMessage {
    }

    public static class FailedToDisconnectFromGarminMessage {
    }

    public static class DisconnectedFromFitbitMessage {
    }

    public static class FailedToDisconnectFromFitbitMessage {
    }

    public static class DisconnectedFromCarmaMessage {
    }

    public static class FailedToDisconnectFromCarmaMessage {
    }

    public static class UpdatedStravaTripsMessage {
    }

    public static class FailedToUpdateStravaTripsMessage {
    }

    public static class UpdatedFitbitTripsMessage {
    }

    public static class FailedToUpdateFitbitTripsMessage {
    }

    public static class UpdatedCarmaTripsMessage {
    }

    public static class FailedToUpdateCarmaTripsMessage {
    }
}
