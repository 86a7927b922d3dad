/*
 * Models another member: saveMemberFromJSONObject merges a JSON answer into the fields, writing
 * only what the answer contains, so a list row and a later detail answer build up one object. Each
 * web fetch goes through the private get pair, which calls WebService, treats a positive "data"
 * status as failure, hands the data to a JSONCallback that stores it, and then reports once
 * through MemberCallbackInterface. fetchMember(Context) wraps that path with a busy flag, an error
 * field, an update date and EventBus messages; the other fetches report only to their callback.
 * Route fetches go through Directions and keep their results in transient fields that Java
 * serialization skips.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Another member as the signed-in member sees them: their public profile from /member/members/ID
 * and, for a carpool match, the places of each way of travelling together, their trip post,
 * their volunteer profile and the routes between those places. Times are minutes after
 * midnight; dates are epoch milliseconds in JSON.
 */
public class Member implements Serializable {

    /**
     * Posted on the default EventBus after a successful fetchMember(Context), with no payload;
     * receivers read this member's getters, and isGettingMember is already false by then.
     */
    public static class GotMemberMessage {}
    public static class FailedToGetMemberMessage {}

    /**
     * Called when a fetch is done, with null or what went wrong; it may run on any thread.
     */
    public interface MemberCallbackInterface {
        void doneUpdatingMember(Exception exception);
    }

    /**
     * The red flag the signed-in member may put on another member, with who put it and when.
     */
    public static class Flag implements Serializable {
        /**
         * Filled only from a "flag" object in the JSON; mDate is null when the date there is
         * missing or not positive.
         */
        private boolean mRed;
        private Date mDate;
        private int mFlaggerId;

        public boolean isRed() {
            return mRed;
        }

        public void setRed(boolean red) {
            mRed = red;
        }

        public Date getDate() {
            return mDate;
        }

        public void setDate(Date date) {
            mDate = date;
        }

        public int getFlaggerId() {
            return mFlaggerId;
        }

        public void setFlaggerId(int flaggerId) {
            mFlaggerId = flaggerId;
        }
    }

    /**
     * The addresses of a member's photo in two sizes; null without a photo.
     */
    public static class MemberPhoto implements Serializable {
        /**
         * Both addresses are null when the "photo" object holds a JSON null or lacks the key;
         * without any "photo" object the default instance has both null too.
         */
        private String mSmallURL;
        private String mLargeURL;

        public String getSmallURL() {
            return mSmallURL;
        }

        public String getLargeURL() {
            return mLargeURL;
        }
    }

    private int mMemberId;
    /**
     * Start as empty strings and change only when the JSON has the key.
     */
    private String mUsername = "";
    private String mFullname = "";
    private int mGender;
    private int mSmokes;
    private String mPhone;
    private boolean mPhoneOnly;
    private String mAboutMe = "";
    private List<Integer> mCommuteDays = new ArrayList<Integer>();
    /**
     * -1 until the JSON gives a time; a key holding a non-number also yields -1 through the optInt
     * fallback.
     */
    private int mDepartTime = -1;
    private int mReturnTime = -1;
    private List<String> mLanguageIds = new ArrayList<String>();
    private boolean mCovidVaccinated;
    private boolean mCovidMask;
    private Date mJoinDate;
    private Date mLastActiveDate;
    private int mMemberPreference;
    /**
     * These three start as empty objects and are only ever replaced by new ones, so their getters
     * never return null.
     */
    private Flag mFlag = new Flag();
    private MemberPhoto mMemberPhoto = new MemberPhoto();
    /**
     * Null until the JSON or a fetch supplies them.
     */
    private Location mHome;
    private Organization mOrganization;
    private TravelCriteria mTravelCriteria = new TravelCriteria();
    private TripPost mTripPost;
    private VolunteerProfile mVolunteerProfile;
    /**
     * Places for each way of travelling, kept across answers that omit them (see location()).
     */
    private Location mDrivingOrigin;
    private Location mDrivingDestination;
    private Location mTransitOrigin;
    private Location mTransitDestination;
    private Location mBikeOrigin;
    private Location mBikeDestination;
    private Location mWalkOrigin;
    private Location mWalkDestination;
    /**
     * transient: Java serialization skips the routes, so a deserialized member has none until they
     * are fetched again.
     */
    private transient Route mDrivingRoute;
    private transient Route mTransitRoute;
    private transient Route mBikeRoute;
    private transient Route mWalkRoute;

    /**
     * Fetch state used only by fetchMember(Context); the other fetches leave all three alone.
     */
    private Date mUpdatedDate;
    private boolean mGettingMember;
    private Exception mErrorGettingMember;

    public Member() {
    }

    /**
     * Reads with a null context, which saveMemberFromJSONObject does not use.
     */
    public Member(JSONObject jsonObject) {
        saveMemberFromJSONObject(null, jsonObject);
    }

    /**
     * Only keys present in the JSON overwrite fields, so a fuller answer adds to what a list row
     * gave. The context is not needed to read a member.
     */
    public void saveMemberFromJSONObject(Context context, JSONObject jsonObject) {
        // has() is true even for a key holding JSON null; the opt call then gives its fallback, so
        // {"gender": null} sets the gender to 0.
        if (jsonObject.has("id"))
            mMemberId = jsonObject.optInt("id", 0);
        if (jsonObject.has("username"))
            mUsername = WebService.optString(jsonObject, "username");
        if (jsonObject.has("fullname"))
            mFullname = WebService.optString(jsonObject, "fullname");
        if (jsonObject.has("gender"))
            mGender = jsonObject.optInt("gender", 0);
        if (jsonObject.has("smokes"))
            mSmokes = jsonObject.optInt("smokes", 0);
        if (jsonObject.has("phone"))
            mPhone = WebService.optString(jsonObject, "phone");
        if (jsonObject.has("phoneOnly"))
            mPhoneOnly = jsonObject.optBoolean("phoneOnly", false);
        if (jsonObject.has("aboutMe"))
            mAboutMe = WebService.optString(jsonObject, "aboutMe");
        // A present array replaces the whole list: [1, 3] gives [1, 3], an empty array clears the
        // days, and an entry that is not a number is stored as 0.
        JSONArray array = jsonObject.optJSONArray("commuteDays");
        if (array != null) {
            mCommuteDays = new ArrayList<Integer>();
            for (int i = 0; i < array.length(); i++)
                mCommuteDays.add(array.optInt(i));
        }
        if (jsonObject.has("departTime"))
            mDepartTime = jsonObject.optInt("departTime", -1);
        if (jsonObject.has("returnTime"))
            mReturnTime = jsonObject.optInt("returnTime", -1);
        array = jsonObject.optJSONArray("languages");
        if (array != null) {
            mLanguageIds = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++)
                mLanguageIds.add(array.optString(i));
        }
        if (jsonObject.has("covidVaccinated"))
            mCovidVaccinated = jsonObject.optBoolean("covidVaccinated", false);
        if (jsonObject.has("covidMask"))
            mCovidMask = jsonObject.optBoolean("covidMask", false);
        // date() turns 0 or a negative value into null, so a present key can clear an earlier
        // date.
        if (jsonObject.has("joinDate"))
            mJoinDate = date(jsonObject.optLong("joinDate", 0));
        if (jsonObject.has("lastActive"))
            mLastActiveDate = date(jsonObject.optLong("lastActive", 0));
        if (jsonObject.has("preference"))
            mMemberPreference = jsonObject.optInt("preference", 0);
        // A new Flag replaces the old one rather than updating it, so anyone holding the previous
        // Flag keeps the old values.
        JSONObject object = jsonObject.optJSONObject("flag");
        if (object != null) {
            mFlag = new Flag();
            mFlag.mRed = object.optBoolean("red", false);
            mFlag.mDate = date(object.optLong("date", 0));
            mFlag.mFlaggerId = object.optInt("flaggerId", 0);
        }
        object = jsonObject.optJSONObject("photo");
        if (object != null) {
            mMemberPhoto = new MemberPhoto();
            mMemberPhoto.mSmallURL = object.isNull("small") ? null : object.optString("small", null);
            mMemberPhoto.mLargeURL = object.isNull("large") ? null : object.optString("large", null);
        }
        object = jsonObject.optJSONObject("home");
        if (object != null)
            mHome = new Location(object);
        object = jsonObject.optJSONObject("organization");
        if (object != null)
            mOrganization = new Organization(object);
        object = jsonObject.optJSONObject("travelCriteria");
        if (object != null)
            mTravelCriteria = new TravelCriteria(object);
        object = jsonObject.optJSONObject("tripPost");
        if (object != null)
            mTripPost = new TripPost(object);
        // Each place keeps its previous value unless the answer holds an object under its key.
        mDrivingOrigin = location(jsonObject, "drivingOrigin", mDrivingOrigin);
        mDrivingDestination = location(jsonObject, "drivingDestination", mDrivingDestination);
        mTransitOrigin = location(jsonObject, "transitOrigin", mTransitOrigin);
        mTransitDestination = location(jsonObject, "transitDestination", mTransitDestination);
        mBikeOrigin = location(jsonObject, "bikeOrigin", mBikeOrigin);
        mBikeDestination = location(jsonObject, "bikeDestination", mBikeDestination);
        mWalkOrigin = location(jsonObject, "walkOrigin", mWalkOrigin);
        mWalkDestination = location(jsonObject, "walkDestination", mWalkDestination);
    }

    /**
     * 0 and negative times mean no date: 1000 becomes a Date one second after the epoch, 0 becomes
     * null.
     */
    private static Date date(long time) {
        return time > 0 ? new Date(time) : null;
    }

    private static Location location(JSONObject jsonObject, String name, Location current) {
        JSONObject object = jsonObject.optJSONObject(name);
        return object != null ? new Location(object) : current;
    }

    // Fetching:
    //----------

    /**
     * The member's public profile. Ignored while a fetch is running; announced by GotMemberMessage
     * or FailedToGetMemberMessage.
     */
    public void fetchMember(Context context) {
        // A second call while one is running returns without a request and without a message.
        if (mGettingMember)
            return;

        // Set before the request and cleared in the callback before posting, so receivers of
        // either message see isGettingMember false and the outcome in getErrorGettingMember.
        mGettingMember = true;
        mErrorGettingMember = null;
        get(context, "/member/members/" + mMemberId, null, new MemberCallbackInterface() {
            @Override
            public void doneUpdatingMember(Exception exception) {
                mGettingMember = false;
                mErrorGettingMember = exception;
                if (exception == null) {
                    // Only this fetch records the update time; a failure leaves the previous date.
                    mUpdatedDate = new Date();
                    EventBus.getDefault().post(new GotMemberMessage());
                } else {
                    EventBus.getDefault().post(new FailedToGetMemberMessage());
                }
            }
        });
    }

    /**
     * The member as a match of a carpool search, with the places of each way of travelling that
     * is asked for (and of a volunteer ride).
     */
    public void fetchMember(Context context, int searchId, boolean driving, boolean transit, boolean bike,
                            boolean walk, boolean volunteer, MemberCallbackInterface callback) {
        // Each flag goes as "true" or "false"; the whole answer is merged into this member by
        // saveMemberFromJSONObject, places included, and no EventBus message is posted.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("driving", String.valueOf(driving));
        parameters.put("transit", String.valueOf(transit));
        parameters.put("bike", String.valueOf(bike));
        parameters.put("walk", String.valueOf(walk));
        parameters.put("volunteer", String.valueOf(volunteer));
        get(context, "/member/matches/" + searchId + "/members/" + mMemberId, parameters, callback);
    }

    /**
     * On success replaces the trip post with one built from the answer's data object; the member's
     * other fields are untouched.
     */
    public void fetchTripPost(Context context, int tripPostId, final MemberCallbackInterface callback) {
        get(context, "/member/tripposts/" + tripPostId, null, new JSONCallback() {
            @Override
            void done(JSONObject data) {
                mTripPost = new TripPost(data);
            }
        }, callback);
    }

    /**
     * Same path as fetchTripPost, storing the result as the volunteer profile.
     */
    public void fetchVolunteerTripProfile(Context context, int volunteerProfileId, final MemberCallbackInterface callback) {
        get(context, "/member/volunteerprofiles/" + volunteerProfileId, null, new JSONCallback() {
            @Override
            void done(JSONObject data) {
                mVolunteerProfile = new VolunteerProfile(data);
            }
        }, callback);
    }

    /**
     * What to do with a successful answer's data object; anything it throws reaches the
     * MemberCallbackInterface as the failure.
     */
    private abstract static class JSONCallback {
        abstract void done(JSONObject data) throws Exception;
    }

    /**
     * The default handling: merge the data object into this member.
     */
    private void get(Context context, String path, Map<String, String> parameters, MemberCallbackInterface callback) {
        get(context, path, parameters, new JSONCallback() {
            @Override
            void done(JSONObject data) {
                saveMemberFromJSONObject(null, data);
            }
        }, callback);
    }

    /**
     * An answer whose data holds a status above 0 is a failure.
     */
    private void get(Context context, String path, Map<String, String> parameters, final JSONCallback jsonCallback,
                     final MemberCallbackInterface callback) {
        // A fresh WebService per request, built on the application context, with its listener set
        // before the call starts.
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    // The answer must be a JSON object holding a "data" object; otherwise
                    // getJSONObject throws and the callback gets that JSONException.
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    // A status above 0 becomes a BaseException with the status, message and data:
                    // {"status": 2} fails with 2, while a missing status, 0 or a negative one
                    // counts as success.
                    if (data.optInt("status", 0) > 0)
                        throw new BaseException(data.optInt("status"), WebService.optString(data, "message"), data);
                    jsonCallback.done(data);
                } catch (Exception exception) {
                    callback.doneUpdatingMember(exception);
                    // Returning here and making the success call after the try keeps the callback
                    // to one call: an exception thrown by the callback itself on success is not
                    // caught and reported a second time.
                    return;
                }
                callback.doneUpdatingMember(null);
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                callback.doneUpdatingMember(exception);
            }
        });
        webService.callQummuteWebservice(path, "GET", null, parameters, null, false, null);
    }

    // Routes to the match:
    //---------------------

    public void fetchDrivingRoute(Context context, Location origin, Location destination, final MemberCallbackInterface callback) {
        // The route is stored as given, replacing the previous one, before the callback runs, so
        // the callback can read getDrivingRoute; the transit, bike and walk fetches below do the
        // same with their own fields.
        new Directions().fetchDrivingDirections(context, origin, destination, null, new Directions.RouteCallbackInterface() {
            @Override
            public void doneGettingRoute(Route route, Exception exception) {
                mDrivingRoute = route;
                callback.doneUpdatingMember(exception);
            }
        });
    }

    public void fetchTransitRoute(Context context, Location origin, Location destination, final MemberCallbackInterface callback) {
        new Directions().fetchDirections(context, origin, destination, 13, new Directions.RouteCallbackInterface() {
            @Override
            public void doneGettingRoute(Route route, Exception exception) {
                mTransitRoute = route;
                callback.doneUpdatingMember(exception);
            }
        });
    }

    public void fetchBikeRoute(Context context, Location origin, Location destination, final MemberCallbackInterface callback) {
        new Directions().fetchDirections(context, origin, destination, 6, new Directions.RouteCallbackInterface() {
            @Override
            public void doneGettingRoute(Route route, Exception exception) {
                mBikeRoute = route;
                callback.doneUpdatingMember(exception);
            }
        });
    }

    public void fetchWalkRoute(Context context, Location origin, Location destination, final MemberCallbackInterface callback) {
        new Directions().fetchDirections(context, origin, destination, 7, new Directions.RouteCallbackInterface() {
            @Override
            public void doneGettingRoute(Route route, Exception exception) {
                mWalkRoute = route;
                callback.doneUpdatingMember(exception);
            }
        });
    }

    // Getters and setters:
    //---------------------

    public int getMemberId() {
        return mMemberId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getFullname() {
        return mFullname;
    }

    public int getGender() {
        return mGender;
    }

    public int getSmokes() {
        return mSmokes;
    }

    public String getPhone() {
        return mPhone;
    }

    public boolean isPhoneOnly() {
        return mPhoneOnly;
    }

    public String getAboutMe() {
        return mAboutMe;
    }

    /**
     * The live list; a later answer with "commuteDays" swaps in a new list rather than changing
     * this one.
     */
    public List<Integer> getCommuteDays() {
        return mCommuteDays;
    }

    public int getDepartTime() {
        return mDepartTime;
    }

    public int getReturnTime() {
        return mReturnTime;
    }

    public List<String> getLanguageIds() {
        return mLanguageIds;
    }

    public boolean isCovidVaccinated() {
        return mCovidVaccinated;
    }

    public boolean isCovidMask() {
        return mCovidMask;
    }

    public Date getJoinDate() {
        return mJoinDate;
    }

    public Date getLastActiveDate() {
        return mLastActiveDate;
    }

    /**
     * -1 when the signed-in member prefers not to be matched with this member.
     */
    public int getMemberPreference() {
        return mMemberPreference;
    }

    /**
     * Changes only this object; no request is sent.
     */
    public void setMemberPreference(int memberPreference) {
        mMemberPreference = memberPreference;
    }

    public Flag getFlag() {
        return mFlag;
    }

    public MemberPhoto getMemberPhoto() {
        return mMemberPhoto;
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

    public TripPost getTripPost() {
        return mTripPost;
    }

    public VolunteerProfile getVolunteerProfile() {
        return mVolunteerProfile;
    }

    public Location getDrivingOrigin() {
        return mDrivingOrigin;
    }

    public Location getDrivingDestination() {
        return mDrivingDestination;
    }

    public Location getTransitOrigin() {
        return mTransitOrigin;
    }

    public Location getTransitDestination() {
        return mTransitDestination;
    }

    public Location getBikeOrigin() {
        return mBikeOrigin;
    }

    public Location getBikeDestination() {
        return mBikeDestination;
    }

    public Location getWalkOrigin() {
        return mWalkOrigin;
    }

    public Location getWalkDestination() {
        return mWalkDestination;
    }

    public Route getDrivingRoute() {
        return mDrivingRoute;
    }

    public Route getTransitRoute() {
        return mTransitRoute;
    }

    public Route getBikeRoute() {
        return mBikeRoute;
    }

    public Route getWalkRoute() {
        return mWalkRoute;
    }

    /**
     * Null until fetchMember(Context) succeeds once.
     */
    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingMember() {
        return mGettingMember;
    }

    /**
     * The outcome of the last fetchMember(Context) only; null while it runs and after success.
     */
    public Exception getErrorGettingMember() {
        return mErrorGettingMember;
    }
}
