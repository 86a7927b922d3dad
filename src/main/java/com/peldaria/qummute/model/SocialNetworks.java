/*
 * Fetches the brand's pages from the public social networks path, adding a region query parameter
 * for a branded app with a positive region id. It parses six named networks from the "data" object
 * into lists of SocialNetwork, then stores them with an update time. fetchSocialNetworks answers
 * from the cache once mUpdatedDate is set. refreshSocialNetworks always asks the server unless a
 * request is already running. Both methods share mGettingSocialNetworks and mUpdatedDate with the
 * listener.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton cache of the brand's social network pages from /public/socialnetworks; a network
 * without a page has an empty list. Results are announced only through the EventBus messages below.
 */
public class SocialNetworks {

    /**
     * Posted once all six lists and the date are stored, and also at once when the cache is
     * already filled.
     */
    public static class GotSocialNetworksMessage {}
    /**
     * After a failure the lists keep their previous contents and no cause is kept.
     */
    public static class FailedToGetSocialNetworksMessage {}

    /**
     * One page of a network.
     */
    public static class SocialNetwork {
        private final String mUrl;

        SocialNetwork(String url) {
            mUrl = url;
        }

        public String getUrl(Context context) {
            return mUrl;
        }
    }

    /**
     * Created lazily on the first get.
     */
    private static SocialNetworks sSocialNetworks;

    /**
     * Every list starts empty, so the getters never return null before a fetch. A successful parse
     * replaces each list as a whole.
     */
    private List<SocialNetwork> mFacebook = new ArrayList<>();
    private List<SocialNetwork> mTwitter = new ArrayList<>();
    private List<SocialNetwork> mInstagram = new ArrayList<>();
    private List<SocialNetwork> mLinkedIn = new ArrayList<>();
    private List<SocialNetwork> mYouTube = new ArrayList<>();
    private List<SocialNetwork> mTikTok = new ArrayList<>();
    /**
     * Set only on success, and it is what fetchSocialNetworks checks, so after a failure the next
     * fetchSocialNetworks call asks the server again.
     */
    private Date mUpdatedDate;
    /**
     * True for the length of one request; both listener paths clear it.
     */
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
        // Once filled, this method never asks the server again; only refreshSocialNetworks updates
        // the cache.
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

        // Each call makes its own WebService, so the listener below belongs to this request only.
        WebService webService = new WebService(applicationContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    // "data" must be an object. Otherwise the exception goes to the failure path.
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    mFacebook = readSocialNetworks(data, "facebook");
                    mTwitter = readSocialNetworks(data, "twitter");
                    mInstagram = readSocialNetworks(data, "instagram");
                    mLinkedIn = readSocialNetworks(data, "linkedin");
                    mYouTube = readSocialNetworks(data, "youtube");
                    mTikTok = readSocialNetworks(data, "tiktok");
                    mUpdatedDate = new Date();
                    // The flag is cleared before the post, so a subscriber may refresh at once.
                    mGettingSocialNetworks = false;
                    EventBus.getDefault().post(new GotSocialNetworksMessage());
                } catch (Exception exception) {
                    // Parse errors report as a failure, which also clears the flag.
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
        // The region parameter is added only for a branded app with a positive region id.
        // Otherwise the request carries no query parameters.
        if (Branding.get(applicationContext).isBranded() && Branding.get(applicationContext).getOperatingRegionId() > 0) {
            parameters = new HashMap<String, String>();
            parameters.put("region", String.valueOf(Branding.get(applicationContext).getOperatingRegionId()));
        }
        webService.callQummuteWebservice("/public/socialnetworks", "GET", null, parameters, null, false, null);
    }

    /**
     * A network's pages come as one URL or as an array of URLs; empty ones are left out.
     */
    private static List<SocialNetwork> readSocialNetworks(JSONObject data, String name) {
        List<SocialNetwork> socialNetworks = new ArrayList<>();
        // optJSONArray gives null when the value is not an array. The single value is then wrapped
        // in a one-element array, so both forms go through one loop.
        JSONArray urls = data.optJSONArray(name);
        if (urls == null) {
            urls = new JSONArray().put(WebService.optString(data, name));
        }
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i, "");
            // Example: ["a", ""] yields one page. An entry that is JSON null reads back as the
            // text "null", so that text is dropped along with empty strings.
            if (!url.isEmpty() && !url.equals("null")) {
                socialNetworks.add(new SocialNetwork(url));
            }
        }
        return socialNetworks;
    }

    public List<SocialNetwork> getFacebook() {
        // Each getter returns the live list, not a copy.
        return mFacebook;
    }

    public List<SocialNetwork> getTwitter() {
        return mTwitter;
    }

    public List<SocialNetwork> getInstagram() {
        return mInstagram;
    }

    public List<SocialNetwork> getLinkedIn() {
        return mLinkedIn;
    }

    public List<SocialNetwork> getYouTube() {
        return mYouTube;
    }

    public List<SocialNetwork> getTikTok() {
        return mTikTok;
    }
}
