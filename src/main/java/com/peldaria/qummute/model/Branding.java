/*
 * Keeps one process-wide set of brand settings and keeps it in step with the default shared
 * preferences and a server endpoint. The first call to get builds the instance. Values that come
 * from the server are read back from preferences saved by an earlier fetch. A fixed block of
 * flags, rideshare limit, time zone id and map center is chosen from the last segment of the
 * package name. fetchBranding asks for fresh values: on success saveBrandingFromJSONObject
 * overwrites the fields, writes most of them back to preferences and posts GotBrandingMessage on
 * the EventBus; on any failure the error is stored and FailedToGetBrandingMessage is posted one
 * second later.
 */
package com.peldaria.qummute.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.peldaria.qummute.R;

import java.net.URL;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

// Singleton holding the app's brand settings
public class Branding {

    private static final String TAG = "QM_Branding";

    /**
     * Derived values, never read from storage: updateBrandSettings recomputes them from mAppName
     * and mOperatingRegionId, so any new code that changes either of those fields must call it
     * afterwards or these two go stale.
     */
    private boolean mHaveBranding;
    private boolean mBranded;

    /**
     * Server-driven values: the constructor restores them from preferences, and
     * saveBrandingFromJSONObject replaces them after each successful fetch.
     */
    private String mAppName;
    private int mOperatingRegionId;
    private String mAppWebsite;
    private String mWebsite;
    private boolean mAllowCobrand1;
    private boolean mAllowCobrand2;
    private final boolean mShowAboutUs;
    private String mSenderEmail;
    private String mContactEmail;
    private String mContactWebsite;
    private int mPrimaryColor;
    private int mTintColor;
    private String mTintColorHexString;
    private int mTintLightColor;
    private int mSecondaryColor;
    private int mTableIconBlueColor;
    private int mTableIconYellowColor;
    private int mLocationColor;
    private int mRouteColor;
    private String mAppStoreAppId;
    private String mAppStoreWebsite;
    private URL mAppStoreURL;
    private URL mAppStoreReviewURL;
    private List<String> mTransitApps;

    /**
     * Fixed for the build: each is final and assigned once by the package-name switch in the
     * constructor, so a fetch never changes them.
     */
    private final boolean mForceModeSelection;
    private final boolean mUseOpenTripPlanner;
    private final boolean mUseOTP2;
    private final boolean mUseGooglePay;
    private final boolean mUseGenericHolidayIcon;

    /**
     * The map's starting center and zoom come only from the package-name switch; the server
     * response has no say in them.
     */
    private final double mMapCenterLat;
    private final double mMapCenterLng;
    private final float mMapCenterZoom;

    private String mERHGRHName;
    private int mERHGRHId;
    /**
     * Window for recording trips, in days each way; 30 unless preferences or the server supply
     * another value.
     */
    private int mDaysBackToRecordTrip;
    private int mDaysFwdToRecordTrip;

    private boolean mBrownBag;
    private boolean mScooter;
    private boolean mCompressedWorkWeek;
    private boolean mDriveAlone;
    private boolean mVolunteerProviderFiltering;
    private boolean mCommuteOnly;
    private boolean mNonBinary;
    private boolean mGreenMode;
    private boolean mUsePersonalDashboard;
    private boolean mUseBadges;
    private boolean mTripTracking;
    private boolean mCovidInfo;
    private boolean mRecordTripTime;
    private String mPrintCalendarPage;
    private boolean mEventsDestinations;
    private boolean mOneTimeTrips;
    private boolean mSchoolPool;
    private final int mMaxRideshareTravelers;
    private boolean mHasPartnerOrgs;
    /**
     * Set only from the server's "on_the_way" key and not written to preferences, so it reads
     * false after a fresh start until a fetch succeeds.
     */
    private boolean mUseGooglePlacesNew;

    private final int mTimeZoneId;

    /**
     * Held only in memory: filled from the server response but not saved to preferences, so both
     * are null after a fresh start until a fetch succeeds.
     */
    private String mGoogleSDKKey;
    private String mGoogleAPIKey;

    /**
     * Created by the first fetchBranding call and reused by later ones; transient keeps it out of
     * Java serialization of this object.
     */
    private transient WebService mWebService;
    /**
     * Null before any fetch and cleared at the start of each one; failedToGetBranding sets it.
     */
    private Exception mErrorFetchingBranding;

    /**
     * Cache filled lazily by getWelcomeRegion once a match is found.
     */
    private WelcomeRegion mWelcomeRegion;

    private static Branding sBranding;

    /**
     * Lazily creates the single instance. Only the first caller's context is used, and the
     * constructor keeps just its application context, so passing an Activity does not tie the
     * instance to that Activity's lifetime.
     */
    public static Branding get(Context c) {
        if (sBranding == null) {
            sBranding = new Branding(c);
        }
        return sBranding;
    }

    /**
     * Builds state in two passes: server-driven values come from preferences, and build-fixed
     * values come from the package name. The derived flags are computed last.
     */
    private Branding(Context context) {
        // The application context outlives any Activity, so it is the one used for preferences.
        Context c = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // These defaults describe an install that has never fetched: strings null, region id 0 (so
        // isBranded is false), record-trip windows of 30 days, and the non-binary flag true.
        if (prefs != null) {
            this.mAppName = prefs.getString("User Default Key Brand App Name", null);
            this.mOperatingRegionId = prefs.getInt("User Default Key Brand Id", 0);
            this.mAppWebsite = prefs.getString("User Default Key Brand App Website", null);
            this.mWebsite = prefs.getString("User Default Key Brand Website", null);
            this.mAllowCobrand1 = prefs.getBoolean("User Default Key Brand Allow Cobrand 1", false);
            this.mAllowCobrand2 = prefs.getBoolean("User Default Key Brand Allow Cobrand 2", false);
            this.mSenderEmail = prefs.getString("User Default Key Brand Sender Email", null);
            this.mContactEmail = prefs.getString("User Default Key Brand Contact Email", null);
            this.mContactWebsite = prefs.getString("User Default Key Brand Contact Website", null);
            this.mERHGRHName = prefs.getString("User Default Key Brand ERH/GRH Name", null);
            this.mERHGRHId = prefs.getInt("User Default Key Brand ERH/GRH Id", 0);
            this.mAppStoreAppId = prefs.getString("User Default Key Brand App Store App Id", null);
            this.mAppStoreWebsite = prefs.getString("User Default Key Brand App Store Website", null);
            this.mDaysBackToRecordTrip = prefs.getInt("User Default Key Brand Days Back Record Trip", 30);
            this.mDaysFwdToRecordTrip = prefs.getInt("User Default Key Brand Days Forward Record Trip", 30);
            this.mBrownBag = prefs.getBoolean("User Default Key Brand Brown Bag", false);
            this.mScooter = prefs.getBoolean("User Default Key Brand Scooter", false);
            this.mCompressedWorkWeek = prefs.getBoolean("User Default Key Brand Compressed Work Week", false);
            this.mDriveAlone = prefs.getBoolean("User Default Key Brand Drive Alone", false);
            this.mVolunteerProviderFiltering = prefs.getBoolean("User Default Key Brand Volunteer Provider Filtering", false);
            this.mCommuteOnly = prefs.getBoolean("User Default Key Brand Commute Only", false);
            this.mNonBinary = prefs.getBoolean("User Default Key Brand Non Binary", true);
            this.mGreenMode = prefs.getBoolean("User Default Key Brand Green Mode", false);
            this.mUsePersonalDashboard = prefs.getBoolean("User Default Key Brand Use Personal Dashboard", false);
            this.mUseBadges = prefs.getBoolean("User Default Key Brand Use Badges", false);
            this.mTripTracking = prefs.getBoolean("User Default Key Brand Trip Tracking", false);
            this.mCovidInfo = prefs.getBoolean("User Default Key Brand Covid Info", false);
            this.mRecordTripTime = prefs.getBoolean("User Default Key Brand Record Trip Time", false);
            this.mPrintCalendarPage = prefs.getString("User Default Key Brand Print Calendar Page", null);
            this.mEventsDestinations = prefs.getBoolean("User Default Key Brand Events Destinations", false);
            this.mOneTimeTrips = prefs.getBoolean("User Default Key Brand One Time Trips", false);
            this.mSchoolPool = prefs.getBoolean("User Default Key Brand School Pool", false);
            // Each key string must match, character for character, the key written in
            // saveBrandingFromJSONObject, or the saved value is never read back.
            this.mHasPartnerOrgs = prefs.getBoolean("User Default Key Brand Parnter Orgs", false);
        }

        // Per-brand feature and map settings, keyed by the last part of the package name
        String[] brandURLParts = c.getPackageName().split("\\.");
        // The last dot-separated segment, lowercased, picks the brand. For example
        // "com.example.Demo" splits into three parts and gives "demo", so the match ignores letter
        // case.
        switch (brandURLParts[brandURLParts.length -1].toLowerCase()) {
            // Every branch must assign all nine final fields; Java's definite-assignment rule
            // rejects the constructor if one is missed, so a new brand needs a complete block
            // ending in break.
            case "smarttrips":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 35.9641;
                this.mMapCenterLng = -83.9202;
                this.mMapCenterZoom = 10.0f;
                break;

            case "sharearide":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 39.9804;
                this.mMapCenterLng = -75.1559;
                // An int literal such as 9 widens to 9.0f for the float zoom field.
                this.mMapCenterZoom = 9;
                break;

            case "baystatecommute":
                this.mShowAboutUs = false;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 42.351;
                this.mMapCenterLng = -71.205;
                this.mMapCenterZoom = 9;
                break;

            case "commutepa":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = true;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 40.25;
                this.mMapCenterLng = -76.45;
                this.mMapCenterZoom = 8.4f;
                break;

            case "commuteva":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = true;
                this.mUseGooglePay = false;
                this.mUseOTP2 = true;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 37.5416;
                this.mMapCenterLng = -78.4667;
                this.mMapCenterZoom = 7.0f;
                break;

            case "wayfindertn":
                this.mShowAboutUs = false;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 3;

                this.mMapCenterLat = 35.83;
                this.mMapCenterLng = -86.7;
                this.mMapCenterZoom = 6.3f;
                break;

            case "tryparkingit":
                this.mShowAboutUs = false;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 3;

                this.mMapCenterLat = 32.77;
                this.mMapCenterLng = -97.02;
                this.mMapCenterZoom = 9.0f;
                break;

            case "govermont":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = true;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 43.9;
                this.mMapCenterLng = -72.4635;
                this.mMapCenterZoom = 7.6f;
                break;

            case "rideon":
                this.mShowAboutUs = false;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 30;
                this.mMapCenterLng = -84.43;
                this.mMapCenterZoom = 8.0f;
                break;

            case "tompkinsscout":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 42.4429;
                this.mMapCenterLng = -76.5014;
                this.mMapCenterZoom = 10.0f;
                break;

            case "getdowntown":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 42.283;
                this.mMapCenterLng = -83.7447;
                this.mMapCenterZoom = 11.5f;
                break;

            case "commutesmart":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = true;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                // The only branch that limits rideshare travelers to 4; all others use 15.
                this.mMaxRideshareTravelers = 4;
                this.mTimeZoneId = 3;

                this.mMapCenterLat = 33.07;
                this.mMapCenterLng = -86.81;
                this.mMapCenterZoom = 7.0f;
                break;

            case "commuteinfo":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = true;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 40.4;
                this.mMapCenterLng = -79.95;
                this.mMapCenterZoom = 9.0f;
                break;

            case "ridesharede":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 39.14;
                this.mMapCenterLng = -75.49;
                this.mMapCenterZoom = 8.25f;
                break;

            case "beachgo":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 6;

                this.mMapCenterLat = 33.7839;
                this.mMapCenterLng = -118.114;
                this.mMapCenterZoom = 10.5f;
                break;

            case "crri":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 41.66;
                this.mMapCenterLng = -71.53;
                this.mMapCenterZoom = 9.2f;
                break;

            case "csnh":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = true;
                this.mUseGooglePay = true;
                this.mUseOTP2 = true;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 44;
                this.mMapCenterLng = -71.5;
                this.mMapCenterZoom = 7.0f;
                break;

            case "catma":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = true;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 44.46;
                this.mMapCenterLng = -73.1;
                this.mMapCenterZoom = 10.0f;
                break;

            case "go574":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 41.6763;
                this.mMapCenterLng = -86.2508;
                this.mMapCenterZoom = 9.5f;
                break;

            case "gomaine":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = true;
                this.mUseGooglePay = true;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 45;
                this.mMapCenterLng = -69;
                this.mMapCenterZoom = 6.7f;
                break;

            case "westmichiganrides":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 42.96;
                this.mMapCenterLng = -85.79;
                this.mMapCenterZoom = 9.3f;
                break;

            case "commuteconnector":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 27.17;
                this.mMapCenterLng = -82.3;
                this.mMapCenterZoom = 9.0f;
                break;

            case "riderollstroll":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = true;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 28.13;
                this.mMapCenterLng = -81.63;
                this.mMapCenterZoom = 7.0f;
                break;

            case "alamocommutes":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 3;

                this.mMapCenterLat = 29.4239;
                this.mMapCenterLng = -98.4935;
                this.mMapCenterZoom = 9.5f;
                break;

            case "commuterconnect":
                this.mShowAboutUs = false;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = true;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 42.37;
                this.mMapCenterLng = -83.38;
                this.mMapCenterZoom = 9.0f;
                break;

            case "staniscruise":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = true;
                this.mUseGooglePay = true;
                this.mUseOTP2 = true;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 6;

                this.mMapCenterLat = 37.64;
                this.mMapCenterLng = -120.996;
                this.mMapCenterZoom = 10;
                break;

            case "ctrides":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = true;
                this.mUseGooglePay = true;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 41.56;
                this.mMapCenterLng = -72.6768;
                this.mMapCenterZoom = 8.0f;
                break;

            case "rethink":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = true;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 28.72;
                this.mMapCenterLng = -81.1;
                this.mMapCenterZoom = 9.0f;
                break;

            case "waytogo":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 3;

                this.mMapCenterLat = 39.099;
                this.mMapCenterLng = -94.582;
                this.mMapCenterZoom = 10.0f;
                break;

            case "clubride":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 6;

                this.mMapCenterLat = 36.17;
                this.mMapCenterLng = -115.14;
                this.mMapCenterZoom = 10.0f;
                break;

            case "norcalgo":
                this.mShowAboutUs = true;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 6;

                this.mMapCenterLat = 38.5781;
                this.mMapCenterLng = -121.494;
                this.mMapCenterZoom = 9.0f;
                break;

            // Any package name not listed above falls here: About Us hidden and a wide map view at
            // zoom 3.
            default:
                this.mShowAboutUs = false;
                this.mForceModeSelection = true;
                this.mUseOpenTripPlanner = false;
                this.mUseGooglePay = false;
                this.mUseOTP2 = false;
                this.mUseGenericHolidayIcon = false;
                this.mMaxRideshareTravelers = 15;
                this.mTimeZoneId = 1;

                this.mMapCenterLat = 37.062367;
                this.mMapCenterLng = -95.677014;
                this.mMapCenterZoom = 3;
                break;
        }
        // Must run after the preference reads so the derived flags reflect the restored name and
        // region id.
        updateBrandSettings();
    }

    /**
     * For example, name "X" with id 0 gives mHaveBranding true and mBranded false; name "X" with
     * id 5 makes both true; a null or empty name makes both false whatever the id.
     */
    private void updateBrandSettings() {
        mHaveBranding = mAppName != null && !mAppName.isEmpty();
        mBranded = mHaveBranding && mOperatingRegionId > 0;
    }

    /**
     * Starts an asynchronous request for this app domain's brand data. Results arrive through the
     * listener, which updates the fields and then posts a GotBrandingMessage or
     * FailedToGetBrandingMessage.
     */
    public void fetchBranding(Context context) {
        final Context c = context.getApplicationContext();
        String url = "/public/brand?domain=" + Server.get().getAppDomain();
        // Cleared first so that a caller checking getErrorFetchingBranding during a new attempt
        // does not see the previous attempt's error.
        mErrorFetchingBranding = null;

        // The listener is attached only once. It captures the application context from the first
        // call, and later calls reuse the same service and listener.
        if (mWebService == null) {
            mWebService = new WebService(c);
            mWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String responseString) {
                    try {
                        Log.d("QM_Branding", "QM_BRANDING SUCCEEDED");
                        // A body that is not a JSON object throws here, and the catch below turns
                        // that into the failure path.
                        JSONObject myObject = new JSONObject(responseString);
                        // A missing or non-object "data" yields null. saveBrandingFromJSONObject
                        // then changes nothing, yet the success message is still posted with the
                        // old values in place.
                        JSONObject brandingObject = myObject.optJSONObject("data");
                        saveBrandingFromJSONObject(c, brandingObject);
                        Log.d("QM_BRANDING", "Brand app name: " + getAppName());

                        // Posted only after the fields and preferences have been updated, so
                        // subscribers that read the singleton see the new values.
                        EventBus.getDefault().post(new GotBrandingMessage());
                    } catch (Exception e) {
                        // Any exception from parsing or saving is handled like a network failure.
                        failedToGetBranding(e);
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    Log.d("QM_Branding", "QM_BRANDING FAILED");
                    failedToGetBranding(e);
                }
            });
        }
        // Each call issues a new GET request through the shared service, whether or not an earlier
        // one has finished.
        mWebService.callQummuteWebservice(url, "GET",null, null, null, false, null);
    }

    /**
     * Records the error at once, then posts the failure event on the main looper 1000 ms later.
     * Subscribers therefore get it on the main thread, and getErrorFetchingBranding already
     * returns this error when they do.
     */
    private void failedToGetBranding(Exception error) {
        mErrorFetchingBranding = error;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new FailedToGetBrandingMessage());
            }
        }, 1000);
    }

    /**
     * Marker events with no payload; subscribers read the resulting state, or
     * getErrorFetchingBranding, from the singleton.
     */
    public static class GotBrandingMessage {
    }

    public static class FailedToGetBrandingMessage {
    }

    /**
     * Copies a "data" object into the fields, saves most of them to preferences, then recomputes
     * the derived flags. A null object leaves every field and flag unchanged.
     */
    private void saveBrandingFromJSONObject(Context context, JSONObject brandingObject) {
        if (brandingObject != null) {
            this.mAppName = WebService.optString(brandingObject, "app_name");
            this.mAppWebsite = WebService.optString(brandingObject, "base_url");
            this.mWebsite = WebService.optString(brandingObject, "website");
            this.mSenderEmail = WebService.optString(brandingObject, "sender_email");
            this.mContactEmail = WebService.optString(brandingObject, "contact_email");
            this.mContactWebsite = WebService.optString(brandingObject, "contact_website");
            this.mAppStoreAppId = WebService.optString(brandingObject, "android_app_id");
            this.mAppStoreWebsite = WebService.optString(brandingObject, "android_app_link");
            this.mERHGRHName = WebService.optString(brandingObject, "erhgrh_name");
            this.mPrintCalendarPage = WebService.optString(brandingObject, "print_trip_calendar");
            this.mGoogleSDKKey = WebService.optString(brandingObject, "google_android_sdk_key");
            this.mGoogleAPIKey = WebService.optString(brandingObject, "google_ios_android_api_key");

            // A missing "id" becomes -1, which keeps mBranded false because it requires a positive
            // id.
            this.mOperatingRegionId = brandingObject.optInt("id", -1);
            this.mAllowCobrand1 = brandingObject.optBoolean("cobrand_1", false);
            this.mAllowCobrand2 = brandingObject.optBoolean("cobrand_2", false);
            // These three fall back to their current values when the key is missing, unlike the
            // boolean flags, which reset to false. For example, a response without "erhgrh_id"
            // keeps the previous id, but one without "scooter" turns scooter off.
            this.mERHGRHId = brandingObject.optInt("erhgrh_id", this.mERHGRHId);
            this.mDaysBackToRecordTrip = brandingObject.optInt("record_trip_days_back", this.mDaysBackToRecordTrip);
            this.mDaysFwdToRecordTrip = brandingObject.optInt("record_trip_days_forward", this.mDaysFwdToRecordTrip);

            this.mBrownBag = brandingObject.optBoolean("brown_bag", false);
            this.mScooter = brandingObject.optBoolean("scooter", false);
            this.mCompressedWorkWeek = brandingObject.optBoolean("compressed_work_week", false);
            this.mDriveAlone = brandingObject.optBoolean("drive_alone", false);
            this.mVolunteerProviderFiltering = brandingObject.optBoolean("enhanced_assisted_rides", false);
            this.mCommuteOnly = brandingObject.optBoolean("commute_only", false);
            this.mUsePersonalDashboard = brandingObject.optBoolean("personal_dashboard", false);
            this.mUseBadges = brandingObject.optBoolean("badges", false);
            this.mTripTracking = brandingObject.optBoolean("trip_tracking", false);
            this.mCovidInfo = brandingObject.optBoolean("covid_info", false);

            this.mRecordTripTime = brandingObject.optBoolean("require_trip_time", false);
            this.mEventsDestinations = brandingObject.optBoolean("events", false);
            this.mOneTimeTrips = brandingObject.optBoolean("one_time_trips", false);
            this.mSchoolPool = brandingObject.optBoolean("school_pool", false);
            this.mHasPartnerOrgs = brandingObject.optBoolean("has_partner_orgs", false);
            this.mUseGooglePlacesNew = brandingObject.optBoolean("on_the_way", false);
            this.mGreenMode = brandingObject.optBoolean("green_mode", false);
            // A missing "non_binary" key gives false here, while the constructor's default for a
            // never-saved preference is true.
            this.mNonBinary = brandingObject.optBoolean("non_binary", false);

            // apply commits to memory immediately and writes to disk in the background. The
            // in-memory fields are already updated, so readers of this object do not depend on the
            // write.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            if (prefs != null) {
                prefs.edit()
                        .putString("User Default Key Brand App Name", mAppName)
                        .putInt("User Default Key Brand Id", mOperatingRegionId)
                        .putString("User Default Key Brand App Store App Id", mAppStoreAppId)
                        .putString("User Default Key Brand App Website", mAppWebsite)
                        .putString("User Default Key Brand Website", mWebsite)
                        .putBoolean("User Default Key Brand Allow Cobrand 1", mAllowCobrand1)
                        .putBoolean("User Default Key Brand Allow Cobrand 2", mAllowCobrand2)
                        .putString("User Default Key Brand Sender Email", mSenderEmail)
                        .putString("User Default Key Brand Contact Email", mContactEmail)
                        .putString("User Default Key Brand Contact Website", mContactWebsite)
                        .putString("User Default Key Brand App Store Website", mAppStoreWebsite)
                        .putString("User Default Key Brand ERH/GRH Name", mERHGRHName)
                        .putInt("User Default Key Brand ERH/GRH Id", mERHGRHId)
                        .putInt("User Default Key Brand Days Back Record Trip", mDaysBackToRecordTrip)
                        .putInt("User Default Key Brand Days Forward Record Trip", mDaysFwdToRecordTrip)
                        .putBoolean("User Default Key Brand Brown Bag", mBrownBag)
                        .putBoolean("User Default Key Brand Scooter", mScooter)
                        .putBoolean("User Default Key Brand Compressed Work Week", mCompressedWorkWeek)
                        .putBoolean("User Default Key Brand Drive Alone", mDriveAlone)
                        .putBoolean("User Default Key Brand Volunteer Provider Filtering", mVolunteerProviderFiltering)
                        .putBoolean("User Default Key Brand Commute Only", mCommuteOnly)
                        .putBoolean("User Default Key Brand Non Binary", mNonBinary)
                        .putBoolean("User Default Key Brand Green Mode", mGreenMode)
                        .putBoolean("User Default Key Brand Use Personal Dashboard", mUsePersonalDashboard)
                        .putBoolean("User Default Key Brand Use Badges", mUseBadges)
                        .putBoolean("User Default Key Brand Trip Tracking", mTripTracking)
                        .putBoolean("User Default Key Brand Covid Info", mCovidInfo)
                        .putBoolean("User Default Key Brand Record Trip Time", mRecordTripTime)
                        .putString("User Default Key Brand Print Calendar Page", mPrintCalendarPage)
                        .putBoolean("User Default Key Brand Events Destinations", mEventsDestinations)
                        .putBoolean("User Default Key Brand One Time Trips", mOneTimeTrips)
                        .putBoolean("User Default Key Brand School Pool", mSchoolPool)
                        .putBoolean("User Default Key Brand Parnter Orgs", mHasPartnerOrgs)
                        .apply();
            }

            // Placed inside the null check, so a null data object leaves mHaveBranding and
            // mBranded as they were.
            updateBrandSettings();
        }
    }

    /**
     * Builds, but does not show, a one-button alert with the no-brand-data title and message. The
     * caller must call show(). The button's empty listener relies on AlertDialog dismissing itself
     * when a button is clicked.
     */
    public Dialog failedToGetBrandingDialog(Context activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.no_brand_data_title));
        builder.setMessage(activity.getString(R.string.no_brand_data));

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    /**
     * Four mode ids are gated by brand flags, and every other id is allowed. For example,
     * modeAllowed(17) returns the scooter flag, while modeAllowed(3) returns true. A null argument
     * throws NullPointerException when the switch unboxes it.
     */
    public Boolean modeAllowed(Integer mode) {
        switch(mode) {
            case 12:
                return mCompressedWorkWeek;
                case 15:
                    return mBrownBag;
                case 16:
                    return mDriveAlone;
                    case 17:
                        return mScooter;
                        default:
                            return true;
        }
    }

    /**
     * True once a non-empty app name has been restored or fetched, even without a valid region id.
     */
    public boolean isHaveBranding() {
        return mHaveBranding;
    }

    /**
     * True only when an app name is present and the region id is positive.
     */
    public boolean isBranded() {
        return mBranded;
    }

    /**
     * Fixed by the package-name switch, not by the server.
     */
    public boolean isShowAboutUs() {
        return mShowAboutUs;
    }

    /**
     * 0 before any successful fetch has been saved, -1 if the server omitted "id", otherwise the
     * server's id.
     */
    public int getOperatingRegionId() {
        return mOperatingRegionId;
    }

    public String getAppWebsite() {
        return mAppWebsite;
    }

    public boolean isAllowCobrand1() {
        return mAllowCobrand1;
    }

    public boolean isAllowCobrand2() {
        return mAllowCobrand2;
    }

    public boolean isForceModeSelection() {
        return mForceModeSelection;
    }

    /**
     * Both planner flags come from the package switch. In the listed branches the OTP2 flag is
     * true only where this flag is also true.
     */
    public boolean isUseOpenTripPlanner() {
        return mUseOpenTripPlanner;
    }

    public boolean isUseOTP2() {
        return mUseOTP2;
    }

    public boolean isUseGooglePay() {
        return mUseGooglePay;
    }

    public boolean isUseGenericHolidayIcon() {
        return mUseGenericHolidayIcon;
    }

    /**
     * Backed by the server key "on_the_way" and not persisted, so it is false until a fetch in
     * this process succeeds.
     */
    public boolean isUseGooglePlacesNew() {
        return mUseGooglePlacesNew;
    }

    public boolean isBrownBag() {
        return mBrownBag;
    }

    public boolean isScooter() {
        return mScooter;
    }

    public boolean isCompressedWorkWeek() {
        return mCompressedWorkWeek;
    }

    public boolean isDriveAlone() {
        return mDriveAlone;
    }

    /**
     * Backed by the server key "enhanced_assisted_rides".
     */
    public boolean isVolunteerProviderFiltering() {
        return mVolunteerProviderFiltering;
    }

    public boolean isCommuteOnly() {
        return mCommuteOnly;
    }

    /**
     * True on an install that has never fetched; after a fetch it follows the server and is false
     * if the key is absent.
     */
    public boolean isNonBinary() {
        return mNonBinary;
    }

    public boolean isGreenMode() {
        return mGreenMode;
    }

    public boolean isUsePersonalDashboard() {
        return mUsePersonalDashboard;
    }

    public boolean isUseBadges() {
        return mUseBadges;
    }

    public boolean isTripTracking() {
        return mTripTracking;
    }

    public boolean isCovidInfo() {
        return mCovidInfo;
    }

    public boolean isEventsDestinations() {
        return mEventsDestinations;
    }

    public boolean isOneTimeTrips() {
        return mOneTimeTrips;
    }

    public boolean isSchoolPool() {
        return mSchoolPool;
    }

    /**
     * 15 for every brand except the one branch that sets 4.
     */
    public int getMaxRideshareTravelers() {
        return mMaxRideshareTravelers;
    }

    public boolean isHasPartnerOrgs() {
        return mHasPartnerOrgs;
    }

    /**
     * 30 by default; a fetch without "record_trip_days_back" keeps the current value.
     */
    public int getDaysBackToRecordTrip() {
        return mDaysBackToRecordTrip;
    }

    public int getDaysFwdToRecordTrip() {
        return mDaysFwdToRecordTrip;
    }

    /**
     * Backed by the server key "require_trip_time".
     */
    public boolean isRecordTripTime() {
        return mRecordTripTime;
    }

    /**
     * A numeric id assigned per package in the constructor switch; the server never changes it.
     */
    public int getTimeZoneId() {
        return mTimeZoneId;
    }

    public String getPrintCalendarPage() {
        return mPrintCalendarPage;
    }

    /**
     * Null until fetchBranding has been called once.
     */
    public WebService getWebService() {
        return mWebService;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public int getTintColor() {
        return mTintColor;
    }

    public String getTintColorHexString() {
        return mTintColorHexString;
    }

    public int getTintLightColor() {
        return mTintLightColor;
    }

    public int getSecondaryColor() {
        return mSecondaryColor;
    }

    public int getTableIconBlueColor() {
        return mTableIconBlueColor;
    }

    public int getTableIconYellowColor() {
        return mTableIconYellowColor;
    }

    public int getLocationColor() {
        return mLocationColor;
    }

    public int getRouteColor() {
        return mRouteColor;
    }

    public String getSenderEmail() {
        return mSenderEmail;
    }

    public String getContactEmail() {
        return mContactEmail;
    }

    public String getContactWebsite() {
        return mContactWebsite;
    }

    public String getERHGRHName() {
        return mERHGRHName;
    }

    public int getERHGRHId() {
        return mERHGRHId;
    }

    public String getAppStoreAppId() {
        return mAppStoreAppId;
    }

    public String getAppStoreWebsite() {
        return mAppStoreWebsite;
    }
    public URL getAppStoreURL() {
        return mAppStoreURL;
    }
    public URL getAppStoreReviewURL() {
        return mAppStoreReviewURL;
    }
    public List<String> getTransitApps() {
        return mTransitApps;
    }

    /**
     * Finds and caches the welcome region matching this brand's region id. A search runs only
     * while nothing is cached and WelcomeRegions has an update date and a non-empty list. Once
     * found, the region stays cached for the life of the singleton, even if a later fetch changes
     * the region id.
     */
    public WelcomeRegion getWelcomeRegion() {

        if (mWelcomeRegion == null && WelcomeRegions.get().getUpdatedDate() != null && !WelcomeRegions.get().getRegions().isEmpty()) {
            // Any non-positive id is mapped to -1, so an unbranded install (id 0) or a response
            // without an id both look for a region with id -1.
            int rid = mOperatingRegionId <= 0 ? -1 : mOperatingRegionId;
            List<WelcomeRegion> welcomeRegions = WelcomeRegions.get().getRegions();

            for (WelcomeRegion region : welcomeRegions) {
                // The first region in list order with a matching id wins.
                if (region.getRegionId() == rid) {
                    mWelcomeRegion = region;
                    break;
                }
            }
        }

        // Null when the region list is not ready or has no match; the next call searches again.
        return mWelcomeRegion;
    }

    /**
     * Null after a successful fetch or while one is in flight; otherwise the exception from the
     * last failed attempt.
     */
    public Exception getErrorFetchingBranding() {
        return mErrorFetchingBranding;
    }

    /**
     * Latitude and longitude are in degrees, and zoom uses the map's zoom scale; all three come
     * from the package switch.
     */
    public double getMapCenterLat() {
        return mMapCenterLat;
    }

    public double getMapCenterLng() {
        return mMapCenterLng;
    }

    public float getMapCenterZoom() {
        return mMapCenterZoom;
    }

    /**
     * Null until a fetch in this process succeeds, because neither key is saved to preferences.
     */
    public String getGoogleSDKKey() {
        return mGoogleSDKKey;
    }

    public String getGoogleAPIKey() {
        return mGoogleAPIKey;
    }

}
