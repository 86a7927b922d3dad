/*
 * Holds one auto-verified trip profile and exchanges it with the server. The JSON constructor
 * reads a stored profile. saveProfile sends the whole profile, while turnOn and turnOff send only
 * its tracking state; all of them go through send, which reads the server's status and id from the
 * reply. After a successful change the profile sets its own tracking device, replaces its entry in
 * the shared VerifiedTripProfiles, and then has TrackMe update tracking, in that order. A failure
 * leaves that list untouched and records an error code for the caller to read.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trip the member has the tracker record and verify automatically: mode, places, travelers,
 * transit agencies, and whether (and on which device) it is being tracked.
 */
public class VerifiedTripProfile implements Serializable {

    /**
     * 0 or less means the profile is not yet saved. saveProfile then sends -1, and send stores the
     * id the server returns.
     */
    private int mVerifiedTripProfileId;
    private String mName;
    private int mMode;
    private Location mOrigin;
    private Location mDestination;
    private boolean mCommute;
    private boolean mRoundTrip;
    private List<Member> mTravelers = new ArrayList<>();
    private List<Integer> mGTFSFeedIds = new ArrayList<>();
    private boolean mTracking;
    /**
     * Null when no device is set; an empty "deviceId" from the server is turned into null.
     */
    private String mTrackingDeviceId;
    /**
     * saveProfile resets it to 0 when it starts. send sets it to the reply's positive status, or
     * to the BaseException's code when the request fails.
     */
    private int mSaveProfileErrorCode;

    public interface VerifiedTripProfileDirectionsCallbackInterface {
        void doneFetchingDirections(Route route, Exception error);
    }

    public VerifiedTripProfile() {
    }

    /**
     * The context is needed only to build each traveler as a Member. A missing origin or
     * destination gives null, and travelers that are not objects are skipped.
     */
    public VerifiedTripProfile(Context context, JSONObject jsonObject) {
        mVerifiedTripProfileId = jsonObject.optInt("id", 0);
        mName = WebService.optString(jsonObject, "name");
        mMode = jsonObject.optInt("mode", 0);
        mOrigin = location(jsonObject.optJSONObject("origin"));
        mDestination = location(jsonObject.optJSONObject("destination"));
        mCommute = jsonObject.optBoolean("commuting", false);
        mRoundTrip = jsonObject.optBoolean("roundTrip", false);
        JSONArray travelers = jsonObject.optJSONArray("travelers");
        for (int i = 0; travelers != null && i < travelers.length(); i++) {
            JSONObject travelerObject = travelers.optJSONObject(i);
            if (travelerObject != null) {
                Member member = new Member();
                member.saveMemberFromJSONObject(context, travelerObject);
                mTravelers.add(member);
            }
        }
        JSONArray feeds = jsonObject.optJSONArray("feeds");
        // A feed entry that is not a number is read as 0 by optInt.
        for (int i = 0; feeds != null && i < feeds.length(); i++)
            mGTFSFeedIds.add(feeds.optInt(i));
        mTracking = jsonObject.optBoolean("tracking", false);
        String deviceId = WebService.optString(jsonObject, "deviceId");
        mTrackingDeviceId = deviceId.isEmpty() ? null : deviceId;
    }

    private static Location location(JSONObject jsonObject) {
        return jsonObject == null ? null : new Location(jsonObject);
    }

    /**
     * The route between the two places for the mode, to show on the map and check the distance.
     */
    public static void directions(Context context, Location origin, Location destination, int mode,
                                  final VerifiedTripProfileDirectionsCallbackInterface callback) {
        new Directions().fetchDirections(context, origin, destination, mode, new Directions.RouteCallbackInterface() {
            @Override
            public void doneGettingRoute(Route route, Exception exception) {
                callback.doneFetchingDirections(route, exception);
            }
        });
    }

    /**
     * Saves the profile (a new one for an id of 0 or less). A "status" above 0 in the answer is
     * the server's error code (getSaveProfileErrorCode) and fails the save. On success the
     * profile takes its id and replaces its old entry in VerifiedTripProfiles.
     */
    public void saveProfile(Context context, final VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface callback) {
        // Cleared first, so a code from an earlier failed save is not read after this one.
        mSaveProfileErrorCode = 0;
        Map<String, Object> parameters = new HashMap<>();
        // Unsaved profiles are sent as -1: id 0 gives "-1", and id 12 gives "12".
        parameters.put("id", String.valueOf(mVerifiedTripProfileId > 0 ? mVerifiedTripProfileId : -1));
        parameters.put("name", mName != null ? mName : "");
        parameters.put("mode", String.valueOf(mMode));
        Trip.putLocation(parameters, "origin", mOrigin);
        Trip.putLocation(parameters, "destination", mDestination);
        parameters.put("commuting", mCommute ? "1" : "0");
        parameters.put("roundTrip", mRoundTrip ? "1" : "0");
        parameters.put("tracking", mTracking ? "1" : "0");
        // The device id is sent only when tracking is on.
        if (mTracking)
            parameters.put("deviceId", Device.deviceId);
        List<Integer> travelerIds = new ArrayList<>();
        if (mTravelers != null) {
            for (Member member : mTravelers)
                travelerIds.add(member.getMemberId());
        }
        // Travelers go as their member ids and feeds as the id list itself. These two values are
        // lists, so the map holds Object.
        parameters.put("travelers[]", travelerIds);
        parameters.put("feeds[]", mGTFSFeedIds);
        send(context, "/member/verifiedtrips/put", parameters, new VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface() {
            @Override
            public void done(Exception error) {
                if (error == null) {
                    // Tracked on this device as sent, and the tracker follows the profiles, as after a refresh
                    mTrackingDeviceId = mTracking ? Device.deviceId : null;
                    VerifiedTripProfiles.get().replaceProfile(VerifiedTripProfile.this);
                    TrackMe.get().updateTracking(context);
                }
                // The callback may be null; the local state above is updated either way.
                if (callback != null)
                    callback.done(error);
            }
        });
    }

    /**
     * Starts auto-recording this trip on this device.
     */
    public void turnOn(Context context, VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface callback) {
        setTrackingOnServer(context, true, callback);
    }

    public void turnOff(Context context, VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface callback) {
        setTrackingOnServer(context, false, callback);
    }

    /**
     * Sends only the tracking state, so the profile must already have its server id. The local
     * flags change only after the server accepts the change.
     */
    private void setTrackingOnServer(Context context, final boolean tracking, final VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface callback) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("tracking", tracking ? "1" : "0");
        if (tracking)
            parameters.put("deviceId", Device.deviceId);
        send(context, "/member/verifiedtrips/" + mVerifiedTripProfileId + "/tracking", parameters, new VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface() {
            @Override
            public void done(Exception error) {
                if (error == null) {
                    mTracking = tracking;
                    mTrackingDeviceId = tracking ? Device.deviceId : null;
                    VerifiedTripProfiles.get().replaceProfile(VerifiedTripProfile.this);
                    TrackMe.get().updateTracking(context);
                }
                if (callback != null)
                    callback.done(error);
            }
        });
    }

    /**
     * Each reply or failure ends in exactly one done call. It gets null for success, a
     * BaseException for a positive status, or the exception that stopped the request or the parse.
     */
    private void send(Context context, String path, Map<String, Object> parameters, final VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface done) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    JSONObject dataObject = new JSONObject(data).optJSONObject("data");
                    // A reply without a "data" object counts as status 0, a success that leaves
                    // the id unchanged. For example, {"data":{"status":3}} fails with code 3, and
                    // {"data":{"id":42}} succeeds and sets the id to 42.
                    int status = dataObject != null ? dataObject.optInt("status", 0) : 0;
                    if (status > 0) {
                        mSaveProfileErrorCode = status;
                        done.done(new BaseException(status));
                        return;
                    }
                    if (dataObject != null && dataObject.optInt("id", 0) > 0)
                        mVerifiedTripProfileId = dataObject.optInt("id", 0);
                    done.done(null);
                } catch (Exception exception) {
                    done.done(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                // Only a BaseException carries a server code; other failures leave the error code
                // as it was.
                if (exception instanceof BaseException)
                    mSaveProfileErrorCode = ((BaseException) exception).getErrorCode();
                done.done(exception);
            }
        });
        webService.callQummuteWebservice(path, "POST", null, null, parameters, false, null);
    }


    public int getVerifiedTripProfileId() {
        return mVerifiedTripProfileId;
    }

    public void setVerifiedTripProfileId(int verifiedTripProfileId) {
        mVerifiedTripProfileId = verifiedTripProfileId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public Location getOrigin() {
        return mOrigin;
    }

    public void setOrigin(Location origin) {
        mOrigin = origin;
    }

    public Location getDestination() {
        return mDestination;
    }

    public void setDestination(Location destination) {
        mDestination = destination;
    }

    public boolean isCommute() {
        return mCommute;
    }

    public void setCommute(boolean commute) {
        mCommute = commute;
    }

    public boolean isRoundTrip() {
        return mRoundTrip;
    }

    public void setRoundTrip(boolean roundTrip) {
        mRoundTrip = roundTrip;
    }

    public List<Member> getTravelers() {
        return mTravelers;
    }

    /**
     * The list is stored as given. saveProfile skips a null list and then sends no travelers.
     */
    public void setTravelers(List<Member> travelers) {
        mTravelers = travelers;
    }

    public void setGTFSFeedIds(List<Integer> feedIds) {
        mGTFSFeedIds = feedIds;
    }

    public boolean isTracking() {
        return mTracking;
    }

    public void setTracking(boolean tracking) {
        mTracking = tracking;
    }

    public String getTrackingDeviceId() {
        return mTrackingDeviceId;
    }

    public int getSaveProfileErrorCode() {
        return mSaveProfileErrorCode;
    }
}
