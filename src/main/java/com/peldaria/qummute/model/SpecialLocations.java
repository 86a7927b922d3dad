/*
 * Caches two lists from the server, the layer type numbers and the special locations, in one
 * eagerly created shared instance. Each fetch method builds a WebService with its own listener,
 * parses the data array into a fresh list and swaps it in. Success and every failure then go
 * through one private helper that calls the optional callback first and posts the matching message
 * next. The two fetches are independent and can be called in any order.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The special locations (park and rides, bike and car share, charging ...) of the app's region
 * and the map layer types it offers, from /public/speciallocations and
 * /public/speciallocations/types. Results go to the callback when one is given and are always
 * posted on the EventBus. A failed fetch keeps the last good lists.
 */
public class SpecialLocations {
    private static final SpecialLocations sSpecialLocations = new SpecialLocations();

    /**
     * Both lists start empty, so the getters return an empty list, not null, before the first
     * fetch finishes.
     */
    private List<Integer> mTypes = new ArrayList<>();
    private List<SpecialLocation> mSpecialLocations = new ArrayList<>();

    public interface FetchSpecialLocationTypesCallbackInterface {
        void doneFetchingSpecialLocationTypes(Exception exception);
    }

    public interface FetchSpecialLocationsCallbackInterface {
        void doneFetchingSpecialLocations(Exception exception);
    }

    public static SpecialLocations get() {
        return sSpecialLocations;
    }

    private SpecialLocations() {
    }

    /**
     * Nothing stops overlapping calls: each sends its own request, and the last successful reply
     * to arrive sets mTypes.
     */
    public void fetchTypes(Context context, final FetchSpecialLocationTypesCallbackInterface callback) {
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                try {
                    JSONArray data = new JSONObject(webServiceData).getJSONArray("data");
                    List<Integer> types = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        // getInt throws for an entry that is not a number, which fails the whole
                        // fetch rather than skipping the entry.
                        types.add(data.getInt(i));
                    }
                    // Assigning a new list instead of filling the old one leaves a list got
                    // earlier from getTypes unchanged.
                    mTypes = types;
                    doneFetchingTypes(null);
                } catch (Exception e) {
                    doneFetchingTypes(e);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                doneFetchingTypes(exception);
            }

            // A null exception means success; the callback runs before EventBus subscribers get
            // the message.
            private void doneFetchingTypes(Exception exception) {
                if (callback != null) {
                    callback.doneFetchingSpecialLocationTypes(exception);
                }
                EventBus.getDefault().post(exception == null ? new GotSpecialLocationTypesMessage() : new FailedToGetSpecialLocationTypesMessage());
            }
        });
        webService.callQummuteWebservice("/public/speciallocations/types", "GET", null, null, null, false, null);
    }

    /**
     * Same flow as fetchTypes, with a null callback allowed and the result kept in
     * mSpecialLocations.
     */
    public void fetchSpecialLocations(Context context, final FetchSpecialLocationsCallbackInterface callback) {
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                try {
                    JSONArray data = new JSONObject(webServiceData).getJSONArray("data");
                    List<SpecialLocation> specialLocations = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        SpecialLocation specialLocation = new SpecialLocation();
                        // Each location parses itself from its JSON object; any exception there
                        // goes to the catch and fails the whole list.
                        specialLocation.saveLocationFromJSONObject(data.getJSONObject(i));
                        specialLocations.add(specialLocation);
                    }
                    mSpecialLocations = specialLocations;
                    doneFetchingSpecialLocations(null);
                } catch (Exception e) {
                    doneFetchingSpecialLocations(e);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                doneFetchingSpecialLocations(exception);
            }

            private void doneFetchingSpecialLocations(Exception exception) {
                if (callback != null) {
                    callback.doneFetchingSpecialLocations(exception);
                }
                EventBus.getDefault().post(exception == null ? new GotSpecialLocationsMessage() : new FailedToGetSpecialLocationsMessage());
            }
        });
        webService.callQummuteWebservice("/public/speciallocations", "GET", null, null, null, false, null);
    }

    public List<Integer> getTypes() {
        return mTypes;
    }

    public List<SpecialLocation> getSpecialLocations() {
        return mSpecialLocations;
    }

    public static class GotSpecialLocationTypesMessage {
    }

    public static class FailedToGetSpecialLocationTypesMessage {
    }

    public static class GotSpecialLocationsMessage {
    }

    public static class FailedToGetSpecialLocationsMessage {
    }
}
