/*
 * Holds the signed-in member as a process-wide singleton and speaks for it to the web API. Each
 * request goes through call, which turns the answer's "data" object into either done or failed on
 * a Call. Most done branches feed the answer to readMember, which copies only the keys that are
 * present into the fields, then stamp an updated date and post a done message on the default
 * EventBus. Failed branches post the failed message, and some of them keep the error. The member
 * id lives in the default preferences and the refresh token in encrypted preferences; signedIn
 * writes both, and signedOut removes them and replaces the singleton with an empty User.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.preference.PreferenceManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.peldaria.qummute.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in member: signing in, joining and signing out, and the member's info, profile,
 * contact info, supervisor, photo and points as the server keeps them. Each fetch or change calls
 * the web API and posts its done or failed message on the default EventBus; the error of a failed
 * call stays readable through its getError... method. The member id and the refresh token that
 * renews the JWT outlive the process.
 */
public class User {
    /**
     * Keys for the member id in the default preferences and for the refresh token in the encrypted
     * preferences. If either string changes, values stored under the old key are no longer found,
     * so a stored member reads as signed out.
     */
    private static final String MEMBER_ID_KEY = "User Default Key Member Id";
    private static final String REFRESH_TOKEN_KEY = "User Default Key Refresh Token";

    /**
     * Set by get and replaced by signedOut. A reference taken before sign-out still points at the
     * old member's data.
     */
    private static User sUser;

    private final Context mContext;
    /**
     * Created on first use by securePrefs, not in the constructor.
     */
    private SharedPreferences mSecurePrefs;

    /**
     * A value above 0 means signed in (see isLoggedIn). It is 0 when no member id is stored.
     */
    private int mMemberId;
    /**
     * Only set and read through its accessors and never stored, so it starts false in each process
     * and again after sign-out.
     */
    private boolean mJoinOrSignInFromTripPlanner;

    // Info and profile
    private String mUserName = "";
    private String mFirstName = "";
    private String mLastName = "";
    private int mGender;
    private int mSmokes;
    private int mCommuter;
    private int mTimeZoneId;
    private String mAboutMe = "";
    private List<String> mLanguages = new ArrayList<>();
    private List<Integer> mCommuteDays = new ArrayList<>();
    /**
     * Stays -1 until an answer carries depart_time or return_time.
     */
    private int mDepartTime = -1;
    private int mReturnTime = -1;
    private boolean mCovidVaccinated;
    private boolean mCovidMask;
    private boolean mAccountSetup;
    private boolean mBaselineSetup;
    private boolean mBetaTester;
    private boolean mPasswordExpired;
    private boolean mProfileExpired;
    private boolean mProfileModeSelectRequired;
    private boolean mERHGRHAccess;
    /**
     * These start as empty objects rather than null, and readMember only ever assigns new objects
     * to them, so their getters never return null.
     */
    private Location mHome = new Location();
    private Organization mOrganization = new Organization();
    private TravelCriteria mTravelCriteria = new TravelCriteria();

    // Contact info
    private String mPrimaryEmail = "";
    private String mSecondaryEmail = "";
    private int mPrimaryEmailVerify;
    private int mSecondaryEmailVerify;
    private boolean mVerifyEmail;
    private String mPhone = "";
    private String mPhone2 = "";
    private boolean mPhoneCall;
    private boolean mPhoneText;
    private boolean mPhoneOnly;
    private String mMailingName = "";
    /**
     * Like home and organization, this starts as an empty object and is only ever replaced by a
     * new Address, so it is never null.
     */
    private Address mMailingAddress = new Address();

    // Supervisor
    private String mSupervisorFirstName = "";
    private String mSupervisorLastName = "";
    private String mSupervisorEmail = "";
    private String mSupervisorPhone = "";
    private String mSupervisorExtension = "";

    private String mPhotoURL = "";
    private int mPointsBalance;
    private int mPointsAwarded;
    private int mPointsRedeemed;

    /**
     * Date of the last good answer for each part, or null until there is one. fetchInfo sets the
     * info, profile and contact info dates together.
     */
    private Date mInfoUpdatedDate;
    private Date mProfileUpdatedDate;
    private Date mContactInfoUpdatedDate;
    private Date mSupervisorUpdatedDate;
    private Date mPointsBalanceUpdatedDate;

    /**
     * Each flag is true while its guarded fetch is in flight. The matching fetch returns at once
     * while the flag is set, and both the done and failed branches of that fetch clear it.
     */
    private boolean mGettingInfo;
    private boolean mGettingProfile;
    private boolean mGettingContactInfo;
    private boolean mGettingSupervisor;
    private boolean mGettingPhotoInfo;
    private boolean mGettingPointsBalance;

    /**
     * Each field holds the error of the last failed call of its kind and is reset to null when
     * such a call starts, so after a success it reads null. For sign-in, the reset happens only
     * for a sign-in with an email or a join, not for a token refresh.
     */
    private BaseException mErrorSigningIn;
    private BaseException mErrorChangingProfile;
    private BaseException mErrorChangingContactInfo;
    private BaseException mErrorChangingSupervisorInfo;
    private BaseException mErrorChangingPassword;
    private BaseException mErrorResetingPassword;
    private BaseException mErrorRedeemingReward;
    private BaseException mErrorSendingMessage;

    /**
     * Synchronized so two threads asking at the same time get one instance. Holding the
     * application context means the singleton keeps no Activity alive.
     */
    public static synchronized User get(Context context) {
        if (sUser == null) {
            sUser = new User(context.getApplicationContext());
        }
        return sUser;
    }

    private User(Context context) {
        mContext = context;
        // Only the member id is read here, so isLoggedIn works across restarts without opening the
        // encrypted store.
        mMemberId = prefs().getInt(MEMBER_ID_KEY, 0);
    }

    private SharedPreferences prefs() {
        // The member id is kept here in plain default preferences; only the refresh token goes
        // into the encrypted store.
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * The refresh token is kept encrypted, like the JWT in JWTManager.
     */
    private SharedPreferences securePrefs() {
        // Opened lazily with a master key that is created or fetched on first use. A failure is
        // rethrown unchecked: inside a Call's done, call catches it and turns it into that call's
        // failure, but on the refresh path of signInWithEmail it reaches the caller.
        if (mSecurePrefs == null) {
            try {
                mSecurePrefs = EncryptedSharedPreferences.create(
                        "com.peldaria.User.secure",
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        mContext,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (GeneralSecurityException | IOException e) {
                throw new RuntimeException("Failed to initialize encrypted preferences", e);
            }
        }
        return mSecurePrefs;
    }

    /**
     * What a call does with the server's answer: read its "data" object, or give up with the
     * error. A "data" object with a "status" above 0 is the server's error code.
     */
    private abstract static class Call {
        /**
         * Gets the "data" object, or an empty object when the answer has none. Any exception
         * thrown here is caught by call and turned into failed.
         */
        abstract void done(JSONObject data) throws Exception;

        abstract void failed(BaseException error);
    }

    /**
     * Every request uses mContext, the application context; the context the public methods receive
     * is never used for requests. Only uploadPhoto passes multipart and file bytes.
     */
    private void call(String path, String method, Map<String, String> query, Map<String, ?> body,
                      boolean multipart, byte[] fileData, final Call call) {
        WebService webService = new WebService(mContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String jsonString) {
                JSONObject data;
                try {
                    // An answer that is not JSON, for example an empty string, makes the
                    // constructor throw, and the call ends in failed with that exception wrapped.
                    data = new JSONObject(jsonString).optJSONObject("data");
                } catch (Exception e) {
                    call.failed(new BaseException(e));
                    return;
                }
                // A positive status is the server's error code. For example
                // {"data":{"status":12,"message":"Bad"}} reaches failed with code 12 and message
                // "Bad", while a status of 0, or none at all, reaches done.
                int status = data == null ? 0 : data.optInt("status", 0);
                if (status > 0) {
                    call.failed(new BaseException(status, WebService.optString(data, "message"), data));
                    return;
                }
                try {
                    // An answer without "data" still counts as a success. checkIfEmailInUse, for
                    // example, then reads in_use as false.
                    call.done(data == null ? new JSONObject() : data);
                } catch (Exception e) {
                    call.failed(new BaseException(e));
                }
            }

            @Override
            public void onDownloadFailed(Exception e) {
                call.failed(new BaseException(e));
            }
        });
        webService.callQummuteWebservice(path, method, null, query, body, multipart, fileData);
    }

    /**
     * A call whose outcome is only a done or a failed message.
     */
    private void post(String path, Map<String, ?> body, final Object doneMessage, final Object failedMessage) {
        // The done and failed messages are created by the caller before the request is sent. The
        // error itself is not kept anywhere.
        call(path, "POST", null, body, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                EventBus.getDefault().post(doneMessage);
            }

            @Override
            void failed(BaseException error) {
                EventBus.getDefault().post(failedMessage);
            }
        });
    }

    // Signing in, joining and signing out
    //------------------------------------

    /**
     * Signs in with an email and password. With a null email the stored refresh token renews the
     * JWT instead (JWTManager does this); only a sign in with an email posts SignInDoneMessage or
     * SignInFailedMessage. The listener, which may be null, hears the outcome either way.
     */
    public void signInWithEmail(Context context, String email, String password, final WebService.SignInListener listener) {
        // A null email chooses the token refresh path instead of a sign-in with a password.
        final boolean withEmail = email != null;
        Map<String, String> parameters = new HashMap<>();
        if (withEmail) {
            mErrorSigningIn = null;
            parameters.put("email", email);
            // A null password is sent as an empty string.
            parameters.put("password", password == null ? "" : password);
        } else {
            // With no stored refresh token, no request is made and only the listener hears of the
            // failure.
            String refreshToken = securePrefs().getString(REFRESH_TOKEN_KEY, null);
            if (refreshToken == null) {
                if (listener != null)
                    listener.onSignInFailed(new BaseException(4, "Not signed in", null));
                return;
            }
            parameters.put("refresh_token", refreshToken);
        }
        // Domain, device id and client go with both kinds of request.
        parameters.put("domain", Server.get().getAppDomain());
        parameters.put("device_id", String.valueOf(Device.deviceId));
        parameters.put("client", "3");
        call("/public/signin", "POST", null, parameters, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                // signedIn must run first: fetchInfo returns early unless isLoggedIn, and that
                // needs the member id that signedIn stores.
                signedIn(data);
                if (withEmail) {
                    fetchInfo(mContext);
                    EventBus.getDefault().post(new SignInDoneMessage());
                }
                // The listener is called after the done message, on both paths.
                if (listener != null)
                    listener.onSignInComplete();
            }

            @Override
            void failed(BaseException error) {
                // A failed refresh leaves mErrorSigningIn untouched and posts no message. Any
                // failure other than code 601 keeps the stored tokens.
                if (withEmail) {
                    mErrorSigningIn = error;
                    EventBus.getDefault().post(new SignInFailedMessage());
                } else if (error.getErrorCode() == 601) {
                    // The server ended the session, so the refresh token is of no more use.
                    signedOut();
                }
                if (listener != null)
                    listener.onSignInFailed(error);
            }
        });
    }

    private void signedIn(JSONObject data) {
        // Saves the JWT, then the refresh token, then the member id. An answer without member_id
        // stores 0, which isLoggedIn reads as signed out even though tokens were saved.
        JWTManager.get(mContext).saveToken(WebService.optString(data, "token"));
        securePrefs().edit().putString(REFRESH_TOKEN_KEY, WebService.optString(data, "refresh_token")).apply();
        mMemberId = data.optInt("member_id", 0);
        prefs().edit().putInt(MEMBER_ID_KEY, mMemberId).apply();
    }

    /**
     * Sends the same domain, device and client fields as sign-in. On success the new member is
     * signed in and their info is fetched, in the same order as signInWithEmail; unlike sign-in,
     * there is no listener.
     */
    public void joinWithEmail(Context context, String email, String password, String firstName, String lastName,
                              int regionId, int partnerOrgId, int partnerOrgAffiliationId) {
        mErrorSigningIn = null;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("email", email);
        parameters.put("password", password);
        parameters.put("first_name", firstName);
        parameters.put("last_name", lastName);
        parameters.put("region_id", String.valueOf(regionId));
        parameters.put("partner_org_id", String.valueOf(partnerOrgId));
        parameters.put("partner_org_affiliation_id", String.valueOf(partnerOrgAffiliationId));
        parameters.put("domain", Server.get().getAppDomain());
        parameters.put("device_id", String.valueOf(Device.deviceId));
        parameters.put("client", "3");
        call("/public/join", "POST", null, parameters, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                signedIn(data);
                fetchInfo(mContext);
                EventBus.getDefault().post(new JoinDoneMessage());
            }

            @Override
            void failed(BaseException error) {
                mErrorSigningIn = error;
                EventBus.getDefault().post(new JoinFailedMessage());
            }
        });
    }

    /**
     * Ends the session on the server, then forgets the member here. A session the server no
     * longer knows (401) counts as signed out.
     */
    public void signOut(Context context) {
        // The request has no body; the session is identified only by whatever WebService sends.
        call("/member/signout", "POST", null, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                signedOut();
                EventBus.getDefault().post(new SignOutDoneMessage());
            }

            @Override
            void failed(BaseException error) {
                // Only code 401 counts as signed out. Any other failure keeps the local session
                // and the tokens.
                if (error.getErrorCode() == 401) {
                    signedOut();
                    EventBus.getDefault().post(new SignOutDoneMessage());
                } else {
                    EventBus.getDefault().post(new SignOutFailedMessage());
                }
            }
        });
    }

    private void signedOut() {
        // Clears the JWT, the refresh token and the member id. apply updates the in-memory
        // preferences at once, so the constructor of the new User finds no member id and starts
        // signed out.
        JWTManager.get(mContext).clearToken();
        securePrefs().edit().remove(REFRESH_TOKEN_KEY).apply();
        prefs().edit().remove(MEMBER_ID_KEY).apply();
        // Replacing the singleton resets every cached field, flag, date and error. Callbacks
        // already in flight still write to the old object.
        sUser = new User(mContext);
    }

    public boolean isLoggedIn() {
        // Based only on the stored member id; no token is checked.
        return mMemberId > 0;
    }

    /**
     * Error 5005: the member belongs to another brand's app. The error names that app and its
     * address.
     */
    public String brandRedirectSignInErrorMessage(Context context) {
        // Uses the message carried by the last sign-in error. If there is no error or its message
        // is empty, it falls back to the app's generic sign-in error text.
        String message = mErrorSigningIn == null ? "" : WebService.optString(mErrorSigningIn.getJSONObject(), "message");
        return message.isEmpty() ? context.getString(R.string.error_signing_in_message) : message;
    }

    public String brandRedirectErrorUrlString() {
        // Empty string when there is no sign-in error or it carries no url.
        return mErrorSigningIn == null ? "" : WebService.optString(mErrorSigningIn.getJSONObject(), "url");
    }

    public void resetPassword(Context context, String email) {
        // The domain is sent along with the email, as in sign-in and join.
        mErrorResetingPassword = null;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("email", email);
        parameters.put("domain", Server.get().getAppDomain());
        call("/public/password/reset", "POST", null, parameters, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                EventBus.getDefault().post(new ResetPasswordDoneMessage());
            }

            @Override
            void failed(BaseException error) {
                mErrorResetingPassword = error;
                EventBus.getDefault().post(new ResetPasswordFailedMessage());
            }
        });
    }

    /**
     * Posts one of three messages; no error is kept.
     */
    public void checkIfEmailInUse(Context context, String email) {
        Map<String, String> query = new HashMap<>();
        query.put("email", email);
        call("/public/email/check", "GET", query, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                if (data.optBoolean("in_use", false))
                    EventBus.getDefault().post(new EmailCheckInUseMessage());
                else
                    EventBus.getDefault().post(new EmailCheckNotInUseMessage());
            }

            @Override
            void failed(BaseException error) {
                EventBus.getDefault().post(new EmailCheckFailedMessage());
            }
        });
    }

    public interface CheckUsernameCallbackInterface {
        /**
         * usernameIsValid: 0 valid, 1 invalid character, 2 too short, 3 too long, 4 taken,
         * 5 reserved.
         */
        void doneChecking(int usernameIsValid, Exception exception);
    }

    /**
     * Only the username goes in the query; the result comes back through the callback, not the
     * EventBus.
     */
    public void checkUsername(Context context, String username, final CheckUsernameCallbackInterface callback) {
        Map<String, String> query = new HashMap<>();
        query.put("username", username);
        call("/member/username/check", "GET", query, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                // Only a username that fails the check is handed on: the caller shows each code it gets as an error
                if (data.optInt("valid", 0) != 0)
                    callback.doneChecking(data.optInt("valid", 0), null);
            }

            @Override
            void failed(BaseException error) {
                // -1 lies outside the codes 0 to 5, so a caller can tell a failed check by it or
                // by the non-null exception.
                callback.doneChecking(-1, error);
            }
        });
    }

    // The member's info
    //------------------

    /**
     * Takes every field the answer holds; the other fields keep their values.
     */
    private void readMember(JSONObject data) {
        // Strings are read only when has() finds the key, and ints and booleans use the current
        // value as the default, so a missing key keeps what was there. For example,
        // {"first_name":"Ana"} changes only mFirstName.
        if (data.has("member_id"))
            mMemberId = data.optInt("member_id", mMemberId);
        mUserName = data.has("username") ? WebService.optString(data, "username") : mUserName;
        mFirstName = data.has("first_name") ? WebService.optString(data, "first_name") : mFirstName;
        mLastName = data.has("last_name") ? WebService.optString(data, "last_name") : mLastName;
        mGender = data.optInt("gender", mGender);
        mSmokes = data.optInt("smokes", mSmokes);
        mCommuter = data.optInt("commuter", mCommuter);
        mTimeZoneId = data.optInt("time_zone_id", mTimeZoneId);
        mAboutMe = data.has("about_me") ? WebService.optString(data, "about_me") : mAboutMe;
        mDepartTime = data.optInt("depart_time", mDepartTime);
        mReturnTime = data.optInt("return_time", mReturnTime);
        mCovidVaccinated = data.optBoolean("covid_vaccinated", mCovidVaccinated);
        mCovidMask = data.optBoolean("covid_mask", mCovidMask);
        mAccountSetup = data.optBoolean("account_setup", mAccountSetup);
        mBaselineSetup = data.optBoolean("baseline_setup", mBaselineSetup);
        mBetaTester = data.optBoolean("beta_tester", mBetaTester);
        mPasswordExpired = data.optBoolean("password_expired", mPasswordExpired);
        mProfileExpired = data.optBoolean("profile_expired", mProfileExpired);
        mProfileModeSelectRequired = data.optBoolean("profile_mode_select_required", mProfileModeSelectRequired);
        mERHGRHAccess = data.optBoolean("erhgrh_access", mERHGRHAccess);
        // Each list is replaced whole, and only when its array is present. For example,
        // ["en","es"] gives two languages; when the array is missing, the old list stays.
        JSONArray languages = data.optJSONArray("languages");
        if (languages != null) {
            mLanguages = new ArrayList<>();
            for (int i = 0; i < languages.length(); i++)
                mLanguages.add(languages.optString(i));
        }
        JSONArray commuteDays = data.optJSONArray("commute_days");
        if (commuteDays != null) {
            mCommuteDays = new ArrayList<>();
            for (int i = 0; i < commuteDays.length(); i++)
                mCommuteDays.add(commuteDays.optInt(i));
        }
        // A home or organization key that is present but not an object, such as null, resets the
        // field to an empty object. travel_criteria and mailing_address change only when an object
        // is present.
        if (data.has("home"))
            mHome = data.optJSONObject("home") != null ? new Location(data.optJSONObject("home")) : new Location();
        if (data.has("organization"))
            mOrganization = data.optJSONObject("organization") != null ? new Organization(data.optJSONObject("organization")) : new Organization();
        if (data.optJSONObject("travel_criteria") != null)
            mTravelCriteria = new TravelCriteria(data.optJSONObject("travel_criteria"));

        mPrimaryEmail = data.has("primary_email") ? WebService.optString(data, "primary_email") : mPrimaryEmail;
        mSecondaryEmail = data.has("secondary_email") ? WebService.optString(data, "secondary_email") : mSecondaryEmail;
        mPrimaryEmailVerify = data.optInt("primary_email_verify", mPrimaryEmailVerify);
        mSecondaryEmailVerify = data.optInt("secondary_email_verify", mSecondaryEmailVerify);
        mVerifyEmail = data.optBoolean("verify_email", mVerifyEmail);
        mPhone = data.has("phone") ? WebService.optString(data, "phone") : mPhone;
        mPhone2 = data.has("phone2") ? WebService.optString(data, "phone2") : mPhone2;
        mPhoneCall = data.optBoolean("phone_call", mPhoneCall);
        mPhoneText = data.optBoolean("phone_text", mPhoneText);
        mPhoneOnly = data.optBoolean("phone_only", mPhoneOnly);
        mMailingName = data.has("mailing_name") ? WebService.optString(data, "mailing_name") : mMailingName;
        if (data.optJSONObject("mailing_address") != null)
            mMailingAddress = new Address(data.optJSONObject("mailing_address"));

        // When a supervisor object is present, all five fields are taken from it, so a subfield it
        // lacks does not keep its old value.
        JSONObject supervisor = data.optJSONObject("supervisor");
        if (supervisor != null) {
            mSupervisorFirstName = WebService.optString(supervisor, "first_name");
            mSupervisorLastName = WebService.optString(supervisor, "last_name");
            mSupervisorEmail = WebService.optString(supervisor, "email");
            mSupervisorPhone = WebService.optString(supervisor, "phone");
            mSupervisorExtension = WebService.optString(supervisor, "extension");
        }
        mPhotoURL = data.has("photo_url") ? WebService.optString(data, "photo_url") : mPhotoURL;
        // When a points object is present, any subfield it lacks becomes 0.
        JSONObject points = data.optJSONObject("points");
        if (points != null) {
            mPointsBalance = points.optInt("balance", 0);
            mPointsAwarded = points.optInt("awarded", 0);
            mPointsRedeemed = points.optInt("redeemed", 0);
        }
    }

    public void fetchInfo(Context context) {
        // Of the guarded fetches, only this one also needs a signed-in member.
        if (mGettingInfo || !isLoggedIn())
            return;
        mGettingInfo = true;
        call("/member/info", "GET", null, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                // The flag is cleared before readMember. If readMember throws, call sends the
                // outcome to failed, which clears the flag again and posts the failure message
                // instead of GotUserInfoMessage.
                mGettingInfo = false;
                readMember(data);
                mInfoUpdatedDate = new Date();
                // One /member/info answer also counts as fresh profile and contact info.
                mProfileUpdatedDate = mInfoUpdatedDate;
                mContactInfoUpdatedDate = mInfoUpdatedDate;
                EventBus.getDefault().post(new GotUserInfoMessage());
            }

            @Override
            void failed(BaseException error) {
                mGettingInfo = false;
                EventBus.getDefault().post(new FailedToGetUserInfoMessage());
            }
        });
    }

    /**
     * Works the same as fetchInfo, so a refresh made while a fetch is in flight is dropped.
     */
    public void refreshInfo(Context context) {
        fetchInfo(context);
    }

    /**
     * No login check, unlike fetchInfo.
     */
    public void fetchProfile(Context context) {
        if (mGettingProfile)
            return;
        mGettingProfile = true;
        call("/member/profile", "GET", null, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                mGettingProfile = false;
                readMember(data);
                mProfileUpdatedDate = new Date();
                EventBus.getDefault().post(new GotProfileMessage());
            }

            @Override
            void failed(BaseException error) {
                mGettingProfile = false;
                EventBus.getDefault().post(new FailedToGetProfileMessage());
            }
        });
    }

    public void refreshProfile(Context context) {
        fetchProfile(context);
    }

    /**
     * Sends the whole profile. The answer is the member as saved; a new home or organization, or
     * a new place for the organization, is announced as well.
     */
    public void changeProfile(Context context, Profile profile) {
        // The old home and organization are captured because readMember may replace them with new
        // objects; they are compared after the answer arrives.
        mErrorChangingProfile = null;
        final Location oldHome = mHome;
        final Organization oldOrganization = mOrganization;
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("username", profile.getUserName());
        parameters.put("first_name", profile.getFirstName());
        parameters.put("last_name", profile.getLastName());
        parameters.put("gender", profile.getGender());
        parameters.put("smokes", profile.getSmokes());
        parameters.put("commuter", profile.getCommuter());
        parameters.put("time_zone_id", profile.getTimeZoneId());
        // Baseline fields are sent only while the baseline is not yet set up and there is at least
        // one baseline day. For example, 5 days sends baseline_days 5 together with baseline_mode.
        if (!profile.isBaselineSetup() && profile.getBaselineDays() > 0) {
            parameters.put("baseline_days", profile.getBaselineDays());
            parameters.put("baseline_mode", profile.getBaselineMode());
        }
        // Each home parameter is nested under home, so a key k is sent as home[k].
        if (profile.getHome() != null) {
            for (Map.Entry<String, Object> entry : profile.getHome().parameters().entrySet())
                parameters.put("home[" + entry.getKey() + "]", entry.getValue());
        }
        // A null organization sends no organization fields at all. Location, affiliation and
        // subgroup are each sent only when one is selected.
        Organization organization = profile.getOrganization();
        if (organization != null) {
            parameters.put("organization[id]", organization.getOrganizationId());
            parameters.put("organization[name]", organization.getName());
            if (organization.getSelectedLocation() != null)
                parameters.put("organization[location_id]", organization.getSelectedLocation().getLocationId());
            if (organization.getSelectedAffiliation() != null)
                parameters.put("organization[affiliation_id]", organization.getSelectedAffiliation().getAffiliationId());
            if (organization.getSelectedSubgroup() != null) {
                parameters.put("organization[subgroup_id]", organization.getSelectedSubgroup().getSubgroupId());
                parameters.put("organization[subgroup_name]", organization.getSelectedSubgroup().getName());
            }
        }
        parameters.put("commute_days[]", profile.getCommuteDays());
        parameters.put("depart_time", profile.getDepartTime());
        parameters.put("return_time", profile.getReturnTime());
        // The travel criteria are read without a null check, so the profile must carry them.
        TravelCriteria criteria = profile.getTravelCriteria();
        parameters.put("travel_criteria[bike]", criteria.isBike());
        parameters.put("travel_criteria[walk]", criteria.isWalk());
        parameters.put("travel_criteria[transit]", criteria.isTransit());
        parameters.put("travel_criteria[rideshare]", criteria.isRideshare());
        parameters.put("travel_criteria[gender]", criteria.getGender());
        parameters.put("travel_criteria[smoke]", criteria.getSmoke());
        parameters.put("travel_criteria[carpooling_role]", criteria.getCarpoolingRole());
        parameters.put("travel_criteria[carpooling_vehicle]", criteria.isCarpoolingVehicle());
        parameters.put("covid_vaccinated", profile.isCovidVaccinated());
        parameters.put("covid_mask", profile.isCovidMask());
        parameters.put("about_me", profile.getAboutMe());
        parameters.put("languages[]", profile.getLanguages());
        call("/member/profile", "POST", null, parameters, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                readMember(data);
                mProfileUpdatedDate = new Date();
                // If the answer lacks "home", mHome is still the captured object.
                if (!mHome.isEqualToLocation(oldHome))
                    EventBus.getDefault().post(new HomeChangedMessage());
                // mOrganization is never null here, because the field starts as an Organization
                // and readMember only assigns new ones. A changed organization takes the place of
                // a location change, so at most one of those two messages is posted, and
                // ChangedProfileMessage always comes last.
                if (orgChanged(mOrganization, oldOrganization))
                    EventBus.getDefault().post(new OrganizationChangedMessage());
                else if (mOrganization != null && mOrganization.getSelectedLocation() != null
                        && !mOrganization.getSelectedLocation().isEqualToLocation(oldOrganization.getSelectedLocation()))
                    EventBus.getDefault().post(new OrganizationLocationChangedMessage());
                EventBus.getDefault().post(new ChangedProfileMessage());
            }

            @Override
            void failed(BaseException error) {
                mErrorChangingProfile = error;
                EventBus.getDefault().post(new FailedToChangeProfileMessage());
            }
        });
    }

    /**
     * Whether two organizations differ: one is missing, or their ids or names differ.
     */
    public boolean orgChanged(Organization organization, Organization otherOrganization) {
        // Both null gives false, and exactly one null gives true. Names go through String.valueOf,
        // so two null names count as equal, and a null name compares as "null".
        if (organization == null || otherOrganization == null)
            return organization != otherOrganization;
        return organization.getOrganizationId() != otherOrganization.getOrganizationId()
                || !String.valueOf(organization.getName()).equals(String.valueOf(otherOrganization.getName()));
    }

    /**
     * Whether the point is usable is left to Location; mHome itself is never null here.
     */
    public boolean validHomeLocation() {
        return mHome != null && mHome.haveLatitudeAndLongitude();
    }

    public boolean validOrgLocation() {
        return mOrganization != null && mOrganization.getSelectedLocation() != null
                && mOrganization.getSelectedLocation().haveLatitudeAndLongitude();
    }

    /**
     * Uses the same endpoint as fetchInfo, but with no in-flight guard, no login check and no
     * dates. The "validations" array is handed to TripValidations.
     */
    public void fetchRecordTripInfo(Context context) {
        call("/member/info", "GET", null, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                readMember(data);
                TripValidations.get().saveValidationsFromJSONArray(data.optJSONArray("validations"));
                EventBus.getDefault().post(new GotUserRecordTripInfoMessage());
            }

            @Override
            void failed(BaseException error) {
                EventBus.getDefault().post(new FailedToGetUserRecordTripInfoMessage());
            }
        });
    }

    /**
     * Uses the same endpoint as fetchContactInfo, but with no in-flight guard and no updated date.
     */
    public void fetchContactUsInfo(Context context) {
        call("/member/contactinfo", "GET", null, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                readMember(data);
                EventBus.getDefault().post(new GotUserContactUsInfoMessage());
            }

            @Override
            void failed(BaseException error) {
                EventBus.getDefault().post(new FailedToGetUserContactUsInfoMessage());
            }
        });
    }

    // Contact info
    //-------------

    public void fetchContactInfo(Context context) {
        // Guarded like the other fetches; the contact info date is set only on success.
        if (mGettingContactInfo)
            return;
        mGettingContactInfo = true;
        call("/member/contactinfo", "GET", null, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                mGettingContactInfo = false;
                readMember(data);
                mContactInfoUpdatedDate = new Date();
                EventBus.getDefault().post(new GotUserContactInfoMessage());
            }

            @Override
            void failed(BaseException error) {
                mGettingContactInfo = false;
                EventBus.getDefault().post(new FailedToGetUserContactInfoMessage());
            }
        });
    }

    /**
     * A code is the answer to a phone verification that the server asked for; when the server
     * wants one, RequestPhoneVerificationCodeMessage is posted and nothing is changed yet.
     */
    public void changeContactInfo(Context context, ContactInfo contactInfo, String code) {
        // A null mailing address sends no address fields. A code is sent only when one is given,
        // for the second round of a phone verification.
        mErrorChangingContactInfo = null;
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("primary_email", contactInfo.getPrimaryEmail());
        parameters.put("secondary_email", contactInfo.getSecondaryEmail());
        parameters.put("phone", contactInfo.getPhone());
        parameters.put("phone2", contactInfo.getPhone2());
        parameters.put("phone_call", contactInfo.isPhoneCall());
        parameters.put("phone_text", contactInfo.isPhoneText());
        parameters.put("phone_only", contactInfo.isPhoneOnly());
        parameters.put("mailing_name", contactInfo.getMailingName());
        Address address = contactInfo.getMailingAddress();
        if (address != null) {
            parameters.put("mailing_address[address1]", address.getAddress1());
            parameters.put("mailing_address[address2]", address.getAddress2());
            parameters.put("mailing_address[city]", address.getCity());
            parameters.put("mailing_address[state]", address.getState());
            parameters.put("mailing_address[zip]", address.getZip());
        }
        if (code != null)
            parameters.put("code", code);
        call("/member/contactinfo", "POST", null, parameters, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                // When the server asks for phone verification, the answer is not read and no date
                // is set; the caller sends the same contact info again with the code.
                if (data.optBoolean("verify_phone", false)) {
                    EventBus.getDefault().post(new RequestPhoneVerificationCodeMessage());
                    return;
                }
                readMember(data);
                mContactInfoUpdatedDate = new Date();
                EventBus.getDefault().post(new ChangedUserContactInfoMessage());
            }

            @Override
            void failed(BaseException error) {
                mErrorChangingContactInfo = error;
                EventBus.getDefault().post(new FailedToChangeUserContactInfoMessage());
            }
        });
    }

    public void resendVerifyEmail(Context context) {
        // The request has no body; the outcome is only the message, and no error is kept.
        post("/member/email/resend", null, new ResendVerifyEmailDoneMessage(), new ResendVerifyEmailFailedMessage());
    }

    public void verifyEmailWithCode(Context context, String code) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("code", code);
        // The answer goes through readMember, so email verify states that it carries are updated.
        call("/member/email/verify", "POST", null, parameters, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                readMember(data);
                EventBus.getDefault().post(new VerifyEmailWithCodeDoneMessage());
            }

            @Override
            void failed(BaseException error) {
                EventBus.getDefault().post(new VerifyEmailWithCodeFailedMessage());
            }
        });
    }

    public void changePassword(Context context, String currentPassword, String newPassword) {
        mErrorChangingPassword = null;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("current_password", currentPassword);
        parameters.put("new_password", newPassword);
        call("/member/password", "POST", null, parameters, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                // The answer is not read; the expired flag is cleared locally so the app stops
                // asking for a new password.
                mPasswordExpired = false;
                EventBus.getDefault().post(new ChangePasswordDoneMessage());
            }

            @Override
            void failed(BaseException error) {
                mErrorChangingPassword = error;
                EventBus.getDefault().post(new ChangePasswordFailedMessage());
            }
        });
    }

    // Supervisor
    //-----------

    public void fetchSupervisorInfo(Context context) {
        // Supervisor fields come from the "supervisor" object in the answer, read by readMember.
        if (mGettingSupervisor)
            return;
        mGettingSupervisor = true;
        call("/member/supervisor", "GET", null, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                mGettingSupervisor = false;
                readMember(data);
                mSupervisorUpdatedDate = new Date();
                EventBus.getDefault().post(new GotUserSupervisorInfoMessage());
            }

            @Override
            void failed(BaseException error) {
                mGettingSupervisor = false;
                EventBus.getDefault().post(new FailedToGetUserSupervisorInfoMessage());
            }
        });
    }

    public void changeSupervisorInfo(Context context, String firstName, String lastName, String email, String phone, String extension) {
        // Nothing is kept locally until the server answers; the saved supervisor in the answer
        // replaces all five fields.
        mErrorChangingSupervisorInfo = null;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("first_name", firstName);
        parameters.put("last_name", lastName);
        parameters.put("email", email);
        parameters.put("phone", phone);
        parameters.put("extension", extension);
        call("/member/supervisor", "POST", null, parameters, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                readMember(data);
                mSupervisorUpdatedDate = new Date();
                EventBus.getDefault().post(new ChangedSupervisorInfoMessage());
            }

            @Override
            void failed(BaseException error) {
                mErrorChangingSupervisorInfo = error;
                EventBus.getDefault().post(new FailedToChangeSupervisorInfoMessage());
            }
        });
    }

    // Photo
    //------

    public void fetchPhotoInfo(Context context) {
        // No updated date is kept for the photo.
        if (mGettingPhotoInfo)
            return;
        mGettingPhotoInfo = true;
        call("/member/photo", "GET", null, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                mGettingPhotoInfo = false;
                readMember(data);
                EventBus.getDefault().post(new GotPhotoInfoMessage());
            }

            @Override
            void failed(BaseException error) {
                mGettingPhotoInfo = false;
                EventBus.getDefault().post(new FailedToGetPhotoInfoMessage());
            }
        });
    }

    public void uploadPhoto(Context context, Bitmap bitmap) {
        // The whole image is compressed to JPEG at quality 90 in memory before sending; the bitmap
        // must not be null.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Sent as multipart with the JPEG bytes. A photo_url in the answer is picked up by
        // readMember.
        call("/member/photo", "POST", null, null, true, jpeg.toByteArray(), new Call() {
            @Override
            void done(JSONObject data) {
                readMember(data);
                EventBus.getDefault().post(new UploadedPhotoMessage());
            }

            @Override
            void failed(BaseException error) {
                EventBus.getDefault().post(new FailedToUploadPhotoMessage());
            }
        });
    }

    public void deletePhoto(Context context) {
        call("/member/photo", "DELETE", null, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                // The answer is not read, so the URL is cleared locally.
                mPhotoURL = "";
                EventBus.getDefault().post(new DeletedPhotoMessage());
            }

            @Override
            void failed(BaseException error) {
                EventBus.getDefault().post(new FailedToDeletePhotoMessage());
            }
        });
    }

    // Points and rewards
    //-------------------

    public void fetchPointsBalance(Context context) {
        // Balance, awarded and redeemed come from the "points" object in the answer.
        if (mGettingPointsBalance)
            return;
        mGettingPointsBalance = true;
        call("/member/points", "GET", null, null, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                mGettingPointsBalance = false;
                readMember(data);
                mPointsBalanceUpdatedDate = new Date();
                EventBus.getDefault().post(new GotPointsBalanceMessage());
            }

            @Override
            void failed(BaseException error) {
                mGettingPointsBalance = false;
                EventBus.getDefault().post(new FailedToGetPointsBalanceMessage());
            }
        });
    }

    /**
     * Works the same as fetchPointsBalance, so it is dropped while a fetch is in flight.
     */
    public void refreshPoints(Context context) {
        fetchPointsBalance(context);
    }

    /**
     * Redeems the reward with the fulfillment the member chose; the answer holds the new points.
     */
    public void redeemReward(Context context, Reward reward) {
        mErrorRedeemingReward = null;
        Map<String, Object> parameters = new HashMap<>();
        // With a null fulfillment, only the survey answers are sent.
        Fulfillment fulfillment = reward.getFulfillment();
        if (fulfillment != null) {
            parameters.put("mode", fulfillment.getMode());
            parameters.put("mobile", fulfillment.isSelectedMobile());
            parameters.put("name", fulfillment.getName());
            if (fulfillment.getSelectedEmail() != null)
                parameters.put("email", fulfillment.getSelectedEmail());
            Address address = fulfillment.getAddress();
            if (address != null) {
                parameters.put("address[address1]", address.getAddress1());
                parameters.put("address[address2]", address.getAddress2());
                parameters.put("address[city]", address.getCity());
                parameters.put("address[state]", address.getState());
                parameters.put("address[zip]", address.getZip());
            }
        }
        // Only answered questions are sent. For example, question 12 answered with 40 sends
        // answers[12] = 40.
        for (SurveyQuestion question : reward.getSurveyQuestions())
            if (question.getSelectedAnswer() != null)
                parameters.put("answers[" + question.getQuestionId() + "]", question.getSelectedAnswer().getAnswerId());
        // The reward id goes in the path. The answer carries the new points, which readMember
        // takes.
        call("/member/rewards/" + reward.getRewardId() + "/redeem", "POST", null, parameters, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                readMember(data);
                EventBus.getDefault().post(new RedeemedRewardMessage());
            }

            @Override
            void failed(BaseException error) {
                mErrorRedeemingReward = error;
                EventBus.getDefault().post(new FailedToRedeemRewardMessage());
            }
        });
    }

    // Other members
    //--------------

    public void sendMessageToMember(Context context, String message, String email, int memberId, int searchId,
                                    boolean carpoolMatch, boolean transitBuddy, boolean bikeBuddy, boolean walkBuddy, int tripType, Date date) {
        mErrorSendingMessage = null;
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("message", message);
        // The receiving member is named only in the path, not in the body.
        parameters.put("email", email);
        parameters.put("search_id", searchId);
        parameters.put("carpool_match", carpoolMatch);
        parameters.put("transit_buddy", transitBuddy);
        parameters.put("bike_buddy", bikeBuddy);
        parameters.put("walk_buddy", walkBuddy);
        parameters.put("trip_type", tripType);
        // The ride date chosen for a trip post or volunteer profile, in epoch milliseconds
        if (date != null)
            parameters.put("date", date.getTime());
        call("/member/members/" + memberId + "/message", "POST", null, parameters, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                EventBus.getDefault().post(new SentMemberMessageDoneMessage());
            }

            @Override
            void failed(BaseException error) {
                mErrorSendingMessage = error;
                EventBus.getDefault().post(new FailedToSendMemberMessageMessage());
            }
        });
    }

    /**
     * Goes through post, so the outcome is only a message and no error is kept.
     */
    public void changeMemberFlag(Context context, boolean flag, int memberId) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("flag", flag);
        post("/member/members/" + memberId + "/flag", parameters, new ChangeMemberFlagDoneMessage(), new FailedToChangeMemberFlagMessage());
    }

    /**
     * Goes through post, like changeMemberFlag.
     */
    public void changeMemberPreference(Context context, int preference, int memberId) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("preference", preference);
        post("/member/members/" + memberId + "/preference", parameters, new ChangeMemberPreferenceDoneMessage(), new ChangeMemberPreferenceFailedMessage());
    }

    public void deleteAccount(Context context, DeleteReason reason, String feedback) {
        Map<String, Object> parameters = new HashMap<>();
        // A null reason is sent as an empty string.
        parameters.put("reason", reason == null ? "" : reason.getReason());
        parameters.put("feedback", feedback);
        call("/member/delete", "POST", null, parameters, false, null, new Call() {
            @Override
            void done(JSONObject data) {
                // A deleted account is signed out locally as well, with everything signedOut
                // clears.
                signedOut();
                EventBus.getDefault().post(new DeleteAccountDoneMessage());
            }

            @Override
            void failed(BaseException error) {
                EventBus.getDefault().post(new DeleteAccountFailedMessage());
            }
        });
    }

    // Getters
    //--------

    public int getMemberId() {
        return mMemberId;
    }

    public boolean isJoinOrSignInFromTripPlanner() {
        return mJoinOrSignInFromTripPlanner;
    }

    public void setJoinOrSignInFromTripPlanner(boolean joinOrSignInFromTripPlanner) {
        mJoinOrSignInFromTripPlanner = joinOrSignInFromTripPlanner;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * Trimmed so a missing part leaves no stray space: "Ana" and "" gives "Ana", and two empty
     * names give "".
     */
    public String getName() {
        return (mFirstName + " " + mLastName).trim();
    }

    public int getGender() {
        return mGender;
    }

    public int getSmokes() {
        return mSmokes;
    }

    public int getCommuter() {
        return mCommuter;
    }

    public int getTimeZoneId() {
        return mTimeZoneId;
    }

    public String getAboutMe() {
        return mAboutMe;
    }

    public List<String> getLanguages() {
        return mLanguages;
    }

    public List<Integer> getCommuteDays() {
        return mCommuteDays;
    }

    public int getDepartTime() {
        return mDepartTime;
    }

    public int getReturnTime() {
        return mReturnTime;
    }

    public boolean isCovidVaccinated() {
        return mCovidVaccinated;
    }

    public boolean isCovidMask() {
        return mCovidMask;
    }

    public boolean isAccountSetup() {
        return mAccountSetup;
    }

    public boolean isBaselineSetup() {
        return mBaselineSetup;
    }

    public boolean isBetaTester() {
        return mBetaTester;
    }

    public boolean isPasswordExpired() {
        return mPasswordExpired;
    }

    public boolean isProfileExpired() {
        return mProfileExpired;
    }

    public boolean isProfileModeSelectRequired() {
        return mProfileModeSelectRequired;
    }

    public boolean isERHGRHAccess() {
        return mERHGRHAccess;
    }

    public Location getHome() {
        return mHome;
    }

    public Organization getOrganization() {
        return mOrganization;
    }

    public TravelCriteria getTravelCriteria() {
        return mTravelCriteria;
    }

    public String getPrimaryEmail() {
        return mPrimaryEmail;
    }

    public String getSecondaryEmail() {
        return mSecondaryEmail;
    }

    /**
     * The member's email addresses, primary first; empty ones are left out.
     */
    public List<String> getEmails() {
        List<String> emails = new ArrayList<>();
        if (!mPrimaryEmail.isEmpty())
            emails.add(mPrimaryEmail);
        if (!mSecondaryEmail.isEmpty())
            emails.add(mSecondaryEmail);
        return emails;
    }

    public int getPrimaryEmailVerify() {
        return mPrimaryEmailVerify;
    }

    public int getSecondaryEmailVerify() {
        return mSecondaryEmailVerify;
    }

    /**
     * Only checks the stored address with FormCheck; it says nothing of the server's verify state.
     */
    public boolean isPrimaryEmailValid() {
        return FormCheck.validEmail(mPrimaryEmail);
    }

    public boolean isSecondaryEmailValid() {
        return FormCheck.validEmail(mSecondaryEmail);
    }

    public boolean isVerifyEmail() {
        return mVerifyEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getPhone2() {
        return mPhone2;
    }

    public boolean isPhoneCall() {
        return mPhoneCall;
    }

    public boolean isPhoneText() {
        return mPhoneText;
    }

    public boolean isPhoneOnly() {
        return mPhoneOnly;
    }

    public String getMailingName() {
        return mMailingName;
    }

    public Address getMailingAddress() {
        return mMailingAddress;
    }

    public String getSupervisorFirstName() {
        return mSupervisorFirstName;
    }

    public String getSupervisorLastName() {
        return mSupervisorLastName;
    }

    public String getSupervisorEmail() {
        return mSupervisorEmail;
    }

    public String getSupervisorPhone() {
        return mSupervisorPhone;
    }

    public String getSupervisorExtension() {
        return mSupervisorExtension;
    }

    public String getPhotoURL() {
        return mPhotoURL;
    }

    public int getPointsBalance() {
        return mPointsBalance;
    }

    public int getPointsAwarded() {
        return mPointsAwarded;
    }

    public int getPointsRedeemed() {
        return mPointsRedeemed;
    }

    public Date getInfoUpdatedDate() {
        return mInfoUpdatedDate;
    }

    public Date getProfileUpdatedDate() {
        return mProfileUpdatedDate;
    }

    public Date getContactInfoUpdatedDate() {
        return mContactInfoUpdatedDate;
    }

    public Date getSupervisorUpdatedDate() {
        return mSupervisorUpdatedDate;
    }

    /**
     * Updated only by fetchPointsBalance, not by other answers that carry points.
     */
    public Date getPointsBalancedUpdatedDate() {
        return mPointsBalanceUpdatedDate;
    }

    public boolean isGettingInfo() {
        return mGettingInfo;
    }

    public boolean isGettingProfile() {
        return mGettingProfile;
    }

    public boolean isGettingContactInfo() {
        return mGettingContactInfo;
    }

    public boolean isGettingSupervisor() {
        return mGettingSupervisor;
    }

    public boolean isGettingPhotoInfo() {
        return mGettingPhotoInfo;
    }

    public boolean isGettingPointsBalance() {
        return mGettingPointsBalance;
    }

    public BaseException getErrorSigningIn() {
        return mErrorSigningIn;
    }

    public BaseException getErrorChangingProfile() {
        return mErrorChangingProfile;
    }

    public BaseException getErrorChangingContactInfo() {
        return mErrorChangingContactInfo;
    }

    public BaseException getErrorChangingSupervisorInfo() {
        return mErrorChangingSupervisorInfo;
    }

    public BaseException getErrorChangingPassword() {
        return mErrorChangingPassword;
    }

    public BaseException getErrorResetingPassword() {
        return mErrorResetingPassword;
    }

    public BaseException getErrorRedeemingReward() {
        return mErrorRedeemingReward;
    }

    public BaseException getErrorSendingMessage() {
        return mErrorSendingMessage;
    }

    // Messages
    //---------

    public static class SignInDoneMessage {}
    /**
     * Every message is an empty class. Subscribers tell outcomes apart only by type and read any
     * detail back from this User through its getters.
     */
    public static class SignInFailedMessage {}
    public static class JoinDoneMessage {}
    public static class JoinFailedMessage {}
    public static class SignOutDoneMessage {}
    public static class SignOutFailedMessage {}
    public static class ResetPasswordDoneMessage {}
    public static class ResetPasswordFailedMessage {}
    /**
     * checkIfEmailInUse posts exactly one of these three.
     */
    public static class EmailCheckInUseMessage {}
    public static class EmailCheckNotInUseMessage {}
    public static class EmailCheckFailedMessage {}
    public static class GotUserInfoMessage {}
    public static class FailedToGetUserInfoMessage {}
    public static class GotProfileMessage {}
    public static class FailedToGetProfileMessage {}
    public static class ChangedProfileMessage {}
    public static class FailedToChangeProfileMessage {}
    /**
     * Posted by changeProfile before ChangedProfileMessage; at most one of the two organization
     * messages is posted.
     */
    public static class HomeChangedMessage {}
    public static class OrganizationChangedMessage {}
    public static class OrganizationLocationChangedMessage {}
    public static class GotUserRecordTripInfoMessage {}
    public static class FailedToGetUserRecordTripInfoMessage {}
    public static class GotUserContactUsInfoMessage {}
    public static class FailedToGetUserContactUsInfoMessage {}
    public static class GotUserContactInfoMessage {}
    public static class FailedToGetUserContactInfoMessage {}
    public static class ChangedUserContactInfoMessage {}
    public static class FailedToChangeUserContactInfoMessage {}
    /**
     * Posted instead of a changed or failed message when the server wants a phone code.
     */
    public static class RequestPhoneVerificationCodeMessage {}
    public static class ResendVerifyEmailDoneMessage {}
    public static class ResendVerifyEmailFailedMessage {}
    public static class VerifyEmailWithCodeDoneMessage {}
    public static class VerifyEmailWithCodeFailedMessage {}
    public static class ChangePasswordDoneMessage {}
    public static class ChangePasswordFailedMessage {}
    public static class GotUserSupervisorInfoMessage {}
    public static class FailedToGetUserSupervisorInfoMessage {}
    public static class ChangedSupervisorInfoMessage {}
    public static class FailedToChangeSupervisorInfoMessage {}
    public static class GotPhotoInfoMessage {}
    public static class FailedToGetPhotoInfoMessage {}
    public static class UploadedPhotoMessage {}
    public static class FailedToUploadPhotoMessage {}
    public static class DeletedPhotoMessage {}
    public static class FailedToDeletePhotoMessage {}
    public static class GotPointsBalanceMessage {}
    public static class FailedToGetPointsBalanceMessage {}
    public static class RedeemedRewardMessage {}
    public static class FailedToRedeemRewardMessage {}
    public static class SentMemberMessageDoneMessage {}
    public static class FailedToSendMemberMessageMessage {}
    public static class ChangeMemberFlagDoneMessage {}
    public static class FailedToChangeMemberFlagMessage {}
    public static class ChangeMemberPreferenceDoneMessage {}
    public static class ChangeMemberPreferenceFailedMessage {}
    public static class DeleteAccountDoneMessage {}
    public static class DeleteAccountFailedMessage {}
}
