package com.peldaria.qummute.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches one route between two places from /public/directions. The answer's "data" holds route
 * JSON objects that Route parses (their "source" says which format); the first one is handed to
 * the callback. A failed request, an empty answer or a place without coordinates gives a null
 * route and an exception.
 */
public class Directions {
    private WebService mWebService;

    public interface RouteCallbackInterface {
        void doneGettingRoute(Route route, Exception exception);
    }

    /**
     * The trip mode picks the travel mode: 6 bicycle, 7 walk, 13 transit, anything else drive.
     */
    public void fetchDirections(Context context, Location origin, Location destination, int mode,
                                RouteCallbackInterface callback) {
        String travelMode;
        switch (mode) {
            case 6:
                travelMode = "bicycle";
                break;
            case 7:
                travelMode = "walk";
                break;
            case 13:
                travelMode = "transit";
                break;
            default:
                travelMode = "drive";
                break;
        }
        fetch(context, origin, destination, travelMode, null, callback);
    }

    /** A null depart time means now. */
    public void fetchDrivingDirections(Context context, Location origin, Location destination, Date departTime,
                                       RouteCallbackInterface callback) {
        fetch(context, origin, destination, "drive", departTime, callback);
    }

    /** The query parameters of a directions request between the two places. */
    static Map<String, String> directionsParameters(Location origin, Location destination, String travelMode, Date departTime) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("origin", origin.getLatitude() + "," + origin.getLongitude());
        parameters.put("destination", destination.getLatitude() + "," + destination.getLongitude());
        parameters.put("mode", travelMode);
        parameters.put("depart", String.valueOf((departTime != null ? departTime : new Date()).getTime()));
        return parameters;
    }

    private void fetch(final Context context, final Location origin, final Location destination, String travelMode,
                       Date departTime, final RouteCallbackInterface callback) {
        if (origin == null || destination == null || !origin.haveLatitudeAndLongitude() || !destination.haveLatitudeAndLongitude()) {
            callback.doneGettingRoute(null, new Exception("The origin and destination need coordinates."));
            return;
        }

        if (mWebService == null) {
            mWebService = new WebService(context);
        }
        mWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                try {
                    JSONArray routes = new JSONObject(webServiceData).getJSONArray("data");
                    if (routes.length() == 0) {
                        callback.doneGettingRoute(null, new Exception("No route found."));
                    } else {
                        callback.doneGettingRoute(new Route(context, routes.getJSONObject(0), origin, destination), null);
                    }
                } catch (Exception e) {
                    callback.doneGettingRoute(null, e);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                callback.doneGettingRoute(null, exception);
            }
        });
        mWebService.callQummuteWebservice("/public/directions", "GET", null,
                directionsParameters(origin, destination, travelMode, departTime), null, false, null);
    }
}
