/*
 * Holds one shared list of welcome regions fetched from the web service and reports each outcome
 * as an EventBus post rather than a return value. fetchRegions answers from the cache once a fetch
 * has succeeded; otherwise it calls refreshRegions. refreshRegions uses mGettingRegions to stop
 * requests from overlapping, and it replaces the list only after every item has parsed. Callers
 * register for both messages before fetching, then read getRegions.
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
 * Singleton cache of the welcome regions of /public/regions/welcome. Results are announced only through the EventBus messages below.
 */
public class WelcomeRegions {

    public static class GotWelcomeRegionsMessage {}
    public static class FailedToGetWelcomeRegionsMessage {}

    private static WelcomeRegions sWelcomeRegions;

    private List<WelcomeRegion> mRegions;
    /**
     * Stays null until the first successful parse, and fetchRegions reads non-null as a filled
     * cache. A failed fetch therefore leaves it null, so the next call tries again.
     */
    private Date mUpdatedDate;
    /**
     * Set when a request starts; only the success or failure callback clears it.
     */
    private boolean mGettingRegions;

    public static WelcomeRegions get() {
        if (sWelcomeRegions == null) {
            sWelcomeRegions = new WelcomeRegions();
        }

        return sWelcomeRegions;
    }

    private WelcomeRegions() {
        mRegions = new ArrayList<WelcomeRegion>();
    }

    /**
     * Answers at once from the cache once it has been filled.
     */
    public void fetchRegions(Context context) {
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotWelcomeRegionsMessage());
            return;
        }

        refreshRegions(context);
    }

    /**
     * While a fetch is running, further calls post nothing and rely on its message.
     */
    private void refreshRegions(Context context) {
        if (mGettingRegions)
            return;

        mGettingRegions = true;

        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    // A JSON error or a WelcomeRegion constructor exception lands in the catch.
                    // That path goes through onDownloadFailed, which clears the flag and posts the
                    // failure message, while the old list stays in place.
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                    List<WelcomeRegion> regions = new ArrayList<WelcomeRegion>();
                    for (int i = 0; i < jsonArray.length(); i++)
                        regions.add(new WelcomeRegion(jsonArray.getJSONObject(i)));

                    // The fresh list is assigned only once the loop has finished, so a partly
                    // parsed response is never exposed.
                    mRegions = regions;
                    mUpdatedDate = new Date();
                    mGettingRegions = false;
                    EventBus.getDefault().post(new GotWelcomeRegionsMessage());
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingRegions = false;
                EventBus.getDefault().post(new FailedToGetWelcomeRegionsMessage());
            }
        });
        webService.callQummuteWebservice("/public/regions/welcome", "GET", null, null, null, false, null);
    }

    public List<WelcomeRegion> getRegions() {
        return mRegions;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }
}
