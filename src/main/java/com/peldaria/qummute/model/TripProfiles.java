/*
 * Keeps one shared, in-memory list of the member's trip profiles and the web calls that load,
 * delete and report on them. get() lazily creates the single instance. fetchProfiles sends a
 * request whose listener parses the reply through saveTripProfilesFromJSONArray, or sends it down
 * the failure path, and then posts a message on the default EventBus. Subscribers react to that
 * message by reading getProfiles, getUpdatedDate and the error getters. Each kind of call reuses
 * its own WebService, which is created on first use from the application context so that the
 * singleton does not hold an Activity.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class TripProfiles {

    /**
     * Created only by get(); getTripProfiles() returns null until get() has run once.
     */
    private static TripProfiles sTripProfiles;

    /**
     * These message classes carry no data, so a subscriber must read the result from the
     * singleton's getters after the event arrives.
     */
    public static class GotTripProfilesMessage {}
    public static class FailedToGetTripProfilesMessage {}
    public static class FailedToDeleteTripProfileMessage {}
    public static class DeletedTripProfileMessage {}

    private List<TripProfileListing> mProfiles = new ArrayList<>();
    private Date mUpdatedDate;

    /**
     * Marked transient so that serializers which honour the modifier skip the network helpers.
     */
    private transient WebService mFetchProfilesWebService;
    private transient WebService mDeleteProfileWebService;
    private transient WebService mViewedProfilesWebService;
    private transient WebService mKeepRecordingWebService;

    /**
     * True from the start of fetchProfiles until its success or failure callback runs. While it is
     * set, further fetch requests are dropped.
     */
    private boolean mGettingProfiles;
    private Exception mErrorGettingProfiles;
    private Exception mErrorDeletingProfile;

    public static TripProfiles get() {
        if (sTripProfiles == null) {
            sTripProfiles = new TripProfiles();
        }
        return sTripProfiles;
    }

    private TripProfiles() {}

    /**
     * Does nothing while a fetch is in flight. A second call in that window starts no new request
     * and produces no extra event; the caller only receives the event from the first request.
     */
    public void fetchProfiles(final Context context) {
        final Context appContext = context.getApplicationContext();

        if (!mGettingProfiles) {
            mGettingProfiles = true;
            mErrorGettingProfiles = null;

            // The listener is attached once, when the service is first created. Later fetches
            // reuse it, so the context passed on a later call is not used here.
            if (mFetchProfilesWebService == null) {
                mFetchProfilesWebService = new WebService(appContext);
                mFetchProfilesWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String data) {
                        try {
                            JSONObject json = new JSONObject(data);
                            // A reply without a "data" array throws here and is routed to
                            // failedToGetTripProfiles, which empties the list.
                            JSONArray array = json.getJSONArray("data");
                            saveTripProfilesFromJSONArray(array);
                            // The flag is cleared before the event is posted, so a subscriber can
                            // safely call fetchProfiles again from the handler.
                            mGettingProfiles = false;
                            mUpdatedDate = new Date();
                            EventBus.getDefault().post(new GotTripProfilesMessage());

                        } catch (Exception ex) {
                            failedToGetTripProfiles(ex);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception ex) {
                        failedToGetTripProfiles(ex);
                    }
                });
            }
            mFetchProfilesWebService.callQummuteWebservice("/member/tripprofiles", "GET",
                    null, null, null, false, null);
        }
    }

    /**
     * Drops any earlier profiles so that stale data is not shown next to the error. It also resets
     * the in-flight flag so that a later fetchProfiles can retry.
     */
    private void failedToGetTripProfiles(Exception ex) {
        mErrorGettingProfiles = ex;
        clearProfiles();
        mGettingProfiles = false;
        mUpdatedDate = null;
        EventBus.getDefault().post(new FailedToGetTripProfilesMessage());
    }

    /**
     * A null or empty array empties the current list in place and leaves mUpdatedDate as it was.
     * Otherwise the method builds a fresh list and swaps the reference, so a list obtained earlier
     * from getProfiles keeps its old contents.
     */
    public void saveTripProfilesFromJSONArray(JSONArray array) {
        if ((array == null) || (array.length() <= 0)) {
            if (mProfiles != null) {
                mProfiles.clear();
            }
        } else {
            List<TripProfileListing> profiles = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                TripProfileListing profile;
                JSONObject object;
                try {
                    // An element that is not a JSONObject, or one that TripProfileListing rejects,
                    // is skipped. If all five entries fail, mProfiles becomes an empty list, yet
                    // the date is still set.
                    object = (JSONObject) array.get(i);
                    if (object != null) {
                        profile = new TripProfileListing(object);
                        profiles.add(profile);
                    }
                } catch (Exception ex) {
                    // skip entries that cannot be parsed
                }
            }
            if (!profiles.isEmpty()) {
                Collections.sort(profiles, Comparators.TripProfileListingNameComparator);
            }
            mProfiles = profiles;
            mUpdatedDate = new Date();
        }
    }

    /**
     * Only delegates, so a refresh is also ignored while a fetch is in progress.
     */
    public void refreshProfiles(final Context context) {
        fetchProfiles(context);
    }

    /**
     * Clears the list object in place, so every holder of the getProfiles() reference sees it
     * empty.
     */
    public void clearProfiles() {
        mProfiles.clear();
        mUpdatedDate = null;
    }

    /**
     * Ids of zero or below fail at once with no request sent. A valid id leads to a GET on
     * ".../tripprofiles/42/delete" for id 42. Neither outcome changes mProfiles; the list changes
     * only through a fetch or a clear.
     */
    public void deleteProfile(final Context context, final int profileId) {
        if (profileId > 0) {
            mErrorDeletingProfile = null;

            if (mDeleteProfileWebService == null) {
                Context appContext = context.getApplicationContext();
                mDeleteProfileWebService = new WebService(appContext);
                mDeleteProfileWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String data) {
                        EventBus.getDefault().post(new DeletedTripProfileMessage());
                    }

                    @Override
                    public void onDownloadFailed(Exception ex) {
                        // The error is stored before the event is posted, so
                        // getErrorDeletingProfile already holds it when subscribers run.
                        mErrorDeletingProfile = ex;
                        EventBus.getDefault().post(new FailedToDeleteTripProfileMessage());
                    }
                });
            }
            mDeleteProfileWebService.callQummuteWebservice("/member/tripprofiles/"+profileId+"/delete",
                    "GET", null, null, null, false, null);
        } else {
            EventBus.getDefault().post(new FailedToDeleteTripProfileMessage());
        }
    }

    /**
     * Sends a fire-and-forget POST. Both listener callbacks are empty, so no event is posted and
     * no state changes, whatever the outcome.
     */
    public void viewedProfiles(final Context context) {
        if (mViewedProfilesWebService == null) {
            Context appContext = context.getApplicationContext();
            mViewedProfilesWebService = new WebService(appContext);
            mViewedProfilesWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String data) { }
                @Override
                public void onDownloadFailed(Exception ex) { }
            });
        }
        Map<String,String> params = new HashMap<>();
        params.put("client", "3");
        mViewedProfilesWebService.callQummuteWebservice("/member/v2/tripprofiles/keeprecording",
                "POST", null, null, params, false, null);
    }

    /**
     * The duration is sent as the "m" form field, so minutes = 30 posts m=30. As in
     * viewedProfiles, the reply is ignored.
     */
    public void keepRecordingTrips(final Context context, final int minutes) {
        if (mKeepRecordingWebService == null) {
            Context appContext = context.getApplicationContext();
            mKeepRecordingWebService = new WebService(appContext);
            mKeepRecordingWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String data) { }
                @Override
                public void onDownloadFailed(Exception ex) { }
            });
        }
        Map<String,String> params = new HashMap<>();
        params.put("m", String.valueOf(minutes));
        params.put("client", "3");
        mKeepRecordingWebService.callQummuteWebservice("/public/v2/tripprofiles/keeprecording",
                "POST", null, null, params, false, null);
    }

    public static TripProfiles getTripProfiles() {
        return sTripProfiles;
    }

    /**
     * Returns the live list rather than a copy. It is replaced on each successful parse of a
     * non-empty array.
     */
    public List<TripProfileListing> getProfiles() {
        return mProfiles;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingProfiles() {
        return mErrorGettingProfiles;
    }

    public Exception getErrorDeletingProfile() {
        return mErrorDeletingProfile;
    }

    public boolean isGettingProfiles() {
        return mGettingProfiles;
    }
}
