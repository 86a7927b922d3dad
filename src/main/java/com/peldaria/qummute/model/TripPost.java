/*
 * Models a posted trip read from server JSON. The JSON constructor reads each field with a default
 * and turns the origin and destination objects into Locations. It turns positive millisecond
 * values into Dates. The event destination is looked up by id in EventsDestinations instead of
 * being parsed from the JSON. getTitle builds a fallback name from the two locations when the
 * server's title is empty. The no-argument constructor and the setters let a post be assembled in
 * the app.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * A trip the member posted for others to find: where from and to (maybe to an event), when, the
 * modes they would share, and a message.
 */
public class TripPost implements Serializable {

    private int mPostId;
    private String mTitle;
    private Location mOrigin;
    private Location mDestination;
    private EventDestination mEventDestination;
    private String mMessage;
    private Date mFirstDate;
    private Date mLastDate;
    private boolean mTransit;
    private boolean mBike;
    private boolean mWalk;
    private boolean mCarpoolDrive;
    private boolean mCarpoolRide;

    public TripPost() {
    }

    /**
     * Dates are epoch milliseconds. The event destination is the locally known one of that id.
     */
    public TripPost(JSONObject jsonObject) {
        // The object must not be null, since every read here calls it directly.
        mPostId = jsonObject.optInt("id", 0);
        mTitle = WebService.optString(jsonObject, "title");
        mOrigin = location(jsonObject.optJSONObject("origin"));
        mDestination = location(jsonObject.optJSONObject("destination"));
        // An id of 0 or a missing id leaves no event destination. The lookup happens once, here,
        // so the result depends on what EventsDestinations holds when the post is built.
        int eventDestinationId = jsonObject.optInt("eventDestinationId", 0);
        if (eventDestinationId > 0)
            mEventDestination = EventsDestinations.get().eventDestination(eventDestinationId);
        mMessage = WebService.optString(jsonObject, "message");
        long firstDate = jsonObject.optLong("firstDate", 0);
        // A value of 0, a negative value or a missing value gives null instead of a Date. The same
        // rule applies to the last date.
        mFirstDate = firstDate > 0 ? new Date(firstDate) : null;
        long lastDate = jsonObject.optLong("lastDate", 0);
        mLastDate = lastDate > 0 ? new Date(lastDate) : null;
        mTransit = jsonObject.optBoolean("transit", false);
        mBike = jsonObject.optBoolean("bike", false);
        mWalk = jsonObject.optBoolean("walk", false);
        mCarpoolDrive = jsonObject.optBoolean("carpoolDrive", false);
        mCarpoolRide = jsonObject.optBoolean("carpoolRide", false);
    }

    /**
     * A missing or non-object origin or destination gives null, and getTitle then has no fallback
     * name to build.
     */
    private static Location location(JSONObject jsonObject) {
        return jsonObject == null ? null : new Location(jsonObject);
    }

    /**
     * The server's title, else "origin → destination" from the location names.
     */
    public String getTitle() {
        // For example, an empty title with origin "Home" and destination "Office" gives "Home →
        // Office". If either location is null, the empty or null title is returned as it is.
        if ((mTitle == null || mTitle.isEmpty()) && mOrigin != null && mDestination != null)
            return mOrigin.getName() + " → " + mDestination.getName();
        return mTitle;
    }

    public int getPostId() {
        return mPostId;
    }

    public void setPostId(int postId) {
        mPostId = postId;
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

    public EventDestination getEventDestination() {
        return mEventDestination;
    }

    public void setEventDestination(EventDestination eventDestination) {
        mEventDestination = eventDestination;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public Date getFirstDate() {
        return mFirstDate;
    }

    public void setFirstDate(Date firstDate) {
        mFirstDate = firstDate;
    }

    public Date getLastDate() {
        return mLastDate;
    }

    public void setLastDate(Date lastDate) {
        mLastDate = lastDate;
    }

    public boolean isTransit() {
        return mTransit;
    }

    public void setTransit(boolean transit) {
        mTransit = transit;
    }

    public boolean isBike() {
        return mBike;
    }

    public void setBike(boolean bike) {
        mBike = bike;
    }

    public boolean isWalk() {
        return mWalk;
    }

    public void setWalk(boolean walk) {
        mWalk = walk;
    }

    public boolean isCarpoolDrive() {
        return mCarpoolDrive;
    }

    public void setCarpoolDrive(boolean carpoolDrive) {
        mCarpoolDrive = carpoolDrive;
    }

    public boolean isCarpoolRide() {
        return mCarpoolRide;
    }

    public void setCarpoolRide(boolean carpoolRide) {
        mCarpoolRide = carpoolRide;
    }
}
