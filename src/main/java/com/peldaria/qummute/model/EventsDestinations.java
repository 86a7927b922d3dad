/*
 * Keeps one shared copy of the region's events and destinations, loaded from
 * /public/eventsdestinations. fetchEventsDestinations reads the answer's "data" array, sorts each
 * entry into the events or destinations list by its type, swaps both lists in only after the whole
 * array has been read, and then reports through the callback. The lists start empty, and after a
 * failed fetch the getters and eventDestination still return the lists held before.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The events and destinations of the app's region, from /public/eventsdestinations, split by
 * type. A failed fetch keeps the lists of the last good one.
 */
public class EventsDestinations {
    /**
     * Created when the class loads, so get never returns null.
     */
    private static final EventsDestinations sEventsDestinations = new EventsDestinations();

    private List<EventDestination> mEvents = new ArrayList<>();
    private List<EventDestination> mDestinations = new ArrayList<>();
    /**
     * Made on the first fetch from the context given then, and reused by every later fetch.
     */
    private WebService mWebService;

    /** downloaded is true when the lists were replaced by a fresh answer. */
    public interface FetchEventsDestinationsCallbackInterface {
        void doneFetchingEventsDestination(boolean downloaded, Exception exception);
    }

    public static EventsDestinations get() {
        return sEventsDestinations;
    }

    private EventsDestinations() {
    }

    public void fetchEventsDestinations(Context context, final FetchEventsDestinationsCallbackInterface callback) {
        if (mWebService == null) {
            mWebService = new WebService(context);
        }
        mWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                try {
                    JSONArray data = new JSONObject(webServiceData).getJSONArray("data");
                    List<EventDestination> events = new ArrayList<>();
                    List<EventDestination> destinations = new ArrayList<>();
                    // An entry whose type is neither TYPE_EVENT nor TYPE_DESTINATION is read but
                    // dropped, and a malformed entry throws and ends the whole parse, so neither
                    // list changes.
                    for (int i = 0; i < data.length(); i++) {
                        EventDestination eventDestination = new EventDestination(data.getJSONObject(i));
                        if (eventDestination.getType() == EventDestination.TYPE_EVENT) {
                            events.add(eventDestination);
                        } else if (eventDestination.getType() == EventDestination.TYPE_DESTINATION) {
                            destinations.add(eventDestination);
                        }
                    }
                    // Reached only when every entry parsed. The old lists are replaced, not
                    // edited, so a list a caller got earlier keeps its old contents.
                    mEvents = events;
                    mDestinations = destinations;
                    callback.doneFetchingEventsDestination(true, null);
                } catch (Exception e) {
                    // Bad JSON or a missing "data" array reports false with the parse error and
                    // leaves both lists as they were.
                    callback.doneFetchingEventsDestination(false, e);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                callback.doneFetchingEventsDestination(false, exception);
            }
        });
        mWebService.callQummuteWebservice("/public/eventsdestinations", "GET", null, null, null, false, null);
    }

    /** The event or destination with the id, or null. */
    public EventDestination eventDestination(int eventDestinationId) {
        // Events are searched first, so an id found in both lists gives the event, and within a
        // list the first match wins.
        for (List<EventDestination> list : java.util.Arrays.asList(mEvents, mDestinations)) {
            for (EventDestination eventDestination : list) {
                if (eventDestination.getEventDestinationId() == eventDestinationId) {
                    return eventDestination;
                }
            }
        }
        return null;
    }

    public List<EventDestination> getEvents() {
        return mEvents;
    }

    public List<EventDestination> getDestinations() {
        return mDestinations;
    }
}
