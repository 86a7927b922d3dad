/*
 * Fills one shared list of Region objects on demand. fetchRegions treats a set mUpdatedDate as a
 * filled cache. Otherwise refreshRegions sends a GET, builds a new list from the "data" array and
 * swaps it in. mGettingRegions stops overlapping requests, and both outcomes clear it before
 * posting their message.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton cache of the regions a member may join, from /public/regions. Results are announced only through the EventBus messages below.
 */
public class Regions {

    public static class GotRegionsMessage {}
    public static class FailedToGetRegionsMessage {}

    private static Regions sRegions;

    private List<Region> mRegions;
    /**
     * Set only after a successful parse. fetchRegions uses it as the sign that the cache is
     * filled, so an empty list from the server still counts as filled.
     */
    private Date mUpdatedDate;
    private boolean mGettingRegions;
    /**
     * Null after a success or while a request runs; otherwise it holds the last failure.
     */
    private Exception mErrorGettingRegions;

    public static Regions get() {
        if (sRegions == null) {
            sRegions = new Regions();
        }

        return sRegions;
    }

    private Regions() {
        mRegions = new ArrayList<Region>();
    }

    /**
     * Answers at once from the cache once it has been filled.
     */
    public void fetchRegions(Context context) {
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotRegionsMessage());
            return;
        }

        refreshRegions(context);
    }

    /**
     * While a fetch is running, further calls post nothing and rely on its message. A failure
     * keeps the regions of an earlier fetch.
     */
    public void refreshRegions(Context context) {
        if (mGettingRegions)
            return;

        mGettingRegions = true;
        // Cleared at the start so an error from an earlier try is not reported during the new
        // attempt.
        mErrorGettingRegions = null;

        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                    List<Region> regions = new ArrayList<Region>();
                    for (int i = 0; i < jsonArray.length(); i++)
                        regions.add(new Region(jsonArray.getJSONObject(i)));

                    // A new list replaces the old one, so a list taken earlier from getRegions
                    // keeps its old entries.
                    mRegions = regions;
                    mUpdatedDate = new Date();
                    // Cleared before posting so a refresh started by a listener is not ignored.
                    mGettingRegions = false;
                    EventBus.getDefault().post(new GotRegionsMessage());
                } catch (Exception exception) {
                    // A malformed reply or a missing "data" array is handled as a failed download.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mErrorGettingRegions = exception;
                mGettingRegions = false;
                EventBus.getDefault().post(new FailedToGetRegionsMessage());
            }
        });
        webService.callQummuteWebservice("/public/regions", "GET", null, null, null, false, null);
    }

    public List<Region> getRegions() {
        return mRegions;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingRegions() {
        return mGettingRegions;
    }

    public Exception getErrorGettingRegions() {
        return mErrorGettingRegions;
    }
}
