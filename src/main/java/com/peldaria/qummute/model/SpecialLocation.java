/*
 * Adds to Location the display fields of a special location and a way to load its details from the
 * web service. fetchSpecialLocation issues a GET for the location id and reports the outcome only
 * through EventBus, posting GotSpecialLocationMessage or FailedToGetSpecialLocationMessage, so
 * callers subscribe rather than wait for a return value. The type name, title and subtitle getters
 * fill their fields on first call and keep the value afterwards.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

import java.io.Serializable;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/*
Wrapper for a special location.
 */
public class SpecialLocation extends Location implements Serializable {

    //model
    private String mTypeName;
    private String mTitle;
    private String mSubtitle;
    private String mProvider;
    private String mWebsite;
    /**
     * Local time at which the last fetch succeeded, not a time read from the payload; null until
     * then.
     */
    private Date mUpdatedDate;

    //web service
    private transient WebService mWebService;

    public SpecialLocation() {
    }

    public void fetchSpecialLocation(Context context) {

        // An id of 0 or below counts as unset and fails at once with a failure message, without
        // any request.
        if (getLocationId() > 0) {

            // The service and its listener are created once and reused for later fetches. The
            // service field is transient, so a deserialized object has none and recreates it here.
            if (mWebService == null) {
                mWebService = new WebService(context);
                mWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String webServiceData) {
                        try {
                            JSONObject reportJsonObject = new JSONObject(webServiceData);
                            // getJSONArray throws when data is missing, which the catch turns into
                            // a failure message. Only the first element of the array is used.
                            JSONArray jsonArray = reportJsonObject.getJSONArray("data");

                            if (jsonArray.length() > 0) {

                                JSONObject jsonObject = jsonArray.getJSONObject(0);

                                if (jsonObject != null) {
                                    // Provider and website are read before
                                    // saveLocationFromJSONObject, and the success message is
                                    // posted only after the fields and update time are set.
                                    mProvider = WebService.optString(jsonObject, "provider");
                                    mWebsite = WebService.optString(jsonObject, "website");
                                    saveLocationFromJSONObject(jsonObject);
                                    mUpdatedDate = new Date();
                                    EventBus.getDefault().post(new GotSpecialLocationMessage());
                                } else {
                                    EventBus.getDefault().post(new FailedToGetSpecialLocationMessage());
                                }
                            } else {
                                EventBus.getDefault().post(new FailedToGetSpecialLocationMessage());
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().post(new FailedToGetSpecialLocationMessage());
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception exception) {
                        EventBus.getDefault().post(new FailedToGetSpecialLocationMessage());
                    }
                });
            }

            // The request path is built from the location id. The result arrives later through the
            // listener, not from this call.
            mWebService.callQummuteWebservice("/public/parkandrides/" + getLocationId(),
                    "GET", null, null, null, false, null);
        } else {
            EventBus.getDefault().post(new FailedToGetSpecialLocationMessage());
        }
    }

    public String getProvider() {
        return mProvider;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    /**
     * Fills mTypeName from the location type on first use and caches it. An unknown type leaves it
     * unset, so later calls try again.
     */
    public String getTypeName(Context context) {
        if (mTypeName == null || mTypeName.isEmpty()) {
            switch (getLocationType()) {
                case 1001:
                    mTypeName = context.getString(R.string.location_transit);
                    break;
                case 1002:
                    mTypeName = context.getString(R.string.location_park_and_ride);
                    break;
                case 1003:
                    mTypeName = context.getString(R.string.location_bikeshare);
                    break;
                case 1004:
                    mTypeName = context.getString(R.string.location_ridehail);
                    break;
                case 1005:
                    mTypeName = context.getString(R.string.location_carshare);
                    break;
                case 1006:
                    mTypeName = context.getString(R.string.location_charging_station);
                    break;
            }
        }

        return mTypeName;
    }

    public void setTypeName(String typeName) {
        this.mTypeName = typeName;
    }

    /**
     * For type 1001 the title is the type name; for 1002 to 1006 it prefers the provider from the
     * last fetch. Because it reads mTypeName directly, the fallback is null unless getTypeName or
     * setTypeName ran first, and a null title is not cached.
     */
    public String getTitle() {
        if (mTitle == null || mTitle.isEmpty()) {
            switch (getLocationType()) {
                case 1001:
                    mTitle = mTypeName;
                    break;
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                    if (mProvider != null && !mProvider.isEmpty()) {
                        mTitle = mProvider;
                    } else {
                        mTitle = mTypeName;
                    }
                    break;
            }
        }

        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Example: name "North Lot" with address "North Lot, 5 Elm St" gives the address alone, so the
     * name is not repeated. With address "5 Elm St" it gives "North Lot, 5 Elm St". Type 1001
     * never uses the name.
     */
    public String getSubtitle() {

        if (mSubtitle == null || mSubtitle.isEmpty()) {
            if (getName() != null && !getName().isEmpty() && getLocationType() != 1001) {
                if(!getAddress().getAddress().isEmpty()) {
                    if(getAddress().getAddress().startsWith(getName())) {
                        mSubtitle = getAddress().getAddress();
                    } else {
                        mSubtitle = getName() + ", " + getAddress().getAddress();
                    }
                }else {
                    mSubtitle = getName();
                }
            } else {
                if (!getAddress().getAddress().isEmpty()) {
                    mSubtitle = getAddress().getAddress();
                } else {
                    // A null subtitle is not cached, so the next call computes it again.
                    mSubtitle = null;
                }
            }
        }

        return mSubtitle;
    }


    public void setSubtitle(String mSubtitle) {
        this.mSubtitle = mSubtitle;
    }

    public static class GotSpecialLocationMessage {
        public GotSpecialLocationMessage() {
        }
    }

    public static class FailedToGetSpecialLocationMessage {
        public FailedToGetSpecialLocationMessage() {
        }
    }
}
