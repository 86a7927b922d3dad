package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * An organization (employer, school ...) with the choices it offers its members: affiliations,
 * subgroups, locations and email rules, and the choices a member made among them (the selected
 * ones). An id of 0 or less is an organization that the member named and the server doesn't
 * know yet.
 */
public class Organization implements Serializable {

    public static class GotOrgDetailsMessage {}
    public static class FailedToGetOrgDetailsMessage {}

    /**
     * Called when a details fetch is done, with null or what went wrong; it may run on any thread.
     */
    public interface OrgDetailsCallbackInterface {
        void doneFetchingDetails(Exception exception);
    }

    /**
     * Called when the invalid names are fetched, with null or what went wrong.
     */
    public interface InvalidOrgNamesCallbackInterface {
        void doneFetchingInvalidOrgNames(Exception exception);
    }

    /**
     * Lowercase names and words that no organization may be called, from the server.
     */
    private static final List<String> sInvalidOrgNames = new ArrayList<String>();

    private int mOrganizationId;
    private String mName = "";
    private String mWebsite = "";
    private List<OrganizationAffiliation> mAffiliations = new ArrayList<OrganizationAffiliation>();
    private List<OrganizationSubgroup> mSubgroups = new ArrayList<OrganizationSubgroup>();
    private String mSubgroupDescriptor = "";
    private boolean mSubgroupIncludeOther;
    private List<Location> mLocations = new ArrayList<Location>();
    private boolean mLocationsLocked;
    private boolean mClosed;
    private boolean mClosedAffiliation;
    private List<EmailVerify> mEmailVerifications = new ArrayList<EmailVerify>();
    private OrganizationAffiliation mSelectedAffiliation;
    private OrganizationSubgroup mSelectedSubgroup;
    private Location mSelectedLocation;

    public Organization() {
    }

    /**
     * A copy whose selections are copies too, so editing them leaves the original alone.
     */
    public Organization(Organization organization) {
        if (organization != null) {
            mOrganizationId = organization.getOrganizationId();
            mName = organization.getName();
            mWebsite = organization.getWebsite();
            mAffiliations = new ArrayList<OrganizationAffiliation>(organization.getAffiliations());
            mSubgroups = new ArrayList<OrganizationSubgroup>(organization.getSubgroups());
            mSubgroupDescriptor = organization.getSubgroupDescriptor();
            mSubgroupIncludeOther = organization.isSubgroupIncludeOther();
            mLocations = new ArrayList<Location>(organization.getLocations());
            mLocationsLocked = organization.getLocationsLocked();
            mClosed = organization.isClosed();
            mClosedAffiliation = organization.isClosedAffiliation();
            mEmailVerifications = new ArrayList<EmailVerify>(organization.getEmailVerifications());
            if (organization.getSelectedAffiliation() != null)
                mSelectedAffiliation = new OrganizationAffiliation(organization.getSelectedAffiliation());
            if (organization.getSelectedSubgroup() != null)
                mSelectedSubgroup = new OrganizationSubgroup(organization.getSelectedSubgroup());
            if (organization.getSelectedLocation() != null)
                mSelectedLocation = new Location(organization.getSelectedLocation());
        }
    }

    public Organization(JSONObject jsonObject) {
        saveOrganizationFromJSONObject(jsonObject);
    }

    /**
     * Reads id, name and website, and those of the details that are present: affiliations,
     * subgroups, subgroupDescriptor, subgroupIncludeOther, locations, locationsLocked,
     * emailVerifications, closed, closedAffiliation, and the member's choices: the ids of the
     * selected affiliation and location among those, and the selected subgroup's id and name.
     */
    public void saveOrganizationFromJSONObject(JSONObject jsonObject) {
        mOrganizationId = jsonObject.optInt("id", 0);
        mName = WebService.optString(jsonObject, "name");
        mWebsite = WebService.optString(jsonObject, "website");

        JSONArray array = jsonObject.optJSONArray("affiliations");
        if (array != null) {
            mAffiliations = new ArrayList<OrganizationAffiliation>();
            for (int i = 0; i < array.length(); i++)
                mAffiliations.add(new OrganizationAffiliation(array.optJSONObject(i)));
        }
        array = jsonObject.optJSONArray("subgroups");
        if (array != null) {
            mSubgroups = new ArrayList<OrganizationSubgroup>();
            for (int i = 0; i < array.length(); i++)
                mSubgroups.add(new OrganizationSubgroup(array.optJSONObject(i)));
        }
        if (jsonObject.has("subgroupDescriptor"))
            mSubgroupDescriptor = WebService.optString(jsonObject, "subgroupDescriptor");
        if (jsonObject.has("subgroupIncludeOther"))
            mSubgroupIncludeOther = jsonObject.optBoolean("subgroupIncludeOther", false);
        array = jsonObject.optJSONArray("locations");
        if (array != null) {
            mLocations = new ArrayList<Location>();
            for (int i = 0; i < array.length(); i++)
                mLocations.add(new Location(array.optJSONObject(i)));
        }
        if (jsonObject.has("locationsLocked"))
            mLocationsLocked = jsonObject.optBoolean("locationsLocked", false);
        if (jsonObject.has("closed"))
            mClosed = jsonObject.optBoolean("closed", false);
        if (jsonObject.has("closedAffiliation"))
            mClosedAffiliation = jsonObject.optBoolean("closedAffiliation", false);
        array = jsonObject.optJSONArray("emailVerifications");
        if (array != null) {
            mEmailVerifications = new ArrayList<EmailVerify>();
            for (int i = 0; i < array.length(); i++)
                mEmailVerifications.add(new EmailVerify(array.optJSONObject(i)));
        }

        // The member's choices, as the profile sends them.
        if (jsonObject.has("selected_affiliation_id"))
            mSelectedAffiliation = affiliationWithId(jsonObject.optInt("selected_affiliation_id", 0));
        if (jsonObject.has("selected_subgroup_id"))
            mSelectedSubgroup = new OrganizationSubgroup(WebService.optString(jsonObject, "selected_subgroup_name"),
                    jsonObject.optInt("selected_subgroup_id", 0));
        if (jsonObject.has("selected_location_id"))
            mSelectedLocation = locationWithId(jsonObject.optInt("selected_location_id", 0));
    }

    private OrganizationAffiliation affiliationWithId(int affiliationId) {
        for (OrganizationAffiliation affiliation : mAffiliations) {
            if (affiliation.getAffiliationId() == affiliationId)
                return affiliation;
        }
        return null;
    }

    private Location locationWithId(int locationId) {
        for (Location location : mLocations) {
            if (location.getLocationId() == locationId)
                return location;
        }
        return null;
    }

    /**
     * Fetches the choices the organization offers from /public/organizations/ID; the member's
     * selections stay. Announced by GotOrgDetailsMessage or FailedToGetOrgDetailsMessage and to
     * the callback, when one is given. An organization the server doesn't know fails at once.
     */
    public void fetchDetails(Context context, final OrgDetailsCallbackInterface callback) {
        if (mOrganizationId <= 0) {
            failedToFetchDetails(new Exception("No organization id"), callback);
            return;
        }

        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    if (data.optInt("status", 0) > 0)
                        throw new BaseException(data.optInt("status"), WebService.optString(data, "message"), data);
                    OrganizationAffiliation affiliation = mSelectedAffiliation;
                    OrganizationSubgroup subgroup = mSelectedSubgroup;
                    Location location = mSelectedLocation;
                    saveOrganizationFromJSONObject(data);
                    mSelectedAffiliation = affiliation;
                    mSelectedSubgroup = subgroup;
                    mSelectedLocation = location;
                } catch (Exception exception) {
                    failedToFetchDetails(exception, callback);
                    return;
                }
                EventBus.getDefault().post(new GotOrgDetailsMessage());
                if (callback != null)
                    callback.doneFetchingDetails(null);
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                failedToFetchDetails(exception, callback);
            }
        });
        webService.callQummuteWebservice("/public/organizations/" + mOrganizationId, "GET", null, null, null, false, null);
    }

    private static void failedToFetchDetails(Exception exception, OrgDetailsCallbackInterface callback) {
        EventBus.getDefault().post(new FailedToGetOrgDetailsMessage());
        if (callback != null)
            callback.doneFetchingDetails(exception);
    }

    /**
     * Fetches the names no organization may have from /public/organizations/invalidnames; until
     * then every name that isn't blank passes validOrganizationName.
     */
    public static void fetchInvalidOrgNames(Context context, final InvalidOrgNamesCallbackInterface callback) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String response) {
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                    synchronized (sInvalidOrgNames) {
                        sInvalidOrgNames.clear();
                        for (int i = 0; i < jsonArray.length(); i++)
                            sInvalidOrgNames.add(jsonArray.getString(i).trim().toLowerCase(Locale.US));
                    }
                } catch (Exception exception) {
                    callback.doneFetchingInvalidOrgNames(exception);
                    return;
                }
                callback.doneFetchingInvalidOrgNames(null);
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                callback.doneFetchingInvalidOrgNames(exception);
            }
        });
        webService.callQummuteWebservice("/public/organizations/invalidnames", "GET", null, null, null, false, null);
    }

    /**
     * A name is valid when it has at least two characters besides blanks and holds none of the
     * invalid names as whole words, in any case: with "none" invalid, "None" and "none of them"
     * fail while "Nonesuch Inc" passes.
     */
    public static boolean validOrganizationName(String name) {
        if (name == null || name.trim().length() < 2)
            return false;

        String lowercaseName = name.trim().toLowerCase(Locale.US);
        synchronized (sInvalidOrgNames) {
            for (String invalidName : sInvalidOrgNames) {
                if (!invalidName.isEmpty() && Pattern.compile("(^|\\W)" + Pattern.quote(invalidName) + "($|\\W)").matcher(lowercaseName).find())
                    return false;
            }
        }

        return true;
    }

    // Closed organizations:
    //----------------------

    /**
     * A closed organization lets its members share rides only with each other.
     */
    public boolean closedOrg() {
        return mOrganizationId > 0 && mClosed;
    }

    /**
     * Closed further to the members of the member's own affiliation.
     */
    public boolean closedOrgAffiliation() {
        return closedOrg() && mClosedAffiliation && mSelectedAffiliation != null;
    }

    /**
     * Why rides are limited, for the member; for matches it adds that others can't be chosen.
     */
    public String closedDescription(Context context, boolean matches) {
        String description;
        if (closedOrgAffiliation())
            description = context.getString(R.string.org_closed_affiliation_description, mName, mSelectedAffiliation.getName());
        else
            description = context.getString(R.string.org_closed_description, mName);

        if (matches)
            description += " " + context.getString(R.string.org_closed_matches_description);

        return description;
    }

    // Getters and setters:
    //---------------------

    public int getOrganizationId() {
        return mOrganizationId;
    }

    public void setOrganizationId(int organizationId) {
        mOrganizationId = organizationId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    public List<OrganizationAffiliation> getAffiliations() {
        return mAffiliations;
    }

    public List<OrganizationSubgroup> getSubgroups() {
        return mSubgroups;
    }

    public String getSubgroupDescriptor() {
        return mSubgroupDescriptor;
    }

    public boolean isSubgroupIncludeOther() {
        return mSubgroupIncludeOther;
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    public boolean getLocationsLocked() {
        return mLocationsLocked;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public boolean isClosedAffiliation() {
        return mClosedAffiliation;
    }

    public List<EmailVerify> getEmailVerifications() {
        return mEmailVerifications;
    }

    public OrganizationAffiliation getSelectedAffiliation() {
        return mSelectedAffiliation;
    }

    public void setSelectedAffiliation(OrganizationAffiliation selectedAffiliation) {
        mSelectedAffiliation = selectedAffiliation;
    }

    public OrganizationSubgroup getSelectedSubgroup() {
        return mSelectedSubgroup;
    }

    public void setSelectedSubgroup(OrganizationSubgroup selectedSubgroup) {
        mSelectedSubgroup = selectedSubgroup;
    }

    public Location getSelectedLocation() {
        return mSelectedLocation;
    }

    public void setSelectedLocation(Location selectedLocation) {
        mSelectedLocation = selectedLocation;
    }
}
