/*
 * Keeps one shared, lazily created list of special events from /public/specialevents and reports
 * each outcome as a message on the default EventBus. fetchEvents reuses a list loaded once and
 * otherwise calls refreshEvents, which runs at most one request at a time. On success the whole
 * list is replaced; on failure the previous list stays.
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
 * The special events running now, listed at the top of the More tab.
 */
public class SpecialEvents {
    private static SpecialEvents sSpecialEvents;

    private List<SpecialEvent> mEvents;
    private Date mUpdatedDate;
    /**
     * Set while a request is out; refreshEvents then returns without posting anything, and the
     * pending reply brings the message.
     */
    private boolean mGettingEvents;

    public static class GotSpecialEventsMessage {}

    public static class FailedToGetSpecialEventsMessage {}

    public static SpecialEvents get() {
        if (sSpecialEvents == null) {
            sSpecialEvents = new SpecialEvents();
        }
        return sSpecialEvents;
    }

    private SpecialEvents() {
        mEvents = new ArrayList<>();
    }

    /**
     * Answers at once from what was loaded before; refreshEvents asks the server again.
     */
    public void fetchEvents(Context context) {
        // mUpdatedDate is set only after a successful load, so after a failed first load the next
        // call asks the server again.
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotSpecialEventsMessage());
        } else {
            refreshEvents(context);
        }
    }

    public void refreshEvents(final Context context) {
        if (mGettingEvents) {
            return;
        }
        mGettingEvents = true;
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    JSONArray data = new JSONObject(result).getJSONArray("data");
                    List<SpecialEvent> events = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        events.add(new SpecialEvent(context, data.getJSONObject(i)));
                    }
                    // The new list is built apart and assigned only after every item parsed, so
                    // one bad event leaves the old list intact.
                    mEvents = events;
                    mUpdatedDate = new Date();
                    mGettingEvents = false;
                    EventBus.getDefault().post(new GotSpecialEventsMessage());
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingEvents = false;
                EventBus.getDefault().post(new FailedToGetSpecialEventsMessage());
            }
        });
        webService.callQummuteWebservice("/public/specialevents", "GET", null, null, null, false, null);
    }

    public List<SpecialEvent> getEvents() {
        return mEvents;
    }
}
