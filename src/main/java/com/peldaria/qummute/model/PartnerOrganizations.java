/*
 * Keeps one shared copy of the partner organization list, with its label and description, which is
 * loaded from the server on first need and reloaded on request. fetchPartnerOrgs answers from
 * memory once a load has succeeded; otherwise it falls through to refreshPartnerOrgs, which starts
 * a GET whose listener parses the answer into the fields. mUpdatedDate marks that some load has
 * succeeded, and mGettingOrgs blocks a second request while one is running. Both are set before a
 * message is posted, so subscribers read current state through the getters.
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
 * Singleton cache of the partner organizations a new member may join through, with the label
 * and description the partner program shows, from /public/partnerorgs. Results are announced
 * only through the EventBus messages below.
 */
public class PartnerOrganizations {

    public static class GotPartnerOrgsMessage {}
    public static class FailedToGetPartnerOrgsMessage {}

    /**
     * Created on the first call to get() and reused after that, so every caller shares the same
     * list, flags and error.
     */
    private static PartnerOrganizations sPartnerOrganizations;

    private List<Organization> mOrganizations;
    private String mLabel;
    private String mPartnerDescription;
    /**
     * Null until the first successful parse, and fetchPartnerOrgs only checks it for null, so once
     * set the cache stays in use until refreshPartnerOrgs is called.
     */
    private Date mUpdatedDate;
    private boolean mGettingOrgs;
    /**
     * Cleared when a refresh starts and set only by onDownloadFailed, so a non-null value always
     * belongs to the latest attempt.
     */
    private Exception mErrorGettingOrgs;

    public static PartnerOrganizations get() {
        if (sPartnerOrganizations == null) {
            sPartnerOrganizations = new PartnerOrganizations();
        }

        return sPartnerOrganizations;
    }

    private PartnerOrganizations() {
        mOrganizations = new ArrayList<Organization>();
    }

    /**
     * Answers at once from the cache once it has been filled.
     */
    public void fetchPartnerOrgs(Context context) {
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotPartnerOrgsMessage());
            return;
        }

        refreshPartnerOrgs(context);
    }

    /**
     * While a fetch is running, further calls post nothing and rely on its message. A failure
     * keeps the organizations of an earlier fetch. A branded app asks for its operating region's
     * partners.
     */
    public void refreshPartnerOrgs(Context context) {
        if (mGettingOrgs)
            return;

        mGettingOrgs = true;
        mErrorGettingOrgs = null;
        Context applicationContext = context.getApplicationContext();

        WebService webService = new WebService(applicationContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    JSONArray jsonArray = data.getJSONArray("organizations");
                    List<Organization> organizations = new ArrayList<Organization>();
                    for (int i = 0; i < jsonArray.length(); i++)
                        organizations.add(new Organization(jsonArray.getJSONObject(i)));

                    mOrganizations = organizations;
                    mLabel = WebService.optString(data, "label");
                    mPartnerDescription = WebService.optString(data, "description");
                    mUpdatedDate = new Date();
                    // The flag is cleared before posting, so a subscriber that calls
                    // refreshPartnerOrgs from its handler starts a new request instead of being
                    // ignored.
                    mGettingOrgs = false;
                    EventBus.getDefault().post(new GotPartnerOrgsMessage());
                } catch (Exception exception) {
                    // A body without "data" or "organizations", or an array entry that is not an
                    // object, lands here and is reported exactly like a network failure.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mErrorGettingOrgs = exception;
                mGettingOrgs = false;
                EventBus.getDefault().post(new FailedToGetPartnerOrgsMessage());
            }
        });

        Map<String, String> parameters = null;
        // The region is sent only when both checks hold. For example, region id 7 gives region=7,
        // while an unbranded app or a region id of 0 leaves parameters null.
        if (Branding.get(applicationContext).isBranded() && Branding.get(applicationContext).getOperatingRegionId() > 0) {
            parameters = new HashMap<String, String>();
            parameters.put("region", String.valueOf(Branding.get(applicationContext).getOperatingRegionId()));
        }
        webService.callQummuteWebservice("/public/partnerorgs", "GET", null, parameters, null, false, null);
    }

    /**
     * Returns the list object itself, which is empty, not null, before the first successful load.
     */
    public List<Organization> getOrganizations() {
        return mOrganizations;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPartnerDescription() {
        return mPartnerDescription;
    }

    public boolean isGettingOrgs() {
        return mGettingOrgs;
    }

    public Exception getErrorGettingOrgs() {
        return mErrorGettingOrgs;
    }
}
