/*
 * Keeps one shared, in-memory list of the member's saved locations, filled by a GET to
 * /member/locations and changed by add and delete requests whose answers update the list. Each
 * request runs through its own WebService, and callers learn the outcome from a message on the
 * default EventBus, not from a return value. mGettingLocations keeps a second fetch from starting
 * while one is running. mUpdatedDate shows the list has been filled at least once. A failed fetch
 * records its exception and keeps the earlier list.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Singleton cache of the signed-in member's saved locations from /member/locations, with adding
 * and deleting. Results are announced through the EventBus messages below.
 */
public class Locations {

    /**
     * None of these messages carries data, so subscribers read the result through the getters
     * below.
     */
    public static class GotLocationsMessage {}
    public static class FailedToGetLocationsMessage {}
    public static class AddLocationDoneMessage {}
    public static class FailedToAddLocationMessage {}
    public static class DeletedLocationDoneMessage {}
    public static class FailedToDeleteLocationMessage {}

    /**
     * Made by the first call to get() and reused after that.
     */
    private static Locations sLocations;

    private List<Location> mLocations;
    private Date mUpdatedDate;
    private boolean mGettingLocations;
    private Exception mErrorGettingLocations;

    public static Locations get() {
        if (sLocations == null) {
            sLocations = new Locations();
        }

        return sLocations;
    }

    private Locations() {
        mLocations = new ArrayList<Location>();
    }

    /**
     * Answers at once from the cache once it has been filled; refreshLocations always asks.
     */
    public void fetchLocations(Context context) {
        // A non-null mUpdatedDate means a fetch has succeeded. While a fetch is running, the call
        // falls through to refreshLocations, which returns at once, so the caller is answered by
        // that fetch's message.
        if (mUpdatedDate != null && !mGettingLocations) {
            EventBus.getDefault().post(new GotLocationsMessage());
            return;
        }

        refreshLocations(context);
    }

    /**
     * While a fetch is running, further calls post nothing and rely on its message.
     */
    public void refreshLocations(Context context) {
        if (mGettingLocations)
            return;

        // Set before the request goes out, so a repeat call made before the answer arrives is
        // dropped.
        mGettingLocations = true;
        // Clears the error of the previous attempt, so getErrorGettingLocations reports only the
        // running one.
        mErrorGettingLocations = null;

        // The request holds the application context, not the caller's context, which may be an
        // activity.
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    // A body that is not JSON, or has no "data" array, throws and goes to
                    // failedToGetLocations.
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                    List<Location> locations = new ArrayList<Location>();
                    for (int i = 0; i < jsonArray.length(); i++)
                        locations.add(new Location(jsonArray.getJSONObject(i)));

                    // The list is replaced whole, and only after every item has been parsed, so
                    // one bad item leaves the previous list in place.
                    mLocations = locations;
                    mUpdatedDate = new Date();
                    // Cleared before posting, so a subscriber that calls fetchLocations from its
                    // handler gets the cached answer and does not start a new fetch.
                    mGettingLocations = false;
                    EventBus.getDefault().post(new GotLocationsMessage());
                } catch (Exception exception) {
                    failedToGetLocations(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                failedToGetLocations(exception);
            }
        });
        webService.callQummuteWebservice("/member/locations", "GET", null, null, null, false, null);
    }

    /**
     * The locations kept from an earlier fetch stay.
     */
    private void failedToGetLocations(Exception exception) {
        // Kept so screens can read the cause through getErrorGettingLocations.
        mErrorGettingLocations = exception;
        mGettingLocations = false;
        EventBus.getDefault().post(new FailedToGetLocationsMessage());
    }

    /**
     * The saved location that the server answers, with its new id, joins the list.
     */
    public void addLocation(Context context, Location location) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    // A status above zero means the server refused the location. An answer with no
                    // status reads as 0 and counts as success.
                    if (data.optInt("status", 0) > 0) {
                        EventBus.getDefault().post(new FailedToAddLocationMessage());
                        return;
                    }
                    // Appended at the end without sorting. Call sortByName again if the list must
                    // stay in name order.
                    mLocations.add(new Location(data));
                    EventBus.getDefault().post(new AddLocationDoneMessage());
                } catch (Exception exception) {
                    EventBus.getDefault().post(new FailedToAddLocationMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                EventBus.getDefault().post(new FailedToAddLocationMessage());
            }
        });
        webService.callQummuteWebservice("/member/locations/put", "POST", null, null, location.parameters(), false, null);
    }

    /**
     * On success the location with that id leaves the list.
     */
    public void deleteLocation(Context context, Location location) {
        // The id is captured now, because the listener runs later and uses it to find the entry to
        // remove.
        final int locationId = location.getLocationId();
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    // optJSONObject returns null when "data" is absent, so an answer without data
                    // counts as success.
                    JSONObject data = new JSONObject(response).optJSONObject("data");
                    if (data != null && data.optInt("status", 0) > 0) {
                        EventBus.getDefault().post(new FailedToDeleteLocationMessage());
                        return;
                    }
                } catch (Exception exception) {
                    EventBus.getDefault().post(new FailedToDeleteLocationMessage());
                    return;
                }
                // Walks backward so that removing an entry does not skip the one after it. Every
                // entry with that id is removed, not just the first.
                for (int i = mLocations.size() - 1; i >= 0; i--) {
                    if (mLocations.get(i).getLocationId() == locationId)
                        mLocations.remove(i);
                }
                EventBus.getDefault().post(new DeletedLocationDoneMessage());
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                EventBus.getDefault().post(new FailedToDeleteLocationMessage());
            }
        });
        webService.callQummuteWebservice("/member/locations/" + locationId + "/delete", "GET", null, null, null, false, null);
    }

    public void sortByName() {
        // Sorts the shared list in place, ignoring case, so anyone holding getLocations sees the
        // new order.
        Collections.sort(mLocations, new Comparator<Location>() {
            @Override
            public int compare(Location first, Location second) {
                return first.displayName().compareToIgnoreCase(second.displayName());
            }
        });
    }

    /**
     * The first location of that type, or null.
     */
    private Location locationOfType(int locationType) {
        // Searches in list order, so after sortByName the match found is the first by name.
        for (Location location : mLocations) {
            if (location.getLocationType() == locationType)
                return location;
        }

        return null;
    }

    public Location homeLocation() {
        return locationOfType(2);
    }

    public Location organizationLocation() {
        return locationOfType(1);
    }

    public boolean doesNotHaveOrganizationLocation() {
        return organizationLocation() == null;
    }

    // Getters:
    //---------

    public List<Location> getLocations() {
        // Returns the live list, not a copy; add, delete and sort all change what the caller
        // holds.
        return mLocations;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingLocations() {
        return mGettingLocations;
    }

    public Exception getErrorGettingLocations() {
        return mErrorGettingLocations;
    }
}
