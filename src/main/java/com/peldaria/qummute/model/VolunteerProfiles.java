/*
 * Holds one eagerly created instance with the cached list, its fetch time, an in-flight flag and
 * the last save status code. fetchProfiles either reuses the cache or requests the list, and each
 * of its paths ends in doneFetching, which clears the flag, calls back and then posts the event.
 * Save and delete chain into a forced fetch on success, so their callback fires only once the list
 * is fresh, while their failures call back directly without posting any event.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The signed-in member's volunteer driver profiles, from /member/volunteerprofiles. A fetch posts
 * GotVolunteerProfilesMessage or FailedToGetVolunteerProfilesMessage (and calls its callback when
 * one is given); a save or a delete refetches the list before calling back. A save the server
 * refuses answers a "status" above 0 in its data, kept as getSaveProfileErrorCode.
 */
public class VolunteerProfiles {
    private static final VolunteerProfiles sVolunteerProfiles = new VolunteerProfiles();

    private List<VolunteerProfile> mProfiles = new ArrayList<>();
    private Date mUpdatedDate;
    /**
     * True only from the start of a network fetch until doneFetching; a cached answer never sets
     * it.
     */
    private boolean mGettingProfiles;
    private int mSaveProfileErrorCode;

    public interface VolunteerProfilesCallbackInterface {
        void doneUpdatingProfiles(Exception exception);
    }

    public static VolunteerProfiles get() {
        return sVolunteerProfiles;
    }

    private VolunteerProfiles() {
    }

    /** Without refresh, profiles fetched before are announced again without a request. */
    public void fetchProfiles(Context context, boolean refresh, final VolunteerProfilesCallbackInterface callback) {
        // Example: after one good fetch mUpdatedDate is set, so fetchProfiles(context, false, cb)
        // at once calls cb(null) and posts GotVolunteerProfilesMessage; after only failed fetches
        // it is still null, so a request is made.
        if (!refresh && mUpdatedDate != null) {
            doneFetching(null, callback);
            return;
        }
        // Set before the request so isGettingProfiles reports true while it runs.
        mGettingProfiles = true;
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                try {
                    // Profiles are parsed into a new list first, so a bad entry throws before
                    // mProfiles and mUpdatedDate change.
                    JSONArray data = new JSONObject(webServiceData).getJSONArray("data");
                    List<VolunteerProfile> profiles = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        profiles.add(new VolunteerProfile(data.getJSONObject(i)));
                    }
                    mProfiles = profiles;
                    mUpdatedDate = new Date();
                    doneFetching(null, callback);
                } catch (Exception e) {
                    doneFetching(e, callback);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                doneFetching(exception, callback);
            }
        });
        webService.callQummuteWebservice("/member/volunteerprofiles", "GET", null, null, null, false, null);
    }

    private void doneFetching(Exception exception, VolunteerProfilesCallbackInterface callback) {
        mGettingProfiles = false;
        if (callback != null) {
            callback.doneUpdatingProfiles(exception);
        }
        // The event is posted whether or not a callback was given, and only after the callback has
        // run.
        EventBus.getDefault().post(exception == null ? new GotVolunteerProfilesMessage() : new FailedToGetVolunteerProfilesMessage());
    }

    public void saveVolunteerProfile(final Context context, VolunteerProfile volunteerProfile, final VolunteerProfilesCallbackInterface callback) {
        // Reset so a code from an earlier refused save does not linger into this one.
        mSaveProfileErrorCode = 0;
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                try {
                    // A refused save answers {"data": {"status": code, "message": ...}}
                    JSONObject failure = new JSONObject(webServiceData).optJSONObject("data");
                    // A missing "data" object or status gives 0. For example {"data": {"status":
                    // 3}} stores 3 and calls back with an exception naming status 3 without
                    // refetching, while {"data": []} stores 0 and refetches.
                    mSaveProfileErrorCode = failure != null ? failure.optInt("status", 0) : 0;
                    if (mSaveProfileErrorCode > 0) {
                        callback.doneUpdatingProfiles(new Exception("The volunteer profile was not saved (status " + mSaveProfileErrorCode + ")."));
                    } else {
                        // The callback passes into the forced fetch, so it is called once, from
                        // doneFetching, which also posts a fetch event.
                        fetchProfiles(context, true, callback);
                    }
                } catch (Exception e) {
                    callback.doneUpdatingProfiles(e);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                // Save and delete call their callback without a null check, so callers must pass
                // one.
                callback.doneUpdatingProfiles(exception);
            }
        });
        // The parameters are sent as a URL-encoded form in a POST body.
        webService.callQummuteWebservice("/member/volunteerprofiles/put", "POST", null, null, volunteerProfile.parameters(), false, null);
    }

    public void deleteVolunteerProfile(final Context context, VolunteerProfile volunteerProfile, final VolunteerProfilesCallbackInterface callback) {
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                // The delete reply is not read; any answer below HTTP 400 triggers a fresh fetch.
                fetchProfiles(context, true, callback);
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                callback.doneUpdatingProfiles(exception);
            }
        });
        webService.callQummuteWebservice("/member/volunteerprofiles/" + volunteerProfile.getProfileId() + "/delete",
                "POST", null, null, null, false, null);
    }

    public List<VolunteerProfile> getProfiles() {
        return mProfiles;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingProfiles() {
        return mGettingProfiles;
    }

    public int getSaveProfileErrorCode() {
        return mSaveProfileErrorCode;
    }

    public static class GotVolunteerProfilesMessage {
    }

    public static class FailedToGetVolunteerProfilesMessage {
    }
}
