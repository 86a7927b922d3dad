/*
 * Holds one trip entry read from a server JSON object and turns its integer mode into display text
 * and an icon. The constructors fill fields through saveTripListingFromJSONObject. That method
 * only overwrites fields whose keys are present, so calling it again merges a partial update. The
 * three transient fields are caches that getTypeDescription, getRouteDescription and getIcon fill
 * lazily from the current mode and names. Serialization and the copy constructor both skip them,
 * so they are null afterwards and are rebuilt on the next getter call.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TripListing implements Serializable {

    private int mTripId;
    private Location mOrigin;
    private Location mDestination;
    private List<Location> mLocations;
    private Date mDate;
    private int mTimeZoneId;
    private int mMethod;
    private int mMode;
    private int mPoints;
    private boolean mCommute;
    private int mTripProfileId;
    private int mMultiModeId;
    /**
     * Transient caches: null means either not yet computed or that the current mode has no text or
     * icon. Setting one of them by hand replaces what the matching getter would compute.
     */
    private transient String mTypeDescription;
    private transient String mRouteDescription;
    private transient Drawable mIcon;

    public TripListing() {
        init();
    }

    public TripListing(Context context, JSONObject jsonObject) {
        init();
        saveTripListingFromJSONObject(context, jsonObject);
    }

    /**
     * Copies every non-transient field from another listing; a null argument leaves only the init
     * defaults. The location list becomes a new ArrayList holding the same Location elements. The
     * Date object itself is shared, not cloned, so mutating it through either listing affects
     * both.
     */
    public TripListing(TripListing tripListing) {
        init();
        if (tripListing != null) {
            mTripId = tripListing.getTripId();
            // Origin and destination go through Location's copy constructor, so each listing holds
            // its own Location instances rather than the source's references.
            mOrigin = new Location(tripListing.getOrigin());
            mDestination = new Location(tripListing.getDestination());
            mLocations = tripListing.getLocations() != null ? new ArrayList<>(tripListing.getLocations()) : null;
            mDate = tripListing.getDate();
            mTimeZoneId = tripListing.getTimeZoneId();
            mMethod = tripListing.getMethod();
            mMode = tripListing.getMode();
            mPoints = tripListing.getPoints();
            mCommute = tripListing.isCommute();
            mTripProfileId = tripListing.getTripProfileId();
            mMultiModeId = tripListing.getMultiModeId();
        }
    }

    /**
     * Gives origin and destination non-null Location objects. saveTripListingFromJSONObject and
     * getRouteDescription dereference them without a null check, so passing null to setOrigin or
     * setDestination makes those calls throw.
     */
    private void init() {
        mOrigin = new Location();
        mDestination = new Location();
    }

    /**
     * Merges the JSON into this listing. An absent key keeps the previous value. A present key
     * whose value cannot be read as the expected type gets the opt call's default of 0 or false. A
     * null object changes nothing.
     */
    public void saveTripListingFromJSONObject(Context context, JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("method"))
                mMethod = jsonObject.optInt("method", 0);
            if (jsonObject.has("id"))
                mTripId = jsonObject.optInt("id", 0);

            if (jsonObject.has("origin")) {
                String originName = WebService.optString(jsonObject, "origin");
                // A null or empty name is ignored, so the previous origin name survives instead of
                // being blanked; the destination below follows the same rule.
                if (originName != null && !originName.isEmpty())
                    mOrigin.setName(originName);
            }
            if (jsonObject.has("destination")) {
                String destinationName = WebService.optString(jsonObject, "destination");
                if (destinationName != null && !destinationName.isEmpty())
                    mDestination.setName(destinationName);
            }
            // The date is read as milliseconds since the epoch; zero, negative or unreadable
            // values leave mDate unchanged. The offset applied is the time zone id of
            // User.get(context), not this listing's own timezone field, which is parsed
            // afterwards. So context must be non-null whenever a date key is present.
            if (jsonObject.has("date")) {
                long time = jsonObject.optLong("date", 0);
                if (time > 0) {
                    Date date = new Date(time);
                    mDate = Calendar.get().dateWithTimeZoneOffset(date, User.get(context).getTimeZoneId());
                }
            }
            if (jsonObject.has("timezone"))
                mTimeZoneId = jsonObject.optInt("timezone", 0);
            if (jsonObject.has("mode"))
                mMode = jsonObject.optInt("mode", 0);
            if (jsonObject.has("points"))
                mPoints = jsonObject.optInt("points", 0);
            if (jsonObject.has("commuting"))
                mCommute = jsonObject.optBoolean("commuting", false);
            if (jsonObject.has("profileId"))
                mTripProfileId = jsonObject.optInt("profileId", 0);
            if (jsonObject.has("rideMultiModeId"))
                mMultiModeId = jsonObject.optInt("rideMultiModeId", 0);
        }
    }

    public int getTripId() {
        return mTripId;
    }

    public void setTripId(int tripId) {
        mTripId = tripId;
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

    public List<Location> getLocations() {
        return mLocations;
    }

    public void setLocations(List<Location> locations) {
        mLocations = locations;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public int getTimeZoneId() {
        return mTimeZoneId;
    }

    public void setTimeZoneId(int timeZoneId) {
        mTimeZoneId = timeZoneId;
    }

    public int getMethod() {
        return mMethod;
    }

    public void setMethod(int method) {
        mMethod = method;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        mPoints = points;
    }

    public boolean isCommute() {
        return mCommute;
    }

    public void setCommute(boolean commute) {
        mCommute = commute;
    }

    public int getTripProfileId() {
        return mTripProfileId;
    }

    public void setTripProfileId(int tripProfileId) {
        mTripProfileId = tripProfileId;
    }

    public int getMultiModeId() {
        return mMultiModeId;
    }

    public void setMultiModeId(int multiModeId) {
        mMultiModeId = multiModeId;
    }

    /**
     * Resolves the type label for the mode on the first call and caches it. Modes outside the
     * switch leave the cache null, so the switch runs again on every call and null is returned.
     * setMode does not clear the cache: after changing the mode, call setTypeDescription(null) to
     * get the new label.
     */
    public String getTypeDescription(Context context) {
        if (mTypeDescription == null) {
            switch (getMode()) {
                // 4, 5 and 18 are all rideshare modes
                case 4:
                case 5:
                case 18:
                    mTypeDescription = context.getString(2132020475);
                    break;
                case 13:
                    mTypeDescription = context.getString(2132020478);
                    break;
                case 6:
                    mTypeDescription = context.getString(2132020470);
                    break;
                case 7:
                    mTypeDescription = context.getString(2132020479);
                    break;
                case 15:
                    mTypeDescription = context.getString(2132020471);
                    break;
                case 8:
                    mTypeDescription = context.getString(2132020477);
                    break;
                case 12:
                    mTypeDescription = context.getString(2132020472);
                    break;
                case 16:
                    mTypeDescription = context.getString(2132020473);
                    break;
                case 17:
                    mTypeDescription = context.getString(2132020476);
                    break;
                case 14:
                    mTypeDescription = context.getString(2132020474);
                    break;
            }
        }
        return mTypeDescription;
    }

    public void setTypeDescription(String typeDescription) {
        mTypeDescription = typeDescription;
    }

    /**
     * Builds and caches the route text for the mode. For the modes in the first group it is the
     * origin and destination names joined by an arrow; for example, origin "Depot" and destination
     * "Office" give "Depot → Office". If either name is null or empty, nothing is cached and the
     * check runs again on the next call. Modes 8, 12 and 15 use the same string resource as their
     * type description, and any other mode gives null.
     */
    public String getRouteDescription(Context context) {
        if (mRouteDescription == null) {
            switch (getMode()) {
                case 4:
                case 5:
                case 18:
                case 13:
                case 6:
                case 7:
                case 14:
                case 17:
                case 16:
                    if (mOrigin.getName() != null && !mOrigin.getName().isEmpty() && mDestination.getName() != null && !mDestination.getName().isEmpty())
                        mRouteDescription = mOrigin.getName() + " → " + mDestination.getName();
                    break;
                case 8:
                    mRouteDescription = context.getString(2132020477);
                    break;
                case 12:
                    mRouteDescription = context.getString(2132020472);
                    break;
                case 15:
                    mRouteDescription = context.getString(2132020471);
                    break;
            }
        }
        return mRouteDescription;
    }

    public void setRouteDescription(String routeDescription) {
        mRouteDescription = routeDescription;
    }

    /**
     * Resolves and caches the drawable for the mode. Each mode maps to the same drawable id as in
     * TripModes and TripProfileListing.getIcon, so a change to one mapping needs the same change
     * in the others. Unlisted modes return null and are looked up again on each call.
     */
    public Drawable getIcon(Context context) {
        if (mIcon == null) {
            switch (getMode()) {
                case 4:
                case 5:
                case 18:
                    mIcon = AppCompatResources.getDrawable(context, 2131231089);
                    break;
                case 13:
                    mIcon = AppCompatResources.getDrawable(context, 2131231104);
                    break;
                case 6:
                    mIcon = AppCompatResources.getDrawable(context, 2131231085);
                    break;
                case 7:
                    mIcon = AppCompatResources.getDrawable(context, 2131231109);
                    break;
                case 15:
                    mIcon = AppCompatResources.getDrawable(context, 2131231087);
                    break;
                case 8:
                    mIcon = AppCompatResources.getDrawable(context, 2131231102);
                    break;
                case 12:
                    mIcon = AppCompatResources.getDrawable(context, 2131231091);
                    break;
                case 16:
                    mIcon = AppCompatResources.getDrawable(context, 2131231094);
                    break;
                case 17:
                    mIcon = AppCompatResources.getDrawable(context, 2131231099);
                    break;
                case 14:
                    mIcon = AppCompatResources.getDrawable(context, 2131231095);
                    break;
            }
        }
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }
}
