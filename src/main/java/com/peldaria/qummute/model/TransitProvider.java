/*
 * Holds one transit provider's details parsed from a server JSON object, plus its dark and light
 * logos and icons. The no-argument and JSON constructors start from the defaults in initProvider,
 * and the JSON one then overlays whichever keys are present. loadLogo shows a cached drawable for
 * the current dark or light mode or asks TransitProviderLogoIconLoader to download it; the loader
 * reports back through onDownloadComplete, which caches the result. Drawables and the loader are
 * transient, so a serialized copy keeps the logo URLs but must download the images again.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.peldaria.qummute.view.TransitProviderLogoIconLoader;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransitProvider implements Serializable, TransitProviderLogoIconLoader.TransitProviderLogoIconListener {
    private int                                                     mProviderId;
    private String                                                  mName;
    private String                                                  mOverview;
    private String                                                  mLinkTitle;
    private String                                                  mLinkURL;
    private boolean                                                 mNonGTFS;
    private boolean                                                 mVia;
    private boolean                                                 mPrivateProvider;
    private String                                                  mAgencyId;
    private String                                                  mGoogleName;
    private String                                                  mOTPName;
    private String                                                  mAgencyDirectionsName;
    private List<Integer>                                           mOperatingRegions;
    /**
     * Created on the first loadLogo call and not copied by the copy constructor, so every
     * instance, a deserialized one too, builds its own.
     */
    private transient TransitProviderLogoIconLoader                 mLogoIconLoader;
    /**
     * The logo URLs are not transient and survive serialization; initProvider leaves them null,
     * and only a JSON logo object sets them.
     */
    private String                                                  mLogoDarkURL;
    private String                                                  mLogoLightURL;
    private transient Drawable                                      mLogoDark;
    private transient Drawable                                      mLogoLight;
    private transient Drawable                                      mIconDark;
    private transient Drawable                                      mIconLight;

    public TransitProvider() {
        initProvider();
    }

    public TransitProvider(JSONObject transitProviderJSONObject) {
        initProvider();
        saveTransitProviderFromJSONObject(transitProviderJSONObject);
    }

    /**
     * Copies field by field; the drawables and the region list are shared with the source, not
     * duplicated, so a change to the list through one instance shows in the other. A null source
     * gives the defaults.
     */
    public TransitProvider(TransitProvider transitProvider) {
        if (transitProvider != null) {
            mProviderId = transitProvider.getProviderId();
            mName = transitProvider.getName();
            mOverview = transitProvider.getOverview();
            mLinkTitle = transitProvider.getLinkTitle();
            mLinkURL = transitProvider.getLinkURL();
            mNonGTFS = transitProvider.isNonGTFS();
            mVia = transitProvider.isVia();
            mPrivateProvider = transitProvider.isPrivateProvider();
            mAgencyId = transitProvider.getAgencyId();
            mGoogleName = transitProvider.getGoogleName();
            mOTPName = transitProvider.getOTPName();
            mAgencyDirectionsName = transitProvider.getAgencyDirectionsName();
            mOperatingRegions = transitProvider.getOperatingRegions();
            mLogoDarkURL = transitProvider.getLogoDarkURL();
            mLogoLightURL = transitProvider.getLogoLightURL();
            mLogoDark = transitProvider.getLogoDark();
            mLogoLight = transitProvider.getLogoLight();
            mIconDark = transitProvider.getIconDark();
            mIconLight = transitProvider.getIconLight();
        }
        else {
            initProvider();
        }
    }

    /**
     * Strings default to empty except the directions name, which starts null and is only ever set
     * through setAgencyDirectionsName.
     */
    private void initProvider() {
        mProviderId = 0;
        mName = "";
        mOverview = "";
        mLinkTitle = "";
        mLinkURL = "";
        mNonGTFS = false;
        mVia = false;
        mPrivateProvider = false;
        mAgencyId = "";
        mGoogleName = "";
        mOTPName = "";
        mAgencyDirectionsName = null;
        mOperatingRegions = new ArrayList<>();
        mLogoDark = null;
        mLogoLight = null;
        mIconDark = null;
        mIconLight = null;
    }

    /**
     * A field changes only when its key is present, so a partial object updates just those fields
     * and keeps the rest, and a null object changes nothing. For id and the boolean flags, a key
     * that is present with an unusable value becomes 0 or false.
     */
    public void saveTransitProviderFromJSONObject(JSONObject transitProviderJSONObject) {
        if (transitProviderJSONObject != null) {
            if (transitProviderJSONObject.has("id")) {
                mProviderId = transitProviderJSONObject.optInt("id", 0);
            }
            if (transitProviderJSONObject.has("name")) {
                mName = WebService.optString(transitProviderJSONObject, "name");
            }
            if (transitProviderJSONObject.has("description")) {
                mOverview = WebService.optString(transitProviderJSONObject, "description");
            }
            if (transitProviderJSONObject.has("link")) {
                mLinkURL = WebService.optString(transitProviderJSONObject, "link");
            }
            if (transitProviderJSONObject.has("link_title")) {
                mLinkTitle = WebService.optString(transitProviderJSONObject, "link_title");
            }
            if (transitProviderJSONObject.has("logo")) {
                JSONObject logo = transitProviderJSONObject.optJSONObject("logo");
                if (logo != null) {
                    if (logo.has("light")) {
                        mLogoLightURL = WebService.optString(logo, "light");
                        // The light and dark URLs each pass through FormCheck's server URL check
                        // before they are stored.
                        mLogoLightURL = FormCheck.checkUrlStringForQummuteServer(mLogoLightURL);
                    }
                    if (logo.has("dark")) {
                        mLogoDarkURL = WebService.optString(logo, "dark");
                        mLogoDarkURL = FormCheck.checkUrlStringForQummuteServer(mLogoDarkURL);
                    }
                }
            }
            if (transitProviderJSONObject.has("non_gtfs")) {
                mNonGTFS = transitProviderJSONObject.optBoolean("non_gtfs", false);
            }
            if (transitProviderJSONObject.has("via")) {
                mVia = transitProviderJSONObject.optBoolean("via", false);
            }
            if (transitProviderJSONObject.has("private")) {
                mPrivateProvider = transitProviderJSONObject.optBoolean("private", false);
            }
            if (transitProviderJSONObject.has("google_name")) {
                mGoogleName = WebService.optString(transitProviderJSONObject, "google_name");
            }
            if (transitProviderJSONObject.has("agency_id")) {
                mAgencyId = WebService.optString(transitProviderJSONObject, "agency_id");
            }
            if (transitProviderJSONObject.has("otp_name")) {
                mOTPName = WebService.optString(transitProviderJSONObject, "otp_name");
            }
            if (transitProviderJSONObject.has("region_ids")) {
                JSONArray operatingRegionsJSONArray = transitProviderJSONObject.optJSONArray("region_ids");
                // An empty or non-array region_ids keeps the current list; a non-empty array
                // replaces it.
                if (operatingRegionsJSONArray != null && operatingRegionsJSONArray.length() > 0) {
                    mOperatingRegions.clear();
                    for (int ii = 0; ii < operatingRegionsJSONArray.length(); ii++) {
                        try {
                            // Only elements held as Integer survive the cast; others throw and are
                            // skipped, e.g. [3, "x", 2.5, 5] yields [3, 5].
                            int regionId = (int) operatingRegionsJSONArray.get(ii);
                            mOperatingRegions.add(regionId);
                        }
                        catch (Exception e) {
                            // don't add it.
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the dark or light variant from the current mode: a cached drawable is shown at once
     * and the progress bar hidden, else a non-empty URL starts a download, else nothing changes.
     * With a null view the cached drawable is shown nowhere.
     */
    public void loadLogo(Context context, Picasso picasso, ImageView logoView, ProgressBar progressBar) {
        if (mLogoIconLoader == null)
            mLogoIconLoader = new TransitProviderLogoIconLoader(context, picasso, this);
        if (Device.darkMode(context)) {
            if (mLogoDark != null) {
                if (logoView != null) {
                    logoView.setImageDrawable(mLogoDark);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else if (mLogoDarkURL != null && !mLogoDarkURL.isEmpty()) {
                // The result comes back through onDownloadComplete, which fills the cache so later
                // calls skip the download.
                mLogoIconLoader.downloadLogo(mLogoDarkURL, logoView, null, progressBar);
            }
        }
        else {
            if (mLogoLight != null) {
                if (logoView != null) {
                    logoView.setImageDrawable(mLogoLight);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else if (mLogoLightURL != null && !mLogoLightURL.isEmpty()) {
                mLogoIconLoader.downloadLogo(mLogoLightURL, logoView, null, progressBar);
            }
        }
    }

    @Override
    public void onDownloadComplete(Context context, Drawable logoDrawable, Drawable iconDrawable) {
        Log.d("LOGO_ICON", "save logo: " + logoDrawable);
        Log.d("LOGO_ICON", "save icon: " + iconDrawable);
        if (Device.darkMode(context)) {
            mLogoDark = logoDrawable;
            mIconDark = iconDrawable;
        }
        else {
            mLogoLight = logoDrawable;
            mIconLight = iconDrawable;
        }
    }

    public int getProviderId() {
        return mProviderId;
    }

    public String getName() {
        return mName;
    }

    public String getOverview() {
        return mOverview;
    }

    public String getLinkTitle() {
        return mLinkTitle;
    }

    public String getLinkURL() {
        return mLinkURL;
    }

    public boolean isNonGTFS() {
        return mNonGTFS;
    }

    public boolean isVia() {
        return mVia;
    }

    public boolean isPrivateProvider() {
        return mPrivateProvider;
    }

    public String getAgencyId() {
        return mAgencyId;
    }

    public String getGoogleName() {
        return mGoogleName;
    }

    public String getOTPName() {
        return mOTPName;
    }

    public String getAgencyDirectionsName() {
        return mAgencyDirectionsName;
    }

    public void setAgencyDirectionsName(String agencyDirectionsName) {
        mAgencyDirectionsName = agencyDirectionsName;
    }

    /**
     * Returns the live list, so a caller's changes alter this provider's regions.
     */
    public List<Integer> getOperatingRegions() {
        return mOperatingRegions;
    }

    public Drawable getLogoDark() {
        return mLogoDark;
    }

    public Drawable getLogoLight() {
        return mLogoLight;
    }

    public Drawable getIconDark() {
        return mIconDark;
    }

    public Drawable getIconLight() {
        return mIconLight;
    }

    public String getLogoDarkURL() {
        return mLogoDarkURL;
    }

    public String getLogoLightURL() {
        return mLogoLightURL;
    }
}
