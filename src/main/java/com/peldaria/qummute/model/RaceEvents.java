/*
 * Keeps one shared set of race events, reached through get(). fetchEvents downloads
 * /member/raceevents, sorts each entry into the active or past list by RaceEvent.isActive, swaps
 * both lists in, re-selects the chosen event by id and posts GotRaceEventsMessage. A failed
 * download or an unparsable reply posts FailedToGetRaceEventsMessage and leaves the lists
 * unchanged. mGettingEvents lets only one download run at a time.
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
 * The race events open to the member, split into active and past ones, and the event the member
 * is looking at.
 */
public class RaceEvents {
    private static RaceEvents sRaceEvents;

    private List<RaceEvent> mActiveEvents;
    private List<RaceEvent> mPastEvents;
    private RaceEvent mSelectedEvent;
    /**
     * Null until the first successful download.
     */
    private Date mUpdatedDate;
    /**
     * While true, fetchEvents returns at once, and its caller hears only the running download's
     * message.
     */
    private boolean mGettingEvents;

    public static class GotRaceEventsMessage {}

    public static class FailedToGetRaceEventsMessage {}

    public static RaceEvents get() {
        if (sRaceEvents == null) {
            sRaceEvents = new RaceEvents();
        }
        return sRaceEvents;
    }

    private RaceEvents() {
        mActiveEvents = new ArrayList<>();
        mPastEvents = new ArrayList<>();
    }

    public void fetchEvents(final Context context) {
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
                    List<RaceEvent> active = new ArrayList<>();
                    List<RaceEvent> past = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        RaceEvent event = new RaceEvent(context, data.getJSONObject(i));
                        (event.isActive() ? active : past).add(event);
                    }
                    // The lists are replaced rather than cleared, so a list returned earlier by
                    // getActiveEvents or getPastEvents keeps its old contents.
                    mActiveEvents = active;
                    mPastEvents = past;
                    // The selection follows the fresh copy of the selected event.
                    if (mSelectedEvent != null) {
                        // If no event in the new lists has that id, selectEvent leaves nothing
                        // selected.
                        selectEvent(mSelectedEvent.getEventId());
                    }
                    mUpdatedDate = new Date();
                    // Cleared before posting, so a fetch started in answer to the message is not
                    // skipped.
                    mGettingEvents = false;
                    EventBus.getDefault().post(new GotRaceEventsMessage());
                } catch (Exception exception) {
                    // A malformed reply takes the failure path. The lists are untouched because
                    // they are assigned only after the whole array has parsed.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingEvents = false;
                EventBus.getDefault().post(new FailedToGetRaceEventsMessage());
            }
        });
        webService.callQummuteWebservice("/member/raceevents", "GET", null, null, null, false, null);
    }

    public void refreshEvents(Context context) {
        fetchEvents(context);
    }

    /**
     * Selects the active or past event with this id; with none, nothing is selected.
     */
    public void selectEvent(int eventId) {
        mSelectedEvent = null;
        // Active events are searched first, so if an id appears in both lists the active copy
        // wins.
        for (List<RaceEvent> events : List.of(mActiveEvents, mPastEvents)) {
            for (RaceEvent event : events) {
                if (event.getEventId() == eventId) {
                    mSelectedEvent = event;
                    return;
                }
            }
        }
    }

    public RaceEvent selectedEvent() {
        return mSelectedEvent;
    }

    public List<RaceEvent> getActiveEvents() {
        return mActiveEvents;
    }

    public List<RaceEvent> getPastEvents() {
        return mPastEvents;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }
}
