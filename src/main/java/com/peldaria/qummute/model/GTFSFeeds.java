/*
 * Keeps the transit agencies of the member's region in memory for the whole process, loaded from
 * /member/gtfsfeeds. fetchFeeds replaces the list only after every entry of the answer's "data"
 * array has been read and sorted, then posts GotFeedsMessage on the EventBus. A failed download or
 * parse posts FailedToGetFeedsMessage and leaves the list unchanged, and since neither message
 * carries data, subscribers read getFeeds.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide list of the transit agencies (GTFS feeds) of the member's region, sorted by name.
 */
public class GTFSFeeds {

    private static GTFSFeeds sGTFSFeeds;

    /**
     * Empty until the first successful fetch, and then replaced, never edited, so a list returned
     * earlier keeps its contents.
     */
    private List<GTFSFeed> mFeeds = new ArrayList<>();

    public static GTFSFeeds get() {
        if (sGTFSFeeds == null)
            sGTFSFeeds = new GTFSFeeds();
        return sGTFSFeeds;
    }

    private GTFSFeeds() {
    }

    /**
     * Posts GotFeedsMessage or FailedToGetFeedsMessage; a failure keeps the earlier list.
     */
    public void fetchFeeds(Context context) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    JSONArray array = new JSONObject(data).getJSONArray("data");
                    List<GTFSFeed> feeds = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                        feeds.add(new GTFSFeed(array.getJSONObject(i)));
                    // Sorted by agency name with case ignored, so "bay Transit" comes before "City
                    // Bus".
                    feeds.sort((a, b) -> a.getAgencyName().compareToIgnoreCase(b.getAgencyName()));
                    mFeeds = feeds;
                    EventBus.getDefault().post(new GotFeedsMessage());
                } catch (Exception exception) {
                    // A parse error is reported the same way as a failed download.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                EventBus.getDefault().post(new FailedToGetFeedsMessage());
            }
        });
        webService.callQummuteWebservice("/member/gtfsfeeds", "GET", null, null, null, false, null);
    }

    public List<GTFSFeed> getFeeds() {
        return mFeeds;
    }

    public static class GotFeedsMessage {
    }

    public static class FailedToGetFeedsMessage {
    }
}
