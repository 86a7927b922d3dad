package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of the member's trips and the delete that every trip screen shares. The
 * completed trips and the trip calendar fetch their own lists into it.
 */
public class Trips {

    protected List<TripListing> mTrips = new ArrayList<>();
    protected Date mUpdatedDate;
    protected boolean mGettingTrips;
    protected Exception mErrorGettingTrips;

    public Trips() {
    }

    /**
     * Replaces the list with the object entries of the array, in the server's order.
     */
    protected void saveTripsFromJSONArray(Context context, JSONArray array) {
        List<TripListing> trips = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null)
                trips.add(new TripListing(context, object));
        }
        mTrips = trips;
    }

    /**
     * Ids of 0 or less fail at once. On success the trip leaves this list and DeletedTripMessage
     * is posted, which every trip screen refreshes on.
     */
    public void deleteTrip(final Context context, final int tripId) {
        if (tripId <= 0) {
            EventBus.getDefault().post(new FailedToDeleteTripMessage());
            return;
        }
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                for (Iterator<TripListing> iterator = mTrips.iterator(); iterator.hasNext(); ) {
                    if (iterator.next().getTripId() == tripId)
                        iterator.remove();
                }
                EventBus.getDefault().post(new DeletedTripMessage());
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                EventBus.getDefault().post(new FailedToDeleteTripMessage());
            }
        });
        webService.callQummuteWebservice("/member/trips/" + tripId + "/delete", "GET", null, null, null, false, null);
    }

    public List<TripListing> getTrips() {
        return mTrips;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingTrips() {
        return mGettingTrips;
    }

    public Exception getErrorGettingTrips() {
        return mErrorGettingTrips;
    }

    public static class DeletedTripMessage {
    }

    public static class FailedToDeleteTripMessage {
    }
}
