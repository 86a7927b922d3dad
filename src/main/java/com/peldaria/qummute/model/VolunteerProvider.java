/*
 * Builds a volunteer ride provider from one JSON object and draws its logo. The constructor first
 * creates the region list and the details object, then the parse method writes into them, so the
 * two steps must stay in that order. Enhanced attributes are parsed into the nested
 * VolunteerProviderDetails only when branding for the given context has provider filtering turned
 * on. loadLogo picks the dark or light logo from the device's dark mode, loads it once from its
 * URL through Picasso, and keeps the resulting drawable for later calls.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolunteerProvider {
    /**
     * JSON keys read by saveVolunteerProviderFromJSONObject; light and dark are looked up inside
     * the logo object, not at the top level.
     */
    final static String KEY_PROVIDER_ID = "id";
    final static String KEY_PROVIDER_NAME = "name";
    final static String KEY_PROVIDER_DESCRIPTION = "description";
    final static String KEY_PROVIDER_LINK_TITLE = "link_title";
    final static String KEY_PROVIDER_INFORMATIONAL = "informational";
    final static String KEY_PROVIDER_LINK = "link";
    final static String KEY_PROVIDER_REGION_IDS = "region_ids";
    final static String KEY_PROVIDER_LOGO = "logo";
    final static String KEY_PROVIDER_LOGO_LIGHT = "light";
    final static String KEY_PROVIDER_LOGO_DARK = "dark";
    final static String KEY_PROVIDER_ENHANCED = "enhanced";
    private int mProviderId;
    private String mName;
    /**
     * Filled from the JSON "description" value.
     */
    private String mOverview;
    private String mLinkTitle;
    private boolean mInformational;
    private String mLinkURL;
    private String mLogoLightURL;
    private String mLogoDarkURL;
    /**
     * Region ids from region_ids; init creates it empty, so it is not null after construction
     * unless replaced through setOperatingRegions.
     */
    private List<Integer> mOperatingRegions;
    private VolunteerProviderDetails mDetails;
    /**
     * Logo drawables cached after the first successful load; being transient, serialization skips
     * them, so a restored provider loads them again from the URLs.
     */
    private transient Drawable mLogoLight;
    private transient Drawable mLogoDark;

    public VolunteerProvider(final Context cxt, JSONObject thisVolunteerProvider) {
        // init must run first, because the parse below clears and fills mOperatingRegions and
        // writes into mDetails, which would otherwise be null.
        init();
        saveVolunteerProviderFromJSONObject(cxt, thisVolunteerProvider);
    }

    private void init() {
        mOperatingRegions = new ArrayList<>();
        mDetails = new VolunteerProviderDetails();
    }

    /**
     * A null object changes nothing. Name, description, link title, link and the informational
     * flag are overwritten on every call, but a missing region_ids, logo or enhanced key leaves
     * the earlier list, URLs or details as they were, so a second call on the same instance merges
     * rather than replaces.
     */
    public void saveVolunteerProviderFromJSONObject(final Context cxt, final JSONObject thisProvider) {
        if (thisProvider != null) {
            // A missing or non-numeric id yields -1.
            mProviderId = thisProvider.optInt(KEY_PROVIDER_ID, -1);
            mName = WebService.optString(thisProvider, KEY_PROVIDER_NAME);
            mOverview = WebService.optString(thisProvider, KEY_PROVIDER_DESCRIPTION);
            mLinkTitle = WebService.optString(thisProvider, KEY_PROVIDER_LINK_TITLE);
            mInformational = thisProvider.optBoolean(KEY_PROVIDER_INFORMATIONAL, false);
            mLinkURL = WebService.optString(thisProvider, KEY_PROVIDER_LINK);

            if (thisProvider.has(KEY_PROVIDER_REGION_IDS)) {
                JSONArray operatingRegions = thisProvider.optJSONArray(KEY_PROVIDER_REGION_IDS);
                if (operatingRegions != null) {
                    // Clearing first makes a new array replace the old ids instead of appending to
                    // them; an entry that is not a number is stored as 0 by optInt.
                    mOperatingRegions.clear();
                    for(int i = 0, j = operatingRegions.length(); i < j; i++) {
                        mOperatingRegions.add(operatingRegions.optInt(i));
                    }
                }
            }

            if(thisProvider.has(KEY_PROVIDER_LOGO)) {
                JSONObject logoURLs = thisProvider.optJSONObject(KEY_PROVIDER_LOGO);
                if(logoURLs != null) {
                    // Both URLs pass through FormCheck before being stored; loadLogo later skips a
                    // URL that is null or empty.
                    mLogoLightURL = FormCheck.checkUrlStringForQummuteServer(WebService.optString(logoURLs, KEY_PROVIDER_LOGO_LIGHT));
                    mLogoDarkURL = FormCheck.checkUrlStringForQummuteServer(WebService.optString(logoURLs, KEY_PROVIDER_LOGO_DARK));
                }
            }

            // The filtering flag is checked first, so with filtering off the details object keeps
            // whatever values it had, all false for a new provider, even when the JSON carries
            // enhanced data.
            if (Branding.get(cxt).isVolunteerProviderFiltering() && thisProvider.has(KEY_PROVIDER_ENHANCED)) {
                JSONObject enhancedAttrs = thisProvider.optJSONObject(KEY_PROVIDER_ENHANCED);
                if(enhancedAttrs != null) {
                    mDetails.saveVolunteerProviderDetailsFromJSONObject(enhancedAttrs);
                }
            }
        }
    }

    /**
     * A cached drawable is set directly with no network call. Otherwise Picasso loads the URL into
     * the view; on success the view is made visible and its drawable is cached for the current
     * mode, and on error nothing else happens. With no cache and no URL the view is left
     * untouched.
     */
    public void loadLogo(final Context cxt, final Picasso imageLoader, final ImageView dstImgView) {
        if (Device.darkMode(cxt)) {
            if (mLogoDark != null) {
                dstImgView.setImageDrawable(mLogoDark);
            } else if (mLogoDarkURL != null && !mLogoDarkURL.isEmpty()) {
                imageLoader.load(mLogoDarkURL)
                        .into(dstImgView, new Callback() {
                            @Override
                            public void onSuccess() {
                                dstImgView.setVisibility(View.VISIBLE);
                                // Reading the drawable back from the view after Picasso has set it
                                // is what fills the cache, so later calls in dark mode skip the
                                // load.
                                mLogoDark = dstImgView.getDrawable();
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
            }
        } else {
            if (mLogoLight != null) {
                dstImgView.setImageDrawable(mLogoLight);
            } else if (mLogoLightURL != null && !mLogoLightURL.isEmpty()) {
                imageLoader.load(mLogoLightURL)
                        .into(dstImgView, new Callback() {
                            @Override
                            public void onSuccess() {
                                dstImgView.setVisibility(View.VISIBLE);
                                // Same caching as the dark branch, for the light logo.
                                mLogoLight = dstImgView.getDrawable();
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
            }
        }
    }

    public int getProviderId() {
        return mProviderId;
    }

    public void setProviderId(int providerId) {
        this.mProviderId = providerId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getOverview() {
        return mOverview;
    }

    public void setOverview(String overview) {
        this.mOverview = overview;
    }

    public String getLinkTitle() {
        return mLinkTitle;
    }

    public void setLinkTitle(String linkTitle) {
        this.mLinkTitle = linkTitle;
    }

    public String getLinkURL() {
        return mLinkURL;
    }

    public void setLinkURL(String linkURL) {
        this.mLinkURL = linkURL;
    }

    /**
     * Returns the held list itself, so a caller's changes show up in this provider and are cleared
     * by the next parse that carries region_ids.
     */
    public List<Integer> getOperatingRegions() {
        return mOperatingRegions;
    }

    public void setOperatingRegions(List<Integer> operatingRegions) {
        // Later parses clear and refill whatever list is passed here.
        this.mOperatingRegions = operatingRegions;
    }

    public boolean isInformational() {
        return mInformational;
    }

    public void setInformational(boolean informational) {
        this.mInformational = informational;
    }

    public VolunteerProviderDetails getDetails() {
        return mDetails;
    }

    public void setDetails(VolunteerProviderDetails details) {
        // The enhanced-attribute parse writes into the object set here.
        this.mDetails = details;
    }
}
