/*
 * Keeps one lazily created instance holding the verified trip profiles, the time of the last good
 * refresh, the last refresh error and four per-mode minimum distances, all filled from web service
 * replies that arrive on the main thread. refreshProfiles swaps in a freshly parsed list, then has
 * TrackMe re-evaluate tracking before posting its EventBus message and calling back. deleteProfile
 * removes an entry locally only after the server answers, and replaceProfile lets package code put
 * a saved profile in place. The tracker counts are computed on demand by walking whatever list the
 * last refresh, delete or replace left.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide list of the member's verified trip profiles, with the minimum trip distance per
 * mode that the tracker can verify, and counts of the profiles being tracked.
 */
public class VerifiedTripProfiles {

    /**
     * Created by the first call to get() and kept for the life of the process.
     */
    private static VerifiedTripProfiles sVerifiedTripProfiles;

    /**
     * A refresh replaces this list outright, so a list taken earlier from getProfiles keeps its
     * old entries; delete and replace edit the current list in place.
     */
    private List<VerifiedTripProfile> mProfiles = new ArrayList<>();
    /**
     * Null until the first refresh whose every entry parsed; a failed refresh leaves it unchanged.
     */
    private Date mUpdatedDate;
    /**
     * Set by a failed download or a reply that would not parse, so it reports on the latest
     * refresh only.
     */
    private Exception mErrorGettingProfiles;
    /**
     * Each distance stays 0 until fetchMinimumTripDistances succeeds, and a mode missing from the
     * reply is stored as 0.
     */
    private double mTransitMinDistance;
    private double mBikeMinDistance;
    private double mWalkMinDistance;
    private double mRideshareMinDistance;

    public interface VerifiedTripProfilesCallbackInterface {
        void done(Exception error);
    }

    public static VerifiedTripProfiles get() {
        if (sVerifiedTripProfiles == null)
            sVerifiedTripProfiles = new VerifiedTripProfiles();
        return sVerifiedTripProfiles;
    }

    private VerifiedTripProfiles() {
    }

    /**
     * Replaces the list; posts GotVerifiedTripProfilesMessage or
     * FailedToGetVerifiedTripProfilesMessage, and calls the callback (which may be null).
     */
    public void refreshProfiles(Context context, final VerifiedTripProfilesCallbackInterface callback) {
        // Cleared before the request so a new attempt in flight does not report the previous
        // failure.
        mErrorGettingProfiles = null;
        final Context appContext = context.getApplicationContext();
        WebService webService = new WebService(appContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    // Profiles go into a separate list first, so a bad entry or a reply without a
                    // "data" array throws before mProfiles changes, keeping the old list and date.
                    JSONArray array = new JSONObject(data).getJSONArray("data");
                    List<VerifiedTripProfile> profiles = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                        profiles.add(new VerifiedTripProfile(appContext, array.getJSONObject(i)));
                    mProfiles = profiles;
                    mUpdatedDate = new Date();
                    // The tracker follows the profiles: it runs while one is tracked on this device
                    TrackMe.get().updateTracking(appContext);
                    // Tracking has already been re-evaluated against the new list by the time the
                    // message and callback go out.
                    EventBus.getDefault().post(new GotVerifiedTripProfilesMessage());
                    if (callback != null)
                        callback.done(null);
                } catch (Exception exception) {
                    // Parse errors take the same path as a network failure: the error is stored,
                    // the failure message posted and the callback given the exception.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mErrorGettingProfiles = exception;
                EventBus.getDefault().post(new FailedToGetVerifiedTripProfilesMessage());
                if (callback != null)
                    callback.done(exception);
            }
        });
        // The listener must be set before this call, since callQummuteWebservice captures
        // whichever listener is current when it is called.
        webService.callQummuteWebservice("/member/verifiedtrips", "GET", null, null, null, false, null);
    }

    /**
     * Miles; posts GotVerifiedTripMinDistanceMessage or FailedToGetVerifiedTripMinDistanceMessage.
     */
    public void fetchMinimumTripDistances(Context context, final VerifiedTripProfilesCallbackInterface callback) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    // A reply without a "data" object throws into the failure path and leaves all
                    // four distances as they were; a partial object overwrites all four, using 0
                    // for the missing keys.
                    JSONObject dataObject = new JSONObject(data).getJSONObject("data");
                    mTransitMinDistance = dataObject.optDouble("transit", 0);
                    mBikeMinDistance = dataObject.optDouble("bike", 0);
                    mWalkMinDistance = dataObject.optDouble("walk", 0);
                    mRideshareMinDistance = dataObject.optDouble("rideshare", 0);
                    EventBus.getDefault().post(new GotVerifiedTripMinDistanceMessage());
                    if (callback != null)
                        callback.done(null);
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                // Unlike a list refresh, this failure is not stored; only the message and the
                // callback report it.
                EventBus.getDefault().post(new FailedToGetVerifiedTripMinDistanceMessage());
                if (callback != null)
                    callback.done(exception);
            }
        });
        webService.callQummuteWebservice("/member/verifiedtrips/mindistances", "GET", null, null, null, false, null);
    }

    /**
     * On success the profile leaves the list.
     */
    public void deleteProfile(Context context, final VerifiedTripProfile profile, final VerifiedTripProfilesCallbackInterface callback) {
        final Context appContext = context.getApplicationContext();
        WebService webService = new WebService(appContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                // The reply body is not read: any answer below HTTP 400 counts as a delete, and
                // every entry with that id leaves the list before the tracker is re-evaluated.
                removeProfile(profile.getVerifiedTripProfileId());
                TrackMe.get().updateTracking(appContext);
                if (callback != null)
                    callback.done(null);
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                // On failure the list stays unchanged and no event is posted.
                if (callback != null)
                    callback.done(exception);
            }
        });
        webService.callQummuteWebservice("/member/verifiedtrips/" + profile.getVerifiedTripProfileId() + "/delete", "GET", null, null, null, false, null);
    }

    private void removeProfile(int profileId) {
        mProfiles.removeIf(profile -> profile.getVerifiedTripProfileId() == profileId);
    }

    /**
     * Puts a saved profile in place of the entry with its id, or at the end.
     */
    void replaceProfile(VerifiedTripProfile profile) {
        // Only the first entry with a matching id is replaced; for example ids [3, 7] given a
        // profile with id 7 become [3, new 7], while id 9 gives [3, 7, 9].
        for (int i = 0; i < mProfiles.size(); i++) {
            if (mProfiles.get(i).getVerifiedTripProfileId() == profile.getVerifiedTripProfileId()) {
                mProfiles.set(i, profile);
                return;
            }
        }
        mProfiles.add(profile);
    }

    /**
     * Each profile passes three filters in turn: it must be tracking, its device id must equal
     * Device.deviceId when onThisDevice is set, and its mode must be 4, 5 or 18 when rideshareOnly
     * is set. With three tracked profiles, one here in mode 4, one elsewhere in mode 18 and one
     * here in mode 2, the counts are 3 in all, 2 on this device, 2 rideshare and 1 rideshare on
     * this device.
     */
    private int countTracking(boolean onThisDevice, boolean rideshareOnly) {
        int count = 0;
        for (VerifiedTripProfile profile : mProfiles) {
            if (!profile.isTracking())
                continue;
            // A tracked profile with no device id counts in the overall totals but never as on
            // this device.
            if (onThisDevice && (profile.getTrackingDeviceId() == null || !profile.getTrackingDeviceId().equals(Device.deviceId)))
                continue;
            int mode = profile.getMode();
            if (rideshareOnly && mode != 4 && mode != 5 && mode != 18)
                continue;
            count++;
        }
        return count;
    }

    public int numberOfActiveTrackers() {
        return countTracking(false, false);
    }

    public int numberOfActiveTrackersOnThisDevice() {
        return countTracking(true, false);
    }

    public int numberOfActiveRideShareTrackers() {
        return countTracking(false, true);
    }

    public int numberOfActiveRideShareTrackersOnThisDevice() {
        return countTracking(true, true);
    }

    /**
     * The stored list itself, so changes a caller makes to it change the profiles held here.
     */
    public List<VerifiedTripProfile> getProfiles() {
        return mProfiles;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingProfiles() {
        return mErrorGettingProfiles;
    }

    public double getTransitMinDistance() {
        return mTransitMinDistance;
    }

    public double getBikeMinDistance() {
        return mBikeMinDistance;
    }

    public double getWalkMinDistance() {
        return mWalkMinDistance;
    }

    public double getRideshareMinDistance() {
        return mRideshareMinDistance;
    }

    public static class GotVerifiedTripProfilesMessage {
    }

    public static class FailedToGetVerifiedTripProfilesMessage {
    }

    public static class GotVerifiedTripMinDistanceMessage {
    }

    public static class FailedToGetVerifiedTripMinDistanceMessage {
    }
}
