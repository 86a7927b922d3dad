/*
 * Keeps one process-wide summary of the member's completed trips by mode. fetchSummary asks
 * /member/trips/summary for it, parses each entry of "modes" into a TripsModeSummary, swaps the
 * new list in whole, and posts the outcome on the default EventBus. The getTotal... methods then
 * add up whatever list is current at the time they are called. mGettingSummary blocks a second
 * fetch while one is running, and refreshSummary repeats the multimode choice of the last fetch.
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
 * Process-wide summary of the member's completed trips, one entry per mode, with totals over all
 * entries. Multimode trips are summed as their own mode only when asked for.
 */
public class TripsSummary {

    /**
     * Created on the first call to get and kept for the life of the process.
     */
    private static TripsSummary sTripsSummary;

    private List<TripsModeSummary> mSummary = new ArrayList<>();
    private boolean mHasMultiModeTrip;
    /**
     * The multimode choice of the last fetch, kept so refreshSummary can send it again; false
     * until a fetch has been made.
     */
    private boolean mShowMultiMode;
    private boolean mGettingSummary;
    private Date mUpdatedDate;

    public static TripsSummary get() {
        if (sTripsSummary == null)
            sTripsSummary = new TripsSummary();
        return sTripsSummary;
    }

    private TripsSummary() {
    }

    /**
     * Ignored while a fetch is in flight. The outcome is posted as GotTripsSummaryMessage or
     * FailedToGetTripsSummaryMessage; a failure empties the summary.
     */
    public void fetchSummary(final Context context, boolean showMultiMode) {
        if (mGettingSummary)
            return;
        // Stored before the request is sent, so refreshSummary repeats this choice even when this
        // fetch fails.
        mShowMultiMode = showMultiMode;
        mGettingSummary = true;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    JSONObject dataObject = new JSONObject(data).getJSONObject("data");
                    // The list is built on its own and assigned in one step, so readers never see
                    // a half-filled list; a missing "modes" array gives an empty summary.
                    List<TripsModeSummary> summary = new ArrayList<>();
                    JSONArray modes = dataObject.optJSONArray("modes");
                    for (int i = 0; modes != null && i < modes.length(); i++)
                        summary.add(new TripsModeSummary(modes.getJSONObject(i)));
                    mSummary = summary;
                    mHasMultiModeTrip = dataObject.optBoolean("hasMultiModeTrip", false);
                    mUpdatedDate = new Date();
                    // The flag is cleared before the message is posted, so a subscriber that
                    // fetches again in response is not ignored.
                    mGettingSummary = false;
                    EventBus.getDefault().post(new GotTripsSummaryMessage());
                } catch (Exception exception) {
                    failedToGetSummary(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                failedToGetSummary(exception);
            }
        });
        // The multimode choice goes to the server as 1 or 0 in the query string.
        webService.callQummuteWebservice("/member/trips/summary?multimode=" + (showMultiMode ? 1 : 0), "GET", null, null, null, false, null);
    }

    private void failedToGetSummary(Exception exception) {
        // A new empty list replaces the old one, so every total reads 0 afterwards, while a list
        // handed out earlier by getSummary is not changed. mHasMultiModeTrip keeps its last value,
        // and the exception is not kept.
        mSummary = new ArrayList<>();
        mUpdatedDate = null;
        mGettingSummary = false;
        EventBus.getDefault().post(new FailedToGetTripsSummaryMessage());
    }

    /**
     * Fetches again with the multimode choice of the last fetch.
     */
    public void refreshSummary(Context context) {
        fetchSummary(context, mShowMultiMode);
    }

    public List<TripsModeSummary> getSummary() {
        return mSummary;
    }

    /**
     * Adds up over the current list, for example entries of 3 and 5 trips give 8; an empty list
     * gives 0.
     */
    public int getTotalTrips() {
        int total = 0;
        for (TripsModeSummary summary : mSummary)
            total += summary.getTrips();
        return total;
    }

    public double getTotalMiles() {
        double total = 0;
        for (TripsModeSummary summary : mSummary)
            total += summary.getMiles();
        return total;
    }

    public double getTotalCalories() {
        double total = 0;
        for (TripsModeSummary summary : mSummary)
            total += summary.getCalories();
        return total;
    }

    public boolean isHasMultiModeTrip() {
        return mHasMultiModeTrip;
    }

    public boolean isGettingSummary() {
        return mGettingSummary;
    }

    /**
     * Null before the first successful fetch and again after any failed one.
     */
    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public static class GotTripsSummaryMessage {
    }

    public static class FailedToGetTripsSummaryMessage {
    }
}
