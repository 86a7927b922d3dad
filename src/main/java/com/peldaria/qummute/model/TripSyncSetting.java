/*
 * Describes one external trip-sync provider, chosen by a numeric source id. The constructor fills
 * in display names from string resources, and saveTripSyncSettingFromJSONObject updates connection
 * state and the client id from a server reply. getUrl builds that provider's authorization link
 * once, using the client id and the app's own redirect address, and caches it.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

import java.util.Date;

import org.json.JSONObject;

public class TripSyncSetting {
    private int mSource;
    private String mSourceName;
    private String mServiceName;
    private boolean mConnected;
    private Date mUpdatedDate;
    private String mClientId;
    /**
     * Holds the cached authorization link. After it is set, getUrl returns it as is, even if
     * mClientId or mSource changes later.
     */
    private String mUrl;

    /**
     * Only the ids 2, 8, 9, 10 and 11 are recognised. Any other id leaves mSource at 0 and both
     * names null, and getUrl then returns null.
     */
    public TripSyncSetting(final Context context, int source) {
        switch (source) {
            case 2 :
                mSource = source;
                mSourceName = context.getString(R.string.title_strava);
                mServiceName = context.getString(R.string.title_strava);
                break;
            case 9 :
                mSource = source;
                mSourceName = context.getString(R.string.gn_menuitem_garmin_connect);
                mServiceName = context.getString(R.string.gn_menuitem_garmin_connect);
                break;
            case 8 :
                mSource = source;
                mSourceName = context.getString(R.string.gn_menuitem_love_to_ride);
                mServiceName = context.getString(R.string.gn_menuitem_love_to_ride);
                break;
            case 10 :
                mSource = source;
                mSourceName = context.getString(R.string.gn_menuitem_fitbit);
                mServiceName = context.getString(R.string.gn_menuitem_fitbit);
                break;
            case 11 :
                mSource = source;
                mSourceName = context.getString(R.string.gn_menuitem_carma);
                mServiceName = context.getString(R.string.soap_carma);
            default :
                break;
        }
    }

    /**
     * Only keys present in the object overwrite fields, so a partial reply keeps earlier values. A
     * null object changes nothing.
     */
    public void saveTripSyncSettingFromJSONObject(JSONObject object) {
        if (object != null) {
            if (object.has("connected")) {
                mConnected = object.optBoolean("connected", false);
            }
            if (object.has("updated_date")) {
                // The value is read as milliseconds for Date(long). A missing, zero or negative
                // value leaves the previous date in place.
                long ts = object.optLong("updated_date", 0);
                if (ts > 0) {
                    mUpdatedDate = new Date(ts);
                }
            }
            if (object.has("client_id")) {
                mClientId = WebService.optString(object, "client_id");
            }
        }
    }

    public int getSource() {
        return mSource;
    }

    public void setSource(int source) {
        mSource = source;
    }

    public String getSourceName() {
        return mSourceName;
    }

    public void setSourceName(String sourceName) {
        mSourceName = sourceName;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void setConnected(boolean connected) {
        mConnected = connected;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setUpdatedDate(Date updatedTs) {
        mUpdatedDate = updatedTs;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    /**
     * Builds the link on the first call that yields a URL and caches it in mUrl. If the source is
     * unknown, url stays null, so nothing is cached and the switch is tried again on every call.
     */
    public String getUrl(Context context) {
        if (mUrl == null) {
            Branding branding = Branding.get(context.getApplicationContext());

            String baseUrl = branding.getAppWebsite() + "/oauth";

            // The redirect address is encoded once here, so it can be embedded as a single query
            // value in each provider's link.
            baseUrl = WebService.URLEncode(baseUrl);

            String url = null;

            switch (mSource) {
                case 2 :
                    url = "https://www.strava.com/oauth/authorize?" +
                            "client_id=" + mClientId +
                            "&response_type=code" +
                            "&redirect_uri=" + baseUrl +
                            "&scope=read,activity:read" +
                            "&state=2" +
                            "&approval_prompt=force";
                    break;

                case 9 :
                    // The callback is the encoded base address followed by a separately encoded
                    // "?state=9". Together they form one encoded query value, so the state stays
                    // part of the callback and does not become a parameter of the outer link.
                    String oauthcallback = baseUrl + WebService.URLEncode("?state=9");
                    url = "https://connect.garmin.com/oauthConfirm?" +
                            "oauth_token=" + mClientId +
                            "&state=9" +
                            "&oauth_callback=" + oauthcallback;
                    break;

                case 8 :
                    url = "https://www.lovetoride.net/oauth/authorize?" +
                            "client_id=" + mClientId +
                            "&response_type=code" +
                            "&redirect_uri=" + baseUrl +
                            "&state=8";
                    break;

                case 10 :
                    // one year: 31536000
                    url = "https://www.fitbit.com/oauth2/authorize?" +
                            "response_type=code" +
                            "&client_id=" + mClientId +
                            "&state=10" +
                            "&expires_in=31536000" +
                            "&redirect_uri=" + baseUrl +
                            "&scope=activity%20%20location";
                    break;

                case 11 :
                    url = "https://api-auth.gocarma.com/auth/realms/carma/protocol/openid-connect/auth?" +
                            "client_id=YOUR_CARMA_CLIENT_ID" +
                            "&state=11" +
                            "&response_type=code" +
                            "&redirect_uri=" + baseUrl;
                    break;

                default:
                    break;
            }

            mUrl = url;
        }

        return mUrl;
    }

    /**
     * Setting a non-null value overrides the cache, and getUrl returns it without rebuilding.
     * Setting null makes the next getUrl build the link again.
     */
    public void setUrl(String url) {
        mUrl = url;
    }
}
