/*
 * Holds one trip and moves it between the server and the app. saveTripFromJSONObject merges a
 * server object into the fields, replacing a list as a whole when its key is present. fetchTrip
 * loads the trip by id and merges the answer's "data" object. postTrip sends postTripParametersMap
 * plus the id as form fields and keeps the id the server returns. Both network calls report
 * through EventBus messages. mGettingTrip stops fetches from overlapping, and mErrorPostingTrip
 * holds the failure of the latest save.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One recorded trip: its modes, locations, times, travelers and, once completed, the benefits the
 * server worked out for it. TripProfile extends it for repeating trips.
 */
public class Trip implements Serializable {

    private int mTripId;
    private String mName = "";
    private List<Integer> mModes = new ArrayList<>();
    /**
     * The server's single mode. 0 means unset, in which case getMode works the mode out from
     * mModes instead.
     */
    private int mMode;
    private boolean mCommute;
    private int mTimeZone;
    private List<Location> mLocations = new ArrayList<>();
    private int mCarpoolers;
    private boolean mYouDrove;
    private List<Member> mMembers = new ArrayList<>();
    /**
     * -1 means no time was chosen. postTripParametersMap sends this value only when it is 0 or
     * more, and a JSON value that is not a number also falls back to -1.
     */
    private int mDepartTime = -1;
    private int mReturnTime = -1;
    private Date mDepartDate;
    private Date mReturnDate;
    private CompressedWorkWeek mCompressedWorkWeek;
    private boolean mRoundTrip;
    private int mMethod;
    private int mSource;
    private String mSourceDescription;
    private boolean mCompleted;
    private int mPoints;
    private double mDistance;
    private double mGas;
    private double mSavings;
    private double mCalories;
    private double mEmissions;
    /**
     * True while a fetchTrip request is out. Every finish path, success or failure, sets it back
     * to false.
     */
    private boolean mGettingTrip;
    /**
     * Null after a successful save. postTrip's listener sets it on a server status code, a parse
     * error or a failed download.
     */
    private BaseException mErrorPostingTrip;

    public Trip() {
    }

    /**
     * Only keys present in the JSON overwrite fields. Dates are epoch milliseconds.
     */
    public void saveTripFromJSONObject(Context context, JSONObject jsonObject) {
        if (jsonObject == null)
            return;
        // Each field changes only when its key is present. For example, an answer of {"points": 5}
        // updates the points and keeps everything else.
        if (jsonObject.has("id"))
            mTripId = jsonObject.optInt("id", 0);
        if (jsonObject.has("name"))
            mName = WebService.optString(jsonObject, "name");
        // A present key replaces the whole list. A "modes" value that is not an array leaves the
        // list empty instead of keeping the old modes.
        if (jsonObject.has("modes")) {
            mModes = new ArrayList<>();
            JSONArray modes = jsonObject.optJSONArray("modes");
            // Entries that are not numbers become 0, since optInt without a default returns 0.
            for (int i = 0; modes != null && i < modes.length(); i++)
                mModes.add(modes.optInt(i));
        }
        if (jsonObject.has("mode"))
            mMode = jsonObject.optInt("mode", 0);
        if (jsonObject.has("commuting"))
            mCommute = jsonObject.optBoolean("commuting", false);
        if (jsonObject.has("timezone"))
            mTimeZone = jsonObject.optInt("timezone", 0);
        if (jsonObject.has("locations")) {
            mLocations = new ArrayList<>();
            JSONArray locations = jsonObject.optJSONArray("locations");
            for (int i = 0; locations != null && i < locations.length(); i++) {
                JSONObject locationObject = locations.optJSONObject(i);
                // Entries that are not objects are skipped, so the list can end up shorter than
                // the JSON array.
                if (locationObject != null)
                    mLocations.add(new Location(locationObject));
            }
        }
        if (jsonObject.has("carpoolers"))
            mCarpoolers = jsonObject.optInt("carpoolers", 0);
        if (jsonObject.has("youDrove"))
            mYouDrove = jsonObject.optBoolean("youDrove", false);
        // Members are rebuilt through Member.saveMemberFromJSONObject with the caller's context,
        // and entries that are not objects are skipped.
        if (jsonObject.has("members")) {
            mMembers = new ArrayList<>();
            JSONArray members = jsonObject.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject memberObject = members.optJSONObject(i);
                if (memberObject != null) {
                    Member member = new Member();
                    member.saveMemberFromJSONObject(context, memberObject);
                    mMembers.add(member);
                }
            }
        }
        if (jsonObject.has("departTime"))
            mDepartTime = jsonObject.optInt("departTime", -1);
        if (jsonObject.has("returnTime"))
            mReturnTime = jsonObject.optInt("returnTime", -1);
        // A date of 0, a negative value or a non-number becomes null through optDate, which clears
        // any earlier date.
        if (jsonObject.has("departDate"))
            mDepartDate = optDate(jsonObject, "departDate");
        if (jsonObject.has("returnDate"))
            mReturnDate = optDate(jsonObject, "returnDate");
        // Unlike the other keys, a "compressed" value that is missing, null or not an object
        // leaves the earlier compressed work week in place instead of clearing it.
        if (jsonObject.optJSONObject("compressed") != null)
            mCompressedWorkWeek = new CompressedWorkWeek(jsonObject.optJSONObject("compressed"));
        if (jsonObject.has("roundTrip"))
            mRoundTrip = jsonObject.optBoolean("roundTrip", false);
        if (jsonObject.has("method"))
            mMethod = jsonObject.optInt("method", 0);
        if (jsonObject.has("source"))
            mSource = jsonObject.optInt("source", 0);
        if (jsonObject.has("sourceDescription"))
            mSourceDescription = WebService.optString(jsonObject, "sourceDescription");
        if (jsonObject.has("completed"))
            mCompleted = jsonObject.optBoolean("completed", false);
        // Points through emissions are only ever set here: the class has getters for them but no
        // setters, so these values always come from the server.
        if (jsonObject.has("points"))
            mPoints = jsonObject.optInt("points", 0);
        if (jsonObject.has("distance"))
            mDistance = jsonObject.optDouble("distance", 0);
        if (jsonObject.has("gas"))
            mGas = jsonObject.optDouble("gas", 0);
        if (jsonObject.has("savings"))
            mSavings = jsonObject.optDouble("savings", 0);
        if (jsonObject.has("calories"))
            mCalories = jsonObject.optDouble("calories", 0);
        if (jsonObject.has("emissions"))
            mEmissions = jsonObject.optDouble("emissions", 0);
    }

    /**
     * A positive millisecond value becomes a Date. A value of 0, a negative value or one that
     * cannot be read as a number becomes null.
     */
    private static Date optDate(JSONObject jsonObject, String key) {
        long time = jsonObject.optLong(key, 0);
        return time > 0 ? new Date(time) : null;
    }

    /**
     * The form fields of a trip save. Lists go once per element; dates as epoch milliseconds;
     * times as minutes after midnight, left out when not chosen.
     */
    protected Map<String, Object> postTripParametersMap() {
        // Values are Strings, except "modes[]" and "members[]", which are Lists of Integers.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("name", mName != null ? mName : "");
        // A copy, so edits made to mModes after the map is built do not change the map.
        parameters.put("modes[]", new ArrayList<>(mModes));
        parameters.put("commuting", mCommute ? "1" : "0");
        parameters.put("timezone", String.valueOf(mTimeZone));
        parameters.put("roundTrip", mRoundTrip ? "1" : "0");
        // For example, two locations produce "locations[0][field]" and "locations[1][field]" for
        // each field that Location.parameters returns.
        for (int i = 0; i < mLocations.size(); i++)
            putLocation(parameters, "locations[" + i + "]", mLocations.get(i));
        // youDrove is sent only together with a positive carpooler count. With 0 carpoolers
        // neither key is sent.
        if (mCarpoolers > 0) {
            parameters.put("carpoolers", String.valueOf(mCarpoolers));
            parameters.put("youDrove", mYouDrove ? "1" : "0");
        }
        if (mMembers != null && !mMembers.isEmpty()) {
            List<Integer> memberIds = new ArrayList<>();
            for (Member member : mMembers)
                memberIds.add(member.getMemberId());
            parameters.put("members[]", memberIds);
        }
        // 0, which is midnight, is still sent. Only -1 or another negative value is left out.
        if (mDepartTime >= 0)
            parameters.put("departTime", String.valueOf(mDepartTime));
        if (mReturnTime >= 0)
            parameters.put("returnTime", String.valueOf(mReturnTime));
        if (mDepartDate != null)
            parameters.put("departDate", String.valueOf(mDepartDate.getTime()));
        if (mReturnDate != null)
            parameters.put("returnDate", String.valueOf(mReturnDate.getTime()));
        if (mCompressedWorkWeek != null) {
            parameters.put("compressed[type]", String.valueOf(mCompressedWorkWeek.getType()));
            parameters.put("compressed[day]", String.valueOf(mCompressedWorkWeek.getDay()));
        }
        return parameters;
    }

    /**
     * Adds a location's fields as key[field] parameters; a null location adds nothing.
     */
    static void putLocation(Map<String, Object> parameters, String key, Location location) {
        if (location == null)
            return;
        for (Map.Entry<String, Object> entry : location.parameters().entrySet())
            parameters.put(key + "[" + entry.getKey() + "]", entry.getValue());
    }

    /**
     * Ignored while a fetch is in flight. A trip id of 0 or less fails at once. The outcome is
     * posted as GotTripMessage or FailedToGetTripMessage.
     */
    public void fetchTrip(final Context context) {
        // A second call while a fetch is out returns without posting any message. The caller then
        // waits for the first fetch's message.
        if (mGettingTrip)
            return;
        // A trip that was never saved has id 0, so nothing is requested and FailedToGetTripMessage
        // is posted at once.
        if (mTripId <= 0) {
            failedToGetTrip(null);
            return;
        }
        mGettingTrip = true;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String downloadData) {
                try {
                    JSONObject dataObject = new JSONObject(downloadData).optJSONObject("data");
                    // An answer without a "data" object counts as a failure even though the
                    // download itself worked.
                    if (dataObject == null) {
                        failedToGetTrip(null);
                        return;
                    }
                    // The fields merge and the flag clears before the message is posted.
                    // Subscribers therefore see the updated trip and can start another fetch.
                    saveTripFromJSONObject(context, dataObject);
                    mGettingTrip = false;
                    EventBus.getDefault().post(new GotTripMessage());
                } catch (Exception exception) {
                    failedToGetTrip(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                failedToGetTrip(exception);
            }
        });
        webService.callQummuteWebservice("/member/trips/" + mTripId, "GET", null, null, null, false, null);
    }

    private void failedToGetTrip(Exception exception) {
        mGettingTrip = false;
        EventBus.getDefault().post(new FailedToGetTripMessage());
    }

    /**
     * Saves this trip (a new one when the id is 0). A "status" above 0 in the answer is the
     * server's error code, kept in getErrorPostingTrip; the outcome is posted as PostedTripMessage
     * or FailedToPostTripMessage.
     */
    public void postTrip(final Context context) {
        // Clears any error from an earlier save, so getErrorPostingTrip reflects only this call
        // once its message arrives.
        mErrorPostingTrip = null;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String downloadData) {
                try {
                    JSONObject dataObject = new JSONObject(downloadData).optJSONObject("data");
                    if (dataObject != null) {
                        // A missing or non-object "data" leaves the error null, so that answer is
                        // reported as posted. When the status is not above 0, a positive "id"
                        // becomes this trip's id, which is how a new trip learns its id.
                        int errorCode = dataObject.optInt("status", 0);
                        if (errorCode > 0)
                            mErrorPostingTrip = new BaseException(errorCode);
                        else if (dataObject.optInt("id", 0) > 0)
                            mTripId = dataObject.optInt("id", 0);
                    }
                } catch (Exception postException) {
                    mErrorPostingTrip = new BaseException(postException);
                }
                // The message chosen depends only on whether mErrorPostingTrip was set while
                // handling this answer.
                EventBus.getDefault().post(mErrorPostingTrip == null ? new PostedTripMessage() : new FailedToPostTripMessage());
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                // A BaseException is kept as it is, and any other exception is wrapped in one.
                mErrorPostingTrip = exception instanceof BaseException ? (BaseException) exception : new BaseException(exception);
                EventBus.getDefault().post(new FailedToPostTripMessage());
            }
        });
        Map<String, Object> parameterMap = postTripParametersMap();
        // Added after the map is built, so the id is part of a save but not of
        // postTripParametersMap itself. An id of 0 or less is sent as "-1".
        parameterMap.put("id", mTripId > 0 ? String.valueOf(mTripId) : "-1");
        webService.callQummuteWebservice("/member/v2/trips/put", "POST", null, null, parameterMap, false, null);
    }

    /**
     * The trip's single mode: the "mode" the server gave, else the only entry of the mode list, or
     * multimode (14) for several.
     */
    public int getMode() {
        // For example, mode 0 with modes [3] gives 3, with [3, 5] gives 14, and with no modes
        // gives 0.
        if (mMode > 0)
            return mMode;
        if (mModes.size() == 1)
            return mModes.get(0);
        return mModes.size() > 1 ? 14 : 0;
    }

    public int getTripId() {
        return mTripId;
    }

    public void setTripId(int tripId) {
        mTripId = tripId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Returns the field itself, so changes to this list alter this trip and its next post.
     */
    public List<Integer> getModes() {
        return mModes;
    }

    public boolean isCommute() {
        return mCommute;
    }

    public void setCommute(boolean commute) {
        mCommute = commute;
    }

    public int getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(int timeZone) {
        mTimeZone = timeZone;
    }

    /**
     * Returns the field itself, so added or removed locations go out with the next post.
     */
    public List<Location> getLocations() {
        return mLocations;
    }

    public int getCarpoolers() {
        return mCarpoolers;
    }

    public void setCarpoolers(int carpoolers) {
        mCarpoolers = carpoolers;
    }

    public boolean isYouDrove() {
        return mYouDrove;
    }

    public void setYouDrove(boolean youDrove) {
        mYouDrove = youDrove;
    }

    public List<Member> getMembers() {
        return mMembers;
    }

    /**
     * A null list is accepted; postTripParametersMap then sends no members.
     */
    public void setMembers(List<Member> members) {
        mMembers = members;
    }

    public int getDepartTime() {
        return mDepartTime;
    }

    public void setDepartTime(int departTime) {
        mDepartTime = departTime;
    }

    public int getReturnTime() {
        return mReturnTime;
    }

    public void setReturnTime(int returnTime) {
        mReturnTime = returnTime;
    }

    public Date getDepartDate() {
        return mDepartDate;
    }

    public void setDepartDate(Date departDate) {
        mDepartDate = departDate;
    }

    public Date getReturnDate() {
        return mReturnDate;
    }

    public void setReturnDate(Date returnDate) {
        mReturnDate = returnDate;
    }

    public CompressedWorkWeek getCompressedWorkWeek() {
        return mCompressedWorkWeek;
    }

    public void setCompressedWorkWeek(CompressedWorkWeek compressedWorkWeek) {
        mCompressedWorkWeek = compressedWorkWeek;
    }

    public boolean isRoundTrip() {
        return mRoundTrip;
    }

    public void setRoundTrip(boolean roundTrip) {
        mRoundTrip = roundTrip;
    }

    public int getMethod() {
        return mMethod;
    }

    public int getSource() {
        return mSource;
    }

    public String getSourceDescription() {
        return mSourceDescription;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public int getPoints() {
        return mPoints;
    }

    public double getDistance() {
        return mDistance;
    }

    public double getGas() {
        return mGas;
    }

    public double getSavings() {
        return mSavings;
    }

    public double getCalories() {
        return mCalories;
    }

    public double getEmissions() {
        return mEmissions;
    }

    public BaseException getErrorPostingTrip() {
        return mErrorPostingTrip;
    }

    /**
     * The four message classes carry no data. Subscribers read the outcome from the Trip itself,
     * such as getErrorPostingTrip after a failed save.
     */
    public static class GotTripMessage {
    }

    public static class FailedToGetTripMessage {
    }

    public static class PostedTripMessage {
    }

    public static class FailedToPostTripMessage {
    }
}
