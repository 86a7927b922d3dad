package com.peldaria.qummute.model;

import android.content.Context;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The member's completed trips of one mode (or of every mode for a mode of 0 or less), as one
 * completed trips screen shows them. The server may send fewer trips than getTotalTrips counts.
 */
public class TripsCompleted extends Trips {

    private int mTotalTrips;

    public TripsCompleted() {
    }

    /**
     * Ignored while a fetch is in flight. On failure the list empties, so no old trips show next
     * to the error.
     */
    public void fetchTrips(final Context context, int mode) {
        if (mGettingTrips)
            return;
        mGettingTrips = true;
        mErrorGettingTrips = null;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    JSONObject dataObject = new JSONObject(data).getJSONObject("data");
                    saveTripsFromJSONArray(context, dataObject.optJSONArray("trips"));
                    mTotalTrips = dataObject.optInt("total", mTrips.size());
                    mUpdatedDate = new Date();
                    mGettingTrips = false;
                    EventBus.getDefault().post(new GotTripsCompletedMessage());
                } catch (Exception exception) {
                    failedToGetTrips(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                failedToGetTrips(exception);
            }
        });
        String path = "/member/trips/completed" + (mode > 0 ? "?mode=" + mode : "");
        webService.callQummuteWebservice(path, "GET", null, null, null, false, null);
    }

    private void failedToGetTrips(Exception exception) {
        mErrorGettingTrips = exception;
        mTrips.clear();
        mTotalTrips = 0;
        mUpdatedDate = null;
        mGettingTrips = false;
        EventBus.getDefault().post(new FailedToGetTripsCompletedMessage());
    }

    public int getTotalTrips() {
        return mTotalTrips;
    }

    public static class GotTripsCompletedMessage {
    }

    public static class FailedToGetTripsCompletedMessage {
    }
}
