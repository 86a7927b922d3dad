/*
 * Holds one vanpool as the server describes it and updates it in place. The constructor and
 * fetchVanpool use the same parser, so a summary object later has the full record written over the
 * same fields. fetchDrivingRoute adds a road route between the first and last stops, and the
 * inquiry logs post a request and ignore the answer. Each outcome of the two fetches reaches the
 * caller through one VanpoolCallbackInterface call, with null meaning success. The WebService is
 * created lazily and kept for later fetches; it is not serialized, so a deserialized copy builds a
 * new one on its next fetch.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A vanpool: its operator and contact, schedule, seats and stops. A match list gives the summary;
 * fetchVanpool fills in the rest from /public/vanpools/{id}; fetchDrivingRoute finds the road
 * route from the first stop to the last.
 */
public class Vanpool implements Serializable {
    private int mVanpoolId;
    private String mVanpoolName;
    private String mVanpoolDescription;
    private String mOperatorName;
    private String mOperatorWebsite;
    private String mOperatorIconString;
    private String mContactFirstName;
    private String mContactLastName;
    private String mContactEmail;
    private String mContactPhoneNumber;
    private String mContactPhoneExtension;
    private String mDays;
    private boolean mRoundTrip;
    private int mOpenSeats;
    // 0 mixed, 1 men, 2 women
    private int mRiderType;
    private boolean mFee;
    /**
     * Starts empty, so fetchDrivingRoute and getStops work before any stops arrive. It is replaced
     * as a whole only when a "stops" array is present.
     */
    private List<VanpoolStop> mStops = new ArrayList<>();
    private Route mDrivingRoute;
    /**
     * Shared by every fetchVanpool call on this object; each call replaces its listener.
     */
    private transient WebService mWebService;

    /**
     * Receives null on success, or the exception that ended the fetch.
     */
    public interface VanpoolCallbackInterface {
        void doneUpdatingVanpool(Exception exception);
    }

    public Vanpool(JSONObject jsonObject) {
        saveVanpoolFromJSONObject(jsonObject);
    }

    /**
     * Missing numbers and flags fall back to 0 or false. Operator and contact fields are written
     * only when their objects are present, so a reply without them keeps the values from an
     * earlier parse; the same holds for the stops.
     */
    private void saveVanpoolFromJSONObject(JSONObject jsonObject) {
        mVanpoolId = jsonObject.optInt("id", 0);
        mVanpoolName = WebService.optString(jsonObject, "name");
        mVanpoolDescription = WebService.optString(jsonObject, "description");
        JSONObject operator = jsonObject.optJSONObject("operator");
        if (operator != null) {
            mOperatorName = WebService.optString(operator, "name");
            mOperatorWebsite = WebService.optString(operator, "website");
            // The icon is stored as returned by FormCheck.checkUrlStringForQummuteServer, not as
            // received.
            mOperatorIconString = FormCheck.checkUrlStringForQummuteServer(WebService.optString(operator, "icon"));
        }
        JSONObject contact = jsonObject.optJSONObject("contact");
        if (contact != null) {
            mContactFirstName = WebService.optString(contact, "first_name");
            mContactLastName = WebService.optString(contact, "last_name");
            mContactEmail = WebService.optString(contact, "email");
            mContactPhoneNumber = WebService.optString(contact, "phone");
            mContactPhoneExtension = WebService.optString(contact, "phone_extension");
        }
        mDays = WebService.optString(jsonObject, "days");
        mRoundTrip = jsonObject.optBoolean("round_trip", false);
        mOpenSeats = jsonObject.optInt("open_seats", 0);
        mRiderType = jsonObject.optInt("rider_type", 0);
        mFee = jsonObject.optBoolean("fee", false);
        JSONArray stops = jsonObject.optJSONArray("stops");
        if (stops != null) {
            mStops = new ArrayList<>();
            for (int i = 0; i < stops.length(); i++) {
                // Entries that are not objects are skipped and order is kept, so [stop, null,
                // stop] gives two stops.
                if (stops.optJSONObject(i) != null) {
                    mStops.add(new VanpoolStop(stops.optJSONObject(i)));
                }
            }
        }
    }

    /**
     * Creates the WebService on first use, including after deserialization, when the transient
     * field comes back null.
     */
    private WebService webService(Context context) {
        if (mWebService == null) {
            mWebService = new WebService(context);
        }
        return mWebService;
    }

    /** Fills in the whole vanpool; the search id lets the server count the view for that search. */
    public void fetchVanpool(Context context, int searchId, boolean showRouteDetails, final VanpoolCallbackInterface callback) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("search_id", String.valueOf(searchId));
        parameters.put("route_details", showRouteDetails ? "1" : "0");
        // This replaces the listener set by any earlier fetch on the shared WebService.
        webService(context).setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
                try {
                    // The reply's "data" must be an array. A missing key or a malformed body
                    // throws, and the catch below hands that exception to the callback.
                    JSONArray data = new JSONObject(webServiceData).getJSONArray("data");
                    // An empty array means the id matched nothing. The fields stay as they were.
                    if (data.length() == 0) {
                        callback.doneUpdatingVanpool(new Exception("Vanpool not found."));
                        return;
                    }
                    saveVanpoolFromJSONObject(data.getJSONObject(0));
                    callback.doneUpdatingVanpool(null);
                } catch (Exception e) {
                    callback.doneUpdatingVanpool(e);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                callback.doneUpdatingVanpool(exception);
            }
        });
        // Relies on webService(context) above having already created mWebService.
        mWebService.callQummuteWebservice("/public/vanpools/" + mVanpoolId, "GET", null, parameters, null, false, null);
    }

    /** Needs two stops or more; otherwise the route stays as it is and an exception is handed back. */
    public void fetchDrivingRoute(Context context, final VanpoolCallbackInterface callback) {
        if (mStops.size() < 2) {
            callback.doneUpdatingVanpool(new Exception("A vanpool route needs two stops."));
            return;
        }
        // Only the first and last stops are sent. With stops A, B, C the route is requested from A
        // to C, and B is not passed.
        new Directions().fetchDrivingDirections(context, mStops.get(0), mStops.get(mStops.size() - 1), null,
                new Directions.RouteCallbackInterface() {
                    @Override
                    public void doneGettingRoute(Route route, Exception exception) {
                        // A null route leaves any earlier route in place. The exception is passed
                        // on unchanged, even when a route came with it.
                        if (route != null) {
                            mDrivingRoute = route;
                        }
                        callback.doneUpdatingVanpool(exception);
                    }
                });
    }

    public void logEmailInquiry(Context context) {
        logInquiry(context, "email");
    }

    public void logPhoneInquiry(Context context) {
        logInquiry(context, "phone");
    }

    /** Tells the server that the user contacted the vanpool; the outcome does not matter to the screen. */
    private void logInquiry(Context context, String type) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("type", type);
        // A separate WebService is used, so the listener that fetchVanpool set on the shared one
        // stays in place.
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
            }

            @Override
            public void onDownloadFailed(Exception exception) {
            }
        });
        webService.callQummuteWebservice("/public/vanpools/" + mVanpoolId + "/inquiries", "POST", null, null, parameters, false, null);
    }

    public int getVanpoolId() {
        return mVanpoolId;
    }

    public String getVanpoolName() {
        return mVanpoolName;
    }

    public String getVanpoolDescription() {
        return mVanpoolDescription;
    }

    public String getOperatorName() {
        return mOperatorName;
    }

    public String getOperatorWebsite() {
        return mOperatorWebsite;
    }

    public String getOperatorIconString() {
        return mOperatorIconString;
    }

    public String getContactFirstName() {
        return mContactFirstName;
    }

    public String getContactLastName() {
        return mContactLastName;
    }

    public String getContactEmail() {
        return mContactEmail;
    }

    public String getContactPhoneNumber() {
        return mContactPhoneNumber;
    }

    public String getContactPhoneExtension() {
        return mContactPhoneExtension;
    }

    public String getDays() {
        return mDays;
    }

    public boolean isRoundTrip() {
        return mRoundTrip;
    }

    public int getOpenSeats() {
        return mOpenSeats;
    }

    public int getRiderType() {
        return mRiderType;
    }

    public boolean isFee() {
        return mFee;
    }

    public List<VanpoolStop> getStops() {
        return mStops;
    }

    public Route getDrivingRoute() {
        return mDrivingRoute;
    }
}
