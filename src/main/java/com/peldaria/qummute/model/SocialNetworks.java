package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton cache of the brand's social network pages from /public/socialnetworks; a network
 * without a page is empty. Results are announced only through the EventBus messages below.
 */
public class SocialNetworks {

    public static class GotSocialNetworksMessage {}
    public static class FailedToGetSocialNetworksMessage {}

    private static SocialNetworks sSocialNetworks;

    private String mFacebook = "";
    private String mTwitter = "";
    private String mInstagram = "";
    private String mLinkedIn = "";
    private String mYouTube = "";
    private String mTikTok = "";
    private Date mUpdatedDate;
    private boolean mGettingSocialNetworks;

    public static SocialNetworks get() {
        if (sSocialNetworks == null) {
            sSocialNetworks = new SocialNetworks();
        }

        return sSocialNetworks;
    }

    private SocialNetworks() {
    }

    /**
     * Answers at once from the cache once it has been filled.
     */
    public void fetchSocialNetworks(Context context) {
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotSocialNetworksMessage());
            return;
        }

        refreshSocialNetworks(context);
    }

    /**
     * While a fetch is running, further calls post nothing and rely on its message. The pages are
     * asked for the operating region of a branded app.
     */
    public void refreshSocialNetworks(Context context) {
        if (mGettingSocialNetworks)
            return;

        mGettingSocialNetworks = true;
        Context applicationContext = context.getApplicationContext();

        WebService webService = new WebService(applicationContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    mFacebook = WebService.optString(data, "facebook");
                    mTwitter = WebService.optString(data, "twitter");
                    mInstagram = WebService.optString(data, "instagram");
                    mLinkedIn = WebService.optString(data, "linkedin");
                    mYouTube = WebService.optString(data, "youtube");
                    mTikTok = WebService.optString(data, "tiktok");
                    mUpdatedDate = new Date();
                    mGettingSocialNetworks = false;
                    EventBus.getDefault().post(new GotSocialNetworksMessage());
                } catch (Exception exception) {
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mGettingSocialNetworks = false;
                EventBus.getDefault().post(new FailedToGetSocialNetworksMessage());
            }
        });

        Map<String, String> parameters = null;
        if (Branding.get(applicationContext).isBranded() && Branding.get(applicationContext).getOperatingRegionId() > 0) {
            parameters = new HashMap<String, String>();
            parameters.put("region", String.valueOf(Branding.get(applicationContext).getOperatingRegionId()));
        }
        webService.callQummuteWebservice("/public/socialnetworks", "GET", null, parameters, null, false, null);
    }

    public String getFacebook() {
        return mFacebook;
    }

    public String getTwitter() {
        return mTwitter;
    }

    public String getInstagram() {
        return mInstagram;
    }

    public String getLinkedIn() {
        return mLinkedIn;
    }

    public String getYouTube() {
        return mYouTube;
    }

    public String getTikTok() {
        return mTikTok;
    }
}
