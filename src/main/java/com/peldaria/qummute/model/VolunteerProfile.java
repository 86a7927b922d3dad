/*
 * Reads a volunteer profile from a JSON object and writes it back as flat form parameters for a
 * save, using bracketed keys for the pickup, dropoff and day entries. A screen edits a profile
 * through the setters and the live list from getDaysTimes, then hands it to VolunteerProfiles,
 * which posts parameters(). directions only hands the driving route, or its error, from Directions
 * to this class's callback.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A volunteer driver's offer: the pickup and dropoff places, the period (epoch milliseconds
 * "from_date" and "to_date") and the weekdays and times the member drives.
 */
public class VolunteerProfile implements Serializable {
    /**
     * 0 when the JSON has no id; parameters sends any id of 0 or below as -1.
     */
    private int mProfileId;
    private String mName;
    private String mAbout;
    private Location mPickup;
    private Location mDropoff;
    private Date mFromDate;
    private Date mToDate;
    /**
     * Starts empty; filled from "days_times" and written back in list order by parameters.
     */
    private List<VolunteerDayTimes> mDaysTimes = new ArrayList<>();

    public interface FetchVolunteerProfileDirectionsCallbackInterface {
        void doneFetchingVolunteerProfileDirections(Route route, Exception exception);
    }

    public VolunteerProfile() {
    }

    public VolunteerProfile(JSONObject jsonObject) {
        mProfileId = jsonObject.optInt("id", 0);
        mName = WebService.optString(jsonObject, "name");
        mAbout = WebService.optString(jsonObject, "about");
        JSONObject pickup = jsonObject.optJSONObject("pickup");
        mPickup = pickup != null ? new Location(pickup) : null;
        JSONObject dropoff = jsonObject.optJSONObject("dropoff");
        mDropoff = dropoff != null ? new Location(dropoff) : null;
        // A date that is missing, 0 or negative stays null, and parameters writes a null date as
        // "".
        mFromDate = jsonObject.optLong("from_date", 0) > 0 ? new Date(jsonObject.optLong("from_date")) : null;
        mToDate = jsonObject.optLong("to_date", 0) > 0 ? new Date(jsonObject.optLong("to_date")) : null;
        JSONArray daysTimes = jsonObject.optJSONArray("days_times");
        if (daysTimes != null) {
            for (int i = 0; i < daysTimes.length(); i++) {
                // Elements that are not objects are skipped, so list positions can differ from the
                // JSON array's.
                if (daysTimes.optJSONObject(i) != null) {
                    mDaysTimes.add(new VolunteerDayTimes(daysTimes.optJSONObject(i)));
                }
            }
        }
    }

    /** The request parameters of a save, under the names the JSON constructor reads. */
    Map<String, Object> parameters() {
        // Example: a profile with id 0 and two days gives "id" = "-1" plus the keys
        // days_times[0][day], days_times[0][from], days_times[0][to], then the same three for
        // index 1.
        Map<String, Object> parameters = new java.util.HashMap<>();
        parameters.put("id", String.valueOf(mProfileId > 0 ? mProfileId : -1));
        parameters.put("name", mName != null ? mName : "");
        parameters.put("about", mAbout != null ? mAbout : "");
        parameters.put("from_date", mFromDate != null ? String.valueOf(mFromDate.getTime()) : "");
        parameters.put("to_date", mToDate != null ? String.valueOf(mToDate.getTime()) : "");
        // A null pickup or dropoff adds no keys for it, so none are sent rather than empty ones.
        putLocation(parameters, "pickup", mPickup);
        putLocation(parameters, "dropoff", mDropoff);
        for (int i = 0; i < mDaysTimes.size(); i++) {
            parameters.put("days_times[" + i + "][day]", String.valueOf(mDaysTimes.get(i).getDay()));
            parameters.put("days_times[" + i + "][from]", String.valueOf(mDaysTimes.get(i).getFromTime()));
            parameters.put("days_times[" + i + "][to]", String.valueOf(mDaysTimes.get(i).getToTime()));
        }
        return parameters;
    }

    private static void putLocation(Map<String, Object> parameters, String key, Location location) {
        if (location != null) {
            for (Map.Entry<String, Object> entry : location.parameters().entrySet()) {
                // Each of the location's own parameters is nested under the key, so an entry "k"
                // of the pickup becomes "pickup[k]".
                parameters.put(key + "[" + entry.getKey() + "]", entry.getValue());
            }
        }
    }

    /** The driving route from the pickup to the dropoff. */
    public static void directions(Context context, Location pickup, Location dropoff,
                                  final FetchVolunteerProfileDirectionsCallbackInterface callback) {
        // The callback is called without a null check, so callers must pass one.
        new Directions().fetchDrivingDirections(context, pickup, dropoff, null, new Directions.RouteCallbackInterface() {
            @Override
            public void doneGettingRoute(Route route, Exception exception) {
                callback.doneFetchingVolunteerProfileDirections(route, exception);
            }
        });
    }

    public int getProfileId() {
        return mProfileId;
    }

    public void setProfileId(int profileId) {
        mProfileId = profileId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAbout() {
        return mAbout;
    }

    public void setAbout(String about) {
        mAbout = about;
    }

    public Location getPickup() {
        return mPickup;
    }

    public void setPickup(Location pickup) {
        mPickup = pickup;
    }

    public Location getDropoff() {
        return mDropoff;
    }

    public void setDropoff(Location dropoff) {
        mDropoff = dropoff;
    }

    public Date getFromDate() {
        return mFromDate;
    }

    public void setFromDate(Date fromDate) {
        mFromDate = fromDate;
    }

    public Date getToDate() {
        return mToDate;
    }

    public void setToDate(Date toDate) {
        mToDate = toDate;
    }

    public List<VolunteerDayTimes> getDaysTimes() {
        return mDaysTimes;
    }
}
