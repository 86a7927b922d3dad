/*
 * Holds the app-wide dashboard state: the menus of modes, metrics, time periods, competitors and
 * distance analogies that dashboard screens read through the getters. One instance is created
 * lazily by get() and subscribes to EventBus, so changes to the user's home, organization or
 * organization location rebuild the competitor menus. fetchDashboard() downloads member dashboard
 * data at most once every ten minutes unless refreshDashboard() forces it, builds new lists from
 * the JSON plus locally defined options, swaps them in and posts GotDashboardMessage, or
 * FailedToGetDashboardMessage on error. The remaining methods map mode and impact ids to labels,
 * colour resources, drawables and share links.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class Dashboard {
    /**
     * Lazily created singleton returned by get(); once set, it is never replaced, so every caller
     * shares the same lists and fetch state.
     */
    private static Dashboard sDashboard;

    /**
     * Application context, so the singleton does not hold on to a short-lived activity;
     * initialize() and most methods do nothing, or leave lists empty, when it is null.
     */
    private final Context mContext;

    /**
     * Competitor menu entries rebuilt by updateCompetitorMenus(): id 0 is always present, 1 and 2
     * only when a town or organization name is known.
     */
    private List<DashboardCompetitorOption> mCompetitors;
    /**
     * Organization location entries; empty when the organization has no name, otherwise an "all
     * locations" entry with location id 0, optionally followed by the selected location.
     */
    private List<DashboardCompetitorOrgLocationOption> mCompetitorOrgLocations;
    private List<DashboardModeOption> mModes;
    private List<DashboardTimePeriodOption> mTimePeriods;
    /**
     * Same as mTimePeriods but without the final entry with time period 9 that fetchDashboard()
     * appends only to mTimePeriods.
     */
    private List<DashboardTimePeriodOption> mStatusTimePeriods;
    private List<DashboardActivityChartOption> mActivityCharts;
    private List<DashboardMetricOption> mMetrics;
    /**
     * Time periods parsed from the server's custom_time_periods array; each entry has time period
     * 8 and carries its DashboardCustomTimePeriod.
     */
    private List<DashboardTimePeriodOption> mCustomTimePeriods;
    /**
     * Fixed time periods 2 to 7 built in initialize(); appended after the custom periods on every
     * successful fetch.
     */
    private List<DashboardTimePeriodOption> mCommonTimePeriods;
    /**
     * Impact ids 31 to 35 built in initialize(); 32 is included only in green mode, and
     * fetchDashboard() turns each impact into a metric.
     */
    private List<DashboardImpactOption> mCommonImpacts;
    private List<DashboardDistanceAnalogy> mDistanceAnalogies;

    private String mTownName;
    private String mOrgName;
    private String mOrgLocationName;

    /**
     * Time of the last successful fetch; null means no cached data, which forces the next
     * fetchDashboard() to download.
     */
    private Date mUpdatedDate;
    private Exception mErrorGettingDashboard;
    /**
     * True while a download is in flight; fetchDashboard() does not start a second request while
     * it is set.
     */
    private boolean mGettingDashboard;

    /**
     * Set when the cache is older than ten minutes or by refreshDashboard(); cleared when a
     * download succeeds or fails.
     */
    private boolean mRefresh;

    /**
     * Member id seen at the last successful fetch, starting at 0; a different id after a fetch
     * posts DashboardMemberChanged.
     */
    private int mMemberId;

    /**
     * Created on the first download and reused with the same listener afterwards; marked transient
     * so Java serialization skips it.
     */
    private transient WebService mWebService;

    /*----------------------------------------------------------------------------------------------
      Messages
      ----------------------------------------------------------------------------------------------*/

    public static class GotDashboardMessage {}

    /**
     * Posted by failedToGetDashboard(); the exception is then available from
     * getErrorGettingDashboard().
     */
    public static class FailedToGetDashboardMessage {}

    /**
     * Posted at the end of updateCompetitorMenus() after the competitor fields have been replaced.
     */
    public static class DashboardCompetitorMenusChanged {}

    /**
     * Posted after a successful fetch when the user's member id differs from the one stored in
     * mMemberId.
     */
    public static class DashboardMemberChanged {}

    /*----------------------------------------------------------------------------------------------
      Constructors
      ----------------------------------------------------------------------------------------------*/

    public static Dashboard get(Context context) {
        // Creates the instance on the first call only; later calls ignore their context argument
        // and return the existing one.
        if(sDashboard == null) {
            sDashboard = new Dashboard(context);
        }

        return sDashboard;
    }

    private Dashboard(Context context) {
        // Registering before initialize() means the three @Subscribe handlers below receive events
        // for as long as the singleton lives.
        EventBus.getDefault().register(this);

        mContext = context.getApplicationContext();

        initialize();
    }

    /*----------------------------------------------------------------------------------------------
      Messages
      ----------------------------------------------------------------------------------------------*/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeChangedMessage(User.HomeChangedMessage message) {
        // All three handlers, run on the main thread, rebuild the competitor menus from the user's
        // current home and organization.
        updateCompetitorMenus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrganizationChangedMessage(User.OrganizationChangedMessage message) {
        updateCompetitorMenus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrganizationLocationChangedMessage(User.OrganizationLocationChangedMessage message) {
        updateCompetitorMenus();
    }

    /*----------------------------------------------------------------------------------------------
      Initialize
      ----------------------------------------------------------------------------------------------*/

    private void initialize() {
        // Resets every field to its empty starting state; clearDashboard() reuses it, so the lists
        // are replaced, not cleared in place, and references held by callers keep the old
        // contents.
        mCompetitors = new ArrayList<>();
        mCompetitorOrgLocations = new ArrayList<>();

        mTownName = "";
        mOrgName = "";
        mOrgLocationName = "";

        mUpdatedDate = null;
        mErrorGettingDashboard = null;
        mGettingDashboard = false;

        mModes = new ArrayList<>();
        mTimePeriods = new ArrayList<>();
        mStatusTimePeriods = new ArrayList<>();
        mActivityCharts = new ArrayList<>();
        mMetrics = new ArrayList<>();
        mCustomTimePeriods = new ArrayList<>();
        mCommonTimePeriods = new ArrayList<>();
        mCommonImpacts = new ArrayList<>();

        mDistanceAnalogies = new ArrayList<>();

        // Reset to 0, so the first successful fetch for a real member posts DashboardMemberChanged
        // again.
        mMemberId = 0;

        // The fixed activity charts, common time periods and common impacts are only built when a
        // context exists; without one these lists stay empty.
        if(mContext != null) {
            mActivityCharts.add(new DashboardActivityChartOption(11, mContext.getString(R.string.dashboard_activity_trips), false));
            mActivityCharts.add(new DashboardActivityChartOption(10, mContext.getString(R.string.dashboard_activity_miles), false));

            mCommonTimePeriods.add(new DashboardTimePeriodOption(2, mContext.getString(R.string.dashboard_status_time_period_last_7_days), null));
            mCommonTimePeriods.add(new DashboardTimePeriodOption(3, mContext.getString(R.string.dashboard_status_time_period_last_14_days), null));
            mCommonTimePeriods.add(new DashboardTimePeriodOption(4, mContext.getString(R.string.dashboard_status_time_period_last_30_days), null));
            mCommonTimePeriods.add(new DashboardTimePeriodOption(5, mContext.getString(R.string.dashboard_status_time_period_this_week), null));
            mCommonTimePeriods.add(new DashboardTimePeriodOption(6, mContext.getString(R.string.dashboard_status_time_period_this_month), null));
            mCommonTimePeriods.add(new DashboardTimePeriodOption(7, mContext.getString(R.string.dashboard_status_time_period_this_year), null));

            mCommonImpacts.add(new DashboardImpactOption(31, mContext.getString(R.string.activity_calories_label)));
            // Impact 32 exists only under green mode, which also controls whether mode 20 is added
            // during a fetch.
            if(Branding.get(mContext).isGreenMode()) {
                mCommonImpacts.add(new DashboardImpactOption(32, mContext.getString(R.string.activity_carbon_saved_label)));
            }
            mCommonImpacts.add(new DashboardImpactOption(33, mContext.getString(R.string.activity_money_saved_label)));
            mCommonImpacts.add(new DashboardImpactOption(34, mContext.getString(R.string.activity_fuel_saved_label)));
            mCommonImpacts.add(new DashboardImpactOption(35, mContext.getString(R.string.activity_car_free_days_label)));
        }
    }

    /*----------------------------------------------------------------------------------------------
      Fetch | Clear | Update | Utilities
      ----------------------------------------------------------------------------------------------*/

    public void fetchDashboard() {
        // Marks the cache stale after ten minutes: fetched 540 seconds ago leaves mRefresh
        // untouched, 660 seconds ago sets it.
        if(mUpdatedDate != null) {
            int seconds = (int) ((new Date().getTime() - mUpdatedDate.getTime()) / 1000);
            if (seconds > 600) { // 10 minutes
                mRefresh = true;
            }
        }

        // Downloads when there is no cached data or a refresh is requested; otherwise the else
        // branch posts GotDashboardMessage at once so callers can read the cached lists.
        if(mUpdatedDate == null || mRefresh) {
            // When a download is already in flight, this call does nothing; callers are notified
            // when that download finishes.
            if (!mGettingDashboard && mContext != null) {
                mGettingDashboard = true;
                // Clears any earlier error so getErrorGettingDashboard() reflects only this
                // attempt.
                mErrorGettingDashboard = null;

                // The listener is attached once, when the web service is first created; later
                // fetches reuse the same object and callback.
                if (mWebService == null) {
                    mWebService = new WebService(mContext);
                    mWebService.setDownloadListener(new WebService.DownloadListener() {
                        @Override
                        public void onDownloadComplete(String result) {
                            // Any exception while parsing, including a non-object entry in an
                            // array failing its cast, is passed to failedToGetDashboard().
                            try {
                                JSONObject response = new JSONObject(result);

                                JSONObject data = response.optJSONObject("data");
                                // When the response has no data object, the lists stay as they
                                // were but the fetch still counts as successful below.
                                if (data != null) {
                                    // Modes are built locally rather than read from the response;
                                    // the Branding flags decide which optional modes 15, 12, 16,
                                    // 20 and 17 are offered.
                                    List<DashboardModeOption> modes = new ArrayList<DashboardModeOption>();
                                    modes.add(new DashboardModeOption(0, mContext.getString(R.string.activity_add_trip_car)));
                                    modes.add(new DashboardModeOption(6, mContext.getString(R.string.activity_add_trip_carpool)));
                                    if(Branding.get(mContext).isBrownBag()) {
                                        modes.add(new DashboardModeOption(15, mContext.getString(R.string.activity_add_trip_telework)));
                                    }
                                    modes.add(new DashboardModeOption(18, mContext.getString(R.string.activity_add_trip_vanpool)));
                                    if(Branding.get(mContext).isCompressedWorkWeek()) {
                                        modes.add(new DashboardModeOption(12, mContext.getString(R.string.activity_add_trip_compressed_work_week)));
                                    }
                                    if(Branding.get(mContext).isDriveAlone()) {
                                        modes.add(new DashboardModeOption(16, mContext.getString(R.string.activity_add_trip_drive_alone)));
                                    }
                                    if(Branding.get(mContext).isGreenMode()) {
                                        modes.add(new DashboardModeOption(20, mContext.getString(R.string.activity_add_trip_walk)));
                                    }
                                    if(Branding.get(mContext).isScooter()) {
                                        modes.add(new DashboardModeOption(17, mContext.getString(R.string.activity_add_trip_scooter)));
                                    }
                                    modes.add(new DashboardModeOption(8, mContext.getString(R.string.activity_add_trip_bus)));
                                    modes.add(new DashboardModeOption(13, mContext.getString(R.string.activity_add_trip_bike)));
                                    modes.add(new DashboardModeOption(7, mContext.getString(R.string.activity_add_trip_train)));
                                    modes.add(new DashboardModeOption(14, mContext.getString(R.string.activity_add_trip_other)));
                                    // List.sort is stable, so the insertion order above only
                                    // matters for entries the comparator treats as equal.
                                    modes.sort(Comparators.DashboardModeOptionComparator);

                                    // Every mode except driving alone, plus the common impacts
                                    List<DashboardMetricOption> metrics = new ArrayList<DashboardMetricOption>();
                                    // With no optional branding flags, the seven base modes and
                                    // four impacts give eleven metrics; turning on drive-alone
                                    // adds mode 16, which this loop skips.
                                    for (DashboardModeOption thisMode : modes) {
                                        if(thisMode.getMode() != 16) {
                                            metrics.add(new DashboardMetricOption(thisMode.getMode(), thisMode.getLabel()));
                                        }
                                    }
                                    for (DashboardImpactOption thisImpact : mCommonImpacts) {
                                        metrics.add(new DashboardMetricOption(thisImpact.getImpact(), thisImpact.getLabel()));
                                    }
                                    metrics.sort(Comparators.DashboardMetricOptionComparator);

                                    // Parsed into local lists first, so a malformed entry throws
                                    // before any field is replaced and the previous lists stay
                                    // intact.
                                    List<DashboardTimePeriodOption> customTimePeriods  = new ArrayList<DashboardTimePeriodOption>();
                                    JSONArray customTimePeriodsArray = data.optJSONArray("custom_time_periods");
                                    if (customTimePeriodsArray != null && customTimePeriodsArray.length() > 0) {
                                        for (int i = 0; i < customTimePeriodsArray.length(); i++) {
                                            JSONObject customTimePeriodObject = (JSONObject) customTimePeriodsArray.get(i);
                                            if (customTimePeriodObject != null) {
                                                // A missing id becomes -1; customTimePeriod() and
                                                // customTimePeriodName() match on this id.
                                                int id = customTimePeriodObject.optInt("id", -1);
                                                String label = WebService.optString(customTimePeriodObject, "label");
                                                String description = WebService.optString(customTimePeriodObject, "description");

                                                Date startDate = null;
                                                // Dates are read as epoch milliseconds; a missing
                                                // key, a zero or a negative value all leave the date
                                                // null.
                                                if (customTimePeriodObject.has("start_date")) {
                                                    long startStamp = customTimePeriodObject.optLong("start_date", 0);
                                                    if (startStamp > 0) {
                                                        startDate = new Date(startStamp);
                                                    }
                                                }

                                                Date endDate = null;
                                                if (customTimePeriodObject.has("end_date")) {
                                                    long startStamp = customTimePeriodObject.optLong("end_date", 0);
                                                    if (startStamp > 0) {
                                                        endDate = new Date(startStamp);
                                                    }
                                                }

                                                DashboardCustomTimePeriod customTimePeriod = new DashboardCustomTimePeriod(id, description, startDate, endDate);
                                                // Every custom period uses time period 8, so callers
                                                // tell custom periods apart by the attached
                                                // DashboardCustomTimePeriod, not by this number.
                                                customTimePeriods.add(new DashboardTimePeriodOption(8, label, customTimePeriod));
                                            }
                                        }
                                    }
                                    customTimePeriods.sort(Comparators.DashboardTimePeriodOptionComparator);

                                    List<DashboardDistanceAnalogy> distanceAnalogies = new ArrayList<DashboardDistanceAnalogy>();

                                    JSONArray distanceAnalogiesArray = data.optJSONArray("distance_analogies");
                                    if (distanceAnalogiesArray != null && distanceAnalogiesArray.length() > 0) {
                                        for (int i = 0; i < distanceAnalogiesArray.length(); i++) {
                                            JSONObject distanceAnalogyObject = (JSONObject) distanceAnalogiesArray.get(i);
                                            // An entry is kept only if it has non-empty from and
                                            // to places and a positive distance; for example, a
                                            // distance of 0 drops it.
                                            if (distanceAnalogyObject != null) {
                                                String placeA = WebService.optString(distanceAnalogyObject, "from");
                                                if (!placeA.isEmpty()) {
                                                    String placeB = WebService.optString(distanceAnalogyObject, "to");
                                                    if (!placeB.isEmpty()) {
                                                        double distance = distanceAnalogyObject.optDouble("distance", 0);
                                                        if (distance > 0) {
                                                            distanceAnalogies.add(new DashboardDistanceAnalogy(distance, placeA, placeB));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    distanceAnalogies.sort(Comparators.DashboardDistanceAnalogyComparator);

                                    // All lists are swapped in together after parsing, so readers
                                    // never see a mix of old and new menus.
                                    mModes = modes;
                                    mMetrics = metrics;
                                    mCustomTimePeriods = customTimePeriods;
                                    mTimePeriods = new ArrayList<>();
                                    mStatusTimePeriods = new ArrayList<>();

                                    // Resulting order is custom periods first, then the common
                                    // periods; only mTimePeriods gets the closing entry with time
                                    // period 9.
                                    if (!mCustomTimePeriods.isEmpty()) {
                                        mTimePeriods.addAll(mCustomTimePeriods);
                                        mStatusTimePeriods.addAll(mCustomTimePeriods);
                                    }

                                    mTimePeriods.addAll(mCommonTimePeriods);
                                    mStatusTimePeriods.addAll(mCommonTimePeriods);

                                    mTimePeriods.add(new DashboardTimePeriodOption(9, mContext.getString(R.string.dashboard_status_time_period_all), null));

                                    mDistanceAnalogies = distanceAnalogies;

                                    // Competitor menus are rebuilt on each successful fetch that
                                    // has data, which also refreshes DashboardStatus and posts
                                    // DashboardCompetitorMenusChanged.
                                    updateCompetitorMenus();
                                }

                                // Reached whether or not data was present; stamping mUpdatedDate
                                // starts a new ten-minute cache window.
                                mGettingDashboard = false;
                                mRefresh = false;
                                mUpdatedDate = new Date();

                                // Posted before the member check, so GotDashboardMessage
                                // subscribers run before any DashboardMemberChanged subscribers.
                                EventBus.getDefault().post(new GotDashboardMessage());

                                // After clearDashboard() or at startup mMemberId is 0, so a fetch
                                // for member 42 posts DashboardMemberChanged and stores 42.
                                if (User.get(mContext).getMemberId() != mMemberId) {
                                    mMemberId = User.get(mContext).getMemberId();
                                    EventBus.getDefault().post(new DashboardMemberChanged());
                                }
                            } catch (Exception ex) {
                                failedToGetDashboard(ex);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception ex) {
                            failedToGetDashboard(ex);
                        }
                    });
                }

                // Sends the GET request to the member dashboard endpoint; the result arrives
                // through the listener attached above.
                mWebService.callQummuteWebservice("/member/dashboard",
                        "GET",
                        null,
                        null,
                        null,
                        false,
                        null);
            }
        } else {
            EventBus.getDefault().post(new GotDashboardMessage());
       }
    }

    /**
     * Clearing mUpdatedDate makes the next fetchDashboard() download again instead of posting
     * cached data; the previously built lists are kept.
     */
    private void failedToGetDashboard(Exception exception) {
        mErrorGettingDashboard = exception;
        mGettingDashboard = false;
        mUpdatedDate = null;
        mRefresh = false;

        EventBus.getDefault().post(new FailedToGetDashboardMessage());
    }

    /**
     * Forces a download regardless of cache age, unless one is already in flight; mRefresh then
     * stays true until that download finishes.
     */
    public void refreshDashboard() {
        mRefresh = true;
        fetchDashboard();
    }

    /**
     * Resets the lists and fetch state but keeps mWebService and its listener, so a download
     * already under way still delivers its result through that listener.
     */
    public void clearDashboard() {
        initialize();
    }

    /**
     * Rebuilds the competitor and organization location menus from the current User, replaces the
     * fields together, then asks DashboardStatus to update and refresh before notifying
     * subscribers.
     */
    private void updateCompetitorMenus() {
        if(mContext != null) {
            Location home = User.get(mContext).getHome();
            Organization organization = User.get(mContext).getOrganization();

            String townName = home.getAddress().cityState();

            String orgName = organization.getName();
            if(orgName == null) {
                orgName = "";
            }

            String orgLocationName = "";
            if (organization.getSelectedLocation() != null) {
                orgLocationName = organization.getSelectedLocation().getAddress().streetCityState();
            }

            List<DashboardCompetitorOption> competitors = new ArrayList<>();
            List<DashboardCompetitorOrgLocationOption> orgLocations = new ArrayList<>();

            // Entry 0 always comes first, labelled with the competitor template filled with the
            // "you" string.
            String allLabel = mContext.getString(R.string.dashboard_status_competitor_template,  mContext.getString(R.string.you));
            competitors.add(new DashboardCompetitorOption(0, allLabel));

            // The town competitor needs both a non-empty city and state and a set-up account; with
            // an empty town only entries 0 and 2 can appear.
            if (!townName.isEmpty() && User.get(mContext).isAccountSetup()) {
                String townLabel = mContext.getString(R.string.dashboard_status_competitor_template, townName);
                competitors.add(new DashboardCompetitorOption(1, townLabel));
            }

            // The organization location menu is filled only when an organization name exists,
            // starting with an "all locations" entry whose location id is 0.
            if (!orgName.isEmpty()) {
                String orgLabel = mContext.getString(R.string.dashboard_status_competitor_template, orgName);
                competitors.add(new DashboardCompetitorOption(2, orgLabel));

                String labelAll = mContext.getString(R.string.dashboard_status_all_locations);
                orgLocations.add(new DashboardCompetitorOrgLocationOption(labelAll, 0));

                // The selected location is added only when its formatted address is non-empty, so
                // a location with a blank address leaves just the "all" entry.
                if (!orgLocationName.isEmpty() && organization.getSelectedLocation() != null) {
                    int locationId = organization.getSelectedLocation().getLocationId();
                    orgLocations.add(new DashboardCompetitorOrgLocationOption(orgLocationName, locationId));
                }
            }

            mCompetitors = competitors;
            mCompetitorOrgLocations = orgLocations;
            mTownName = townName;
            mOrgName = orgName;
            mOrgLocationName = orgLocationName;

            DashboardStatus.get(mContext).updateCompetitorMenusAndRefresh();

            EventBus.getDefault().post(new DashboardCompetitorMenusChanged());
        }
    }

    /**
     * Returns the first custom period whose id matches, or null when none does, including before
     * any successful fetch.
     */
    public DashboardCustomTimePeriod customTimePeriod(int timePeriodId) {
        DashboardCustomTimePeriod customTimePeriod = null;
        for(DashboardTimePeriodOption option : mCustomTimePeriods) {
            if(option.getCustomTimePeriod() != null && option.getCustomTimePeriod().getId() == timePeriodId) {
                customTimePeriod = option.getCustomTimePeriod();
                break;
            }
        }
        return customTimePeriod;
    }

    /**
     * The loop has no break, so when several periods share an id the last match's label is
     * returned; no match gives an empty string.
     */
    public String customTimePeriodName(int timePeriodId) {
        String timePeriodName = "";
        for(DashboardTimePeriodOption option : mCustomTimePeriods) {
            if(option.getCustomTimePeriod() != null && option.getCustomTimePeriod().getId() == timePeriodId) {
                timePeriodName = option.getLabel();
            }
        }
        return timePeriodName;
    }


    public String shareLink(int graphType, int graphId) {

        // Builds a stats URL from the branded website, e.g. graphType 1 and graphId 5 give the
        // site followed by /my_stats?graph_type=1&graph_id=5.
        return Branding.get(mContext).getAppWebsite() + "/my_stats?graph_type=" + graphType + "&graph_id=" + graphId;
    }

    public String shareBadgeLink(int badgeId) {

        // Uses graph type 4 with the current user's member id and the badge id, rather than a
        // graph id.
        return Branding.get(mContext).getAppWebsite() + "/my_stats?graph_type=4&member_id=" + User.get(mContext).getMemberId() + "&badge_id=" + badgeId;
    }





    /**
     * Searches mModes, which is empty until a fetch succeeds, so until then every id returns an
     * empty string.
     */
    public String modeLabel(int modeId) {
        String label = "";
        for(DashboardModeOption thisMode : mModes) {
            if(thisMode.getMode() == modeId) {
                label = thisMode.getLabel();
                break;
            }
        }
        return label;
    }

    /**
     * Dispatches mode ids to modeIcon() and impact ids to impactIcon(); any other id returns 0.
     */
    public int metricIcon(int metric) {
        int thisMetricIcon = 0;

        switch(metric) {
            // modes
            case 0:
            case 8:
            case 13:
            case 20:
            case 7:
            case 17:
            case 12:
            case 6:
            case 18:
            case 15:
            case 16:
            case 14:
                thisMetricIcon = modeIcon(metric);
                break;

            // impacts
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                thisMetricIcon = impactIcon(metric);
                break;
        }

        return thisMetricIcon;
    }

    /**
     * Same dispatch as metricIcon() but into the colour tables; any id outside both groups returns
     * 0.
     */
    public int metricColor(int metric) {
        int thisMetricColor = 0;

        switch(metric) {
            // modes
            case 0:
            case 8:
            case 13:
            case 20:
            case 7:
            case 17:
            case 12:
            case 6:
            case 18:
            case 15:
            case 16:
            case 14:
                thisMetricColor = modeColor(metric);
                break;

            // impacts
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                thisMetricColor = impactColor(metric);
                break;
        }

        return thisMetricColor;
    }

    /*----------------------------------------------------------------------------------------------
      Getters
      ----------------------------------------------------------------------------------------------*/

    public List<DashboardCompetitorOption> getCompetitors() {
        // Each getter returns the field itself, not a copy; because fetches and resets assign new
        // lists, a reference kept earlier keeps the older contents.
        return mCompetitors;
    }

    public List<DashboardCompetitorOrgLocationOption> getCompetitorOrgLocations() {
        return mCompetitorOrgLocations;
    }

    public List<DashboardModeOption> getModes() {
        return mModes;
    }

    public List<DashboardTimePeriodOption> getTimePeriods() {return mTimePeriods; }

    public List<DashboardTimePeriodOption> getStatusTimePeriods() {return mStatusTimePeriods; }

    public List<DashboardActivityChartOption> getActivityCharts() {
        return mActivityCharts;
    }

    public List<DashboardMetricOption> getMetrics() {
        return mMetrics;
    }

    public List<DashboardDistanceAnalogy> getDistanceAnalogies() {
        return mDistanceAnalogies;
    }

    public String getTownName() {
        return mTownName;
    }

    public String getOrgName() {
        return mOrgName;
    }

    public String getOrgLocationName() {
        return mOrgLocationName;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingDashboard() {
        return mErrorGettingDashboard;
    }

    public boolean isGettingDashboard() {
        return mGettingDashboard;
    }

    /**
     * Maps impact ids 31 to 35 to colour resources; any other id returns 0.
     */
    public int impactColor(int impactId) {
        int impactColor = 0;

        switch(impactId) {
            case 31:
                impactColor = R.color.status_calories_burned;
                break;

            case 32:
                impactColor = R.color.status_carbon_saved;
                break;

            case 33:
                impactColor = R.color.status_money_saved;
                break;

            case 34:
                impactColor = R.color.status_fuel_saved;
                break;

            case 35:
                impactColor = R.color.status_car_free_days;
                break;
        }

        return impactColor;
    }

    /**
     * Maps impact ids 31 to 35 to drawable resources; any other id returns 0.
     */
    public int impactIcon(int impactId) {
        int impactIcon = 0;

        switch(impactId) {
            case 31:
                impactIcon = R.drawable.ic_calories;
                break;

            case 32:
                impactIcon = R.drawable.ic_carbon;
                break;

            case 33:
                impactIcon = R.drawable.ic_money;
                break;

            case 34:
                impactIcon = R.drawable.ic_fuel;
                break;

            case 35:
                impactIcon = R.drawable.ic_calendar_check;
                break;
        }

        return impactIcon;
    }

    /**
     * Covers the same twelve mode ids as metricColor(); any other id returns 0.
     */
    public int modeColor(int modeId) {
        int modeColor = 0;

        switch(modeId) {
            case 0:
                modeColor = R.color.status_car;
                break;

            case 8:
                modeColor = R.color.status_bus;
                break;

            case 13:
                modeColor = R.color.status_bike;
                break;

            case 20:
                modeColor = R.color.status_walk;
                break;

            case 7:
                modeColor = R.color.status_train;
                break;

            case 12:
                modeColor = R.color.status_compressed_work_week;
                break;

            case 17:
                modeColor = R.color.status_scooter;
                break;

            case 16:
                modeColor = R.color.status_drive_alone;
                break;

            case 6:
                modeColor = R.color.status_carpool;
                break;

            case 18:
                modeColor = R.color.status_vanpool;
                break;

            case 15:
                modeColor = R.color.status_telework;
                break;

            case 14:
                modeColor = R.color.status_other;
                break;
        }

        return modeColor;
    }

    /**
     * Covers the same twelve mode ids as metricIcon(); note mode 12 uses the clock drawable and
     * mode 15 the laptop drawable.
     */
    public int modeIcon(int modeId) {
        int modeIcon = 0;

        switch(modeId) {
            case 0:
                modeIcon = R.drawable.ic_car;
                break;

            case 8:
                modeIcon = R.drawable.ic_bus;
                break;

            case 13:
                modeIcon = R.drawable.ic_bike;
                break;

            case 20:
                modeIcon = R.drawable.ic_walking;
                break;

            case 7:
                modeIcon = R.drawable.ic_train;
                break;

            case 17:
                modeIcon = R.drawable.ic_scooter;
                break;

            case 12:
                modeIcon = R.drawable.ic_clock;
                break;

            case 16:
                modeIcon = R.drawable.ic_car_alone;
                break;

            case 6:
                modeIcon = R.drawable.ic_carpool;
                break;

            case 18:
                modeIcon = R.drawable.ic_vanpool;
                break;

            case 15:
                modeIcon = R.drawable.ic_laptop;
                break;

            case 14:
                modeIcon = R.drawable.ic_other;
                break;
        }

        return modeIcon;
    }

    /*----------------------------------------------------------------------------------------------
      Subclasses
      ----------------------------------------------------------------------------------------------*/

    public static class DashboardCompetitorOption {
        /**
         * Competitor id 0, 1 or 2 as assigned by updateCompetitorMenus(), paired with its display
         * label.
         */
        private int mCompetitor;
        private String mLabel;

        private DashboardCompetitorOption(int competitor, String label) {
            mCompetitor = competitor;
            mLabel = label;
        }

        public int getCompetitor() {
            return mCompetitor;
        }

        public void setCompetitor(int competitor) {
            this.mCompetitor = competitor;
        }

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String label) {
            this.mLabel = label;
        }
    }

    public static class DashboardCompetitorOrgLocationOption {
        private String mLabel;
        /**
         * Location id 0 marks the "all locations" entry; other values come from the organization's
         * selected location.
         */
        private int mLocationId;

        private DashboardCompetitorOrgLocationOption(String label, int locationId) {
            mLabel = label;
            mLocationId = locationId;
        }

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String label) {
            this.mLabel = label;
        }

        public int getLocationId() {
            return mLocationId;
        }

        public void setLocationId(int locationId) {
            this.mLocationId = locationId;
        }
    }

    public static class DashboardModeOption {
        /**
         * Mode id as used by modeLabel(), modeColor() and modeIcon().
         */
        private int mMode;
        private String mLabel;

        private DashboardModeOption(int mode, String label) {
            mMode = mode;
            mLabel = label;
        }

        public int getMode() {
            return mMode;
        }

        public void setMode(int mode) {
            this.mMode = mode;
        }

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String label) {
            this.mLabel = label;
        }
    }

    public static class DashboardTimePeriodOption {
        /**
         * 2 to 7 for common periods, 8 for custom periods and 9 for the closing entry that
         * fetchDashboard() appends to mTimePeriods.
         */
        private int mTimePeriod;
        private String mLabel;
        /**
         * Null for the common periods and the closing entry; set only for periods parsed from the
         * server.
         */
        private DashboardCustomTimePeriod mCustomTimePeriod;

        public DashboardTimePeriodOption(int timePeriod, String label, DashboardCustomTimePeriod customTimePeriod) {
            mTimePeriod = timePeriod;
            mLabel = label;
            mCustomTimePeriod = customTimePeriod;
        }

        public int getTimePeriod() {
            return mTimePeriod;
        }

        public void setTimePeriod(int timePeriod) {
            this.mTimePeriod = timePeriod;
        }

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String label) {
            this.mLabel = label;
        }

        public DashboardCustomTimePeriod getCustomTimePeriod() {
            return mCustomTimePeriod;
        }

        public void setCustomTimePeriod(DashboardCustomTimePeriod customTimePeriod) {
            this.mCustomTimePeriod = customTimePeriod;
        }
    }

    public static class DashboardCustomTimePeriod {
        /**
         * Server id, or -1 when the response omitted it; either date may be null when absent or
         * not positive.
         */
        private int mId;
        private String mDescription;
        private Date mStartDate;
        private Date mEndDate;

        private DashboardCustomTimePeriod(int id, String description, Date startDate, Date endDate) {
            mId = id;
            mDescription = description;
            mStartDate = startDate;
            mEndDate = endDate;
        }

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            this.mId = id;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            this.mDescription = description;
        }

        public Date getStartDate() {
            return mStartDate;
        }

        public void setStartDate(Date startDate) {
            this.mStartDate = startDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

        public void setEndDate(Date endDate) {
            this.mEndDate = endDate;
        }
    }

    public static class DashboardActivityChartOption {
        /**
         * Chart id: 11 for trips and 10 for miles in initialize(), both created with mPercent
         * false.
         */
        private int mChart;
        private String mLabel;
        private boolean mPercent;

        private DashboardActivityChartOption(int chart, String label, boolean percent) {
            mChart = chart;
            mLabel = label;
            mPercent = percent;
        }

        public int getChart() {
            return mChart;
        }

        public void setChart(int chart) {
            this.mChart = chart;
        }

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String label) {
            this.mLabel = label;
        }

        public boolean isPercent() {
            return mPercent;
        }

        public void setPercent(boolean percent) {
            this.mPercent = percent;
        }
    }

    public static class DashboardMetricOption {
        /**
         * Either a mode id or an impact id, so metricIcon() and metricColor() can resolve it.
         */
        private int mMetric;
        private String mLabel;

        private DashboardMetricOption(int metric, String label) {
            mMetric = metric;
            mLabel = label;
        }

        public int getMetric() {
            return mMetric;
        }

        public void setMetric(int Metric) {
            this.mMetric = Metric;
        }

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String label) {
            this.mLabel = label;
        }
    }

    /**
     * Private because it is only used to build mCommonImpacts, which fetchDashboard() turns into
     * metric options.
     */
    private static class DashboardImpactOption {
        private int mImpact;
        private String mLabel;

        private DashboardImpactOption(int impact, String label) {
            mImpact = impact;
            mLabel = label;
        }

        public int getImpact() {
            return mImpact;
        }

        public void setImpact(int impact) {
            this.mImpact = impact;
        }

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String label) {
            this.mLabel = label;
        }
    }

    public static class DashboardDistanceAnalogy {
        /**
         * Always positive when built by fetchDashboard(), which drops entries without a positive
         * distance or with an empty place name.
         */
        private double mDistance;
        private String mPlaceA;
        private String mPlaceB;

        private DashboardDistanceAnalogy(double distance, String placeA, String placeB) {
            mDistance = distance;
            mPlaceA = placeA;
            mPlaceB = placeB;
        }

        public double getDistance() {
            return mDistance;
        }

        public void setDistance(double distance) {
            mDistance = distance;
        }

        public String getPlaceA() {
            return mPlaceA;
        }

        public void setPlaceA(String placeA) {
            mPlaceA = placeA;
        }

        public String getPlaceB() {
            return mPlaceB;
        }

        public void setPlaceB(String placeB) {
            mPlaceB = placeB;
        }
    }
}
