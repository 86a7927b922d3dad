/*
 * Both public search methods go through one private search that sends a single field, name or url,
 * as a query parameter. Each call takes a fresh search number, and the listener's callbacks ignore
 * any answer whose number is no longer current, whether a newer search or clearOrganizations moved
 * it on. The callbacks replace the list, reset the running flag and store any error before posting
 * their message, so the getters already return the outcome by then.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The organizations that match a search by name or by website, from /public/organizations.
 * Each screen keeps its own instance. Only the answer to the latest search is kept, so answers
 * that arrive out of order while the member types are dropped. Results are announced through
 * the EventBus messages below.
 */
public class Organizations implements Serializable {

    public static class GotOrganizationsMessage {}
    public static class FailedToGetOrganizationsMessage {}

    /**
     * Transient fields are not restored by Java deserialization, so after that this field is null.
     */
    private final transient Context mContext;

    private List<Organization> mOrganizations;
    private boolean mGettingOrganizations;
    private Exception mErrorGettingOrganizations;
    /**
     * Raised by every search and by clearOrganizations; the callbacks use it to recognize outdated
     * answers.
     */
    private int mSearchNumber;

    public Organizations(Context context) {
        mContext = context.getApplicationContext();
        mOrganizations = new ArrayList<Organization>();
    }

    public void searchForOrganizationsByName(String name) {
        search("name", name);
    }

    public void searchForOrganizationsByURL(String url) {
        search("url", url);
    }

    private void search(String field, String value) {
        final int searchNumber = ++mSearchNumber;
        mGettingOrganizations = true;
        mErrorGettingOrganizations = null;

        WebService webService = new WebService(mContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                if (searchNumber != mSearchNumber)
                    return;
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                    List<Organization> organizations = new ArrayList<Organization>();
                    // Each element goes through Organization's JSON constructor, which also reads
                    // any details the element contains. An element that is not an object throws,
                    // and the whole answer is then treated as failed.
                    for (int i = 0; i < jsonArray.length(); i++)
                        organizations.add(new Organization(jsonArray.getJSONObject(i)));

                    mOrganizations = organizations;
                    mGettingOrganizations = false;
                    EventBus.getDefault().post(new GotOrganizationsMessage());
                } catch (Exception exception) {
                    // The search number still matches here, so a malformed answer is recorded and
                    // announced as a failure.
                    onDownloadFailed(exception);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                if (searchNumber != mSearchNumber)
                    return;
                // After a failure the getters return an empty list, not the previous results.
                mOrganizations = new ArrayList<Organization>();
                mErrorGettingOrganizations = exception;
                mGettingOrganizations = false;
                EventBus.getDefault().post(new FailedToGetOrganizationsMessage());
            }
        });

        Map<String, String> parameters = new HashMap<String, String>();
        // The value is trimmed, so searchForOrganizationsByName(" City Library ") sends name=City
        // Library.
        parameters.put(field, value.trim());
        webService.callQummuteWebservice("/public/organizations", "GET", null, parameters, null, false, null);
    }

    /**
     * Also drops the answer of a search still running.
     */
    public void clearOrganizations() {
        // Any answer still on its way now carries an outdated number and is dropped.
        mSearchNumber++;
        mOrganizations = new ArrayList<Organization>();
        mGettingOrganizations = false;
        mErrorGettingOrganizations = null;
    }

    public List<Organization> getOrganizations() {
        return mOrganizations;
    }

    public boolean isGettingOrganizations() {
        return mGettingOrganizations;
    }

    public Exception getErrorGettingOrganizations() {
        return mErrorGettingOrganizations;
    }
}
