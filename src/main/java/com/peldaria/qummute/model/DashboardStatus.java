/*
 * Holds one process-wide dashboard selection (metric, competitor, location, time period and custom
 * period) and the member's result for it, fetched from /member/dashboard/status. The constructor
 * registers on EventBus, so a change of dashboard member calls initialize. initialize restores the
 * defaults or the member's pin and bumps a generation counter, which makes any response already in
 * flight be dropped. Setters change only the selection; callers then run fetchStatus, whose
 * outcome goes to a callback or, without one, to an EventBus message. The same selection
 * parameters feed the share request, the summary line and the pin kept in default shared
 * preferences under keys built from the member id.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The member's standing on one metric over one time period, against a competitor (0 the member,
 * 1 the home town, 2 the organization, optionally one of its locations). The result is the
 * member's share of the whole, from 0 to 1. The selection can be pinned per member.
 */
public class DashboardStatus {
    /**
     * Created on the first call to get and kept from then on.
     */
    private static DashboardStatus sDashboardStatus;

    /**
     * Each pin value is stored under this prefix, then the member id, then a suffix such as "
     * Metric", so member 42 gives "User Default Key Dashboard Status 42 Metric".
     */
    private static final String PIN_KEY = "User Default Key Dashboard Status ";

    /**
     * Posted by fetchStatus only when it was called without a callback.
     */
    public static class GotDashboardStatusMessage {}
    public static class FailedToGetDashboardStatusMessage {}

    public interface DashboardStatusCallbackInterface {
        void doneUpdatingStatus(Exception exception);
    }

    public interface DashboardStatusShareLinkCallbackInterface {
        void doneGettingShareLink(String shareLink, Exception exception);
    }

    private final Context mContext;
    private int mSelectedMetric;
    private int mSelectedCompetitor;
    /**
     * Sent to the server only with competitor 2 and only when above 0; 0 means no location is
     * chosen.
     */
    private int mSelectedCompetitorOrgLocation;
    private int mSelectedTimePeriod;
    /**
     * Used only with time period 8; 0 means none is chosen.
     */
    private int mSelectedCustomTimePeriodId;
    private double mUserResult;
    /**
     * Null until a fetch succeeds after the last initialize; a later failure leaves it set while
     * the result drops to 0.
     */
    private Date mUpdatedDate;
    /**
     * Keeps fetchStatus from starting a second request while one is out; initialize clears it.
     */
    private boolean mGettingStatus;
    /**
     * Bumped by each initialize; a response whose captured value no longer matches is dropped
     * without touching state or calling back.
     */
    private int mGeneration;
    private Exception mErrorGettingStatus;

    private transient WebService mWebService;

    /**
     * Later calls return the same object, whatever context they pass.
     */
    public static DashboardStatus get(Context context) {
        if (sDashboardStatus == null) {
            sDashboardStatus = new DashboardStatus(context);
        }
        return sDashboardStatus;
    }

    private DashboardStatus(Context context) {
        // Registration is needed for onDashboardMemberChanged to be delivered; nothing here
        // unregisters it.
        EventBus.getDefault().register(this);
        // The application context is kept so the long-lived singleton does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
        initialize();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDashboardMemberChanged(Dashboard.DashboardMemberChanged message) {
        // Switching members discards the old member's selection and result and loads the new
        // member's pin.
        initialize();
    }

    /**
     * Defaults are the member alone, the first metric and the last 7 days (period 2); a pin the
     * member saved overrides them.
     */
    private void initialize() {
        mSelectedMetric = 0;
        mSelectedCompetitor = 0;
        mSelectedCompetitorOrgLocation = 0;
        mSelectedTimePeriod = 2;
        mSelectedCustomTimePeriodId = 0;
        mUserResult = 0;
        mUpdatedDate = null;
        mGettingStatus = false;
        mErrorGettingStatus = null;
        // Bumping here makes a request begun for the previous member get ignored when it answers.
        mGeneration++;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        String key = PIN_KEY + User.get(mContext).getMemberId();
        // The Metric key stands for the whole pin, because togglePinnedView writes or removes all
        // five keys together; a logged-out member gets the defaults.
        if (User.get(mContext).isLoggedIn() && settings.contains(key + " Metric")) {
            mSelectedMetric = settings.getInt(key + " Metric", mSelectedMetric);
            mSelectedCompetitor = settings.getInt(key + " Competitor", mSelectedCompetitor);
            mSelectedCompetitorOrgLocation = settings.getInt(key + " Location", mSelectedCompetitorOrgLocation);
            mSelectedTimePeriod = settings.getInt(key + " Time Period", mSelectedTimePeriod);
            mSelectedCustomTimePeriodId = settings.getInt(key + " Custom Time Period Id", mSelectedCustomTimePeriodId);
        }
    }

    /**
     * Called once the dashboard has rebuilt its competitor menus. A competitor or location that is
     * no longer offered falls back to the member alone, and a status shown before is fetched
     * again.
     */
    public void updateCompetitorMenusAndRefresh() {
        // The |= loop sets the flag if any option matches; for example competitor 2 with options 0
        // and 1 leaves it false, and the selection is reset to 0 below.
        boolean competitorOffered = false;
        for (Dashboard.DashboardCompetitorOption option : Dashboard.get(mContext).getCompetitors()) {
            competitorOffered |= option.getCompetitor() == mSelectedCompetitor;
        }
        boolean locationOffered = false;
        for (Dashboard.DashboardCompetitorOrgLocationOption option : Dashboard.get(mContext).getCompetitorOrgLocations()) {
            // A selected location of 0 that matches no option is reset to 0, so it stays as it is.
            locationOffered |= option.getLocationId() == mSelectedCompetitorOrgLocation;
        }
        if (!competitorOffered) {
            mSelectedCompetitor = 0;
        }
        if (!locationOffered) {
            mSelectedCompetitorOrgLocation = 0;
        }
        // Refreshes only if a status has been fetched since the last initialize; if a fetch is
        // already running, fetchStatus returns at once and no refresh happens.
        if (mUpdatedDate != null) {
            fetchStatus(null);
        }
    }

    /**
     * Only one request runs at a time. With a null callback the outcome is posted as an EventBus
     * message; otherwise the callback alone hears it.
     */
    public void fetchStatus(final DashboardStatusCallbackInterface callback) {
        if (mGettingStatus) {
            return;
        }
        mGettingStatus = true;
        mErrorGettingStatus = null;
        // Captured so the listener can tell whether initialize ran while this request was out.
        final int generation = mGeneration;

        // One WebService is reused across fetches, and each call replaces its listener with one
        // bound to this call's callback and generation.
        if (mWebService == null) {
            mWebService = new WebService(mContext);
        }
        mWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                if (generation != mGeneration) {
                    return;
                }
                try {
                    // A missing data object or result field throws here and is handled as a
                    // failure, which zeroes the result and clears the busy flag.
                    mUserResult = new JSONObject(result).getJSONObject("data").getDouble("result");
                    mUpdatedDate = new Date();
                    mGettingStatus = false;
                } catch (Exception ex) {
                    // This calls the listener's own onDownloadFailed, so a bad answer is reported
                    // the same way as a failed download.
                    onDownloadFailed(ex);
                    return;
                }
                // State is updated before the callback runs, so the callback can read
                // getUserResult and getUpdatedDate.
                if (callback != null) {
                    callback.doneUpdatingStatus(null);
                } else {
                    EventBus.getDefault().post(new GotDashboardStatusMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                if (generation != mGeneration) {
                    return;
                }
                mErrorGettingStatus = ex;
                mGettingStatus = false;
                // The result is zeroed, but mUpdatedDate keeps the time of the last success.
                mUserResult = 0;
                if (callback != null) {
                    callback.doneUpdatingStatus(ex);
                } else {
                    EventBus.getDefault().post(new FailedToGetDashboardStatusMessage());
                }
            }
        });
        // The parameters are built at this point, so selection changes made after the call do not
        // affect this request.
        mWebService.callQummuteWebservice("/member/dashboard/status", "GET", null, parameters(), null, false, null);
    }

    /**
     * The location is sent only against the organization, and the custom period id only for
     * period 8.
     */
    private Map<String, String> parameters() {
        // A fresh map on each call, so generateShareLink can add entries without affecting
        // fetchStatus. For example, competitor 2, location 15, period 8 and custom id 4 give
        // competitor=2, location_id=15, time_period=8 and custom_time_id=4, while competitor 1
        // with location 15 sends no location_id.
        Map<String, String> params = new HashMap<>();
        params.put("metric", String.valueOf(mSelectedMetric));
        params.put("competitor", String.valueOf(mSelectedCompetitor));
        if (mSelectedCompetitor == 2 && mSelectedCompetitorOrgLocation > 0) {
            params.put("location_id", String.valueOf(mSelectedCompetitorOrgLocation));
        }
        params.put("time_period", String.valueOf(mSelectedTimePeriod));
        if (mSelectedTimePeriod == 8 && mSelectedCustomTimePeriodId > 0) {
            params.put("custom_time_id", String.valueOf(mSelectedCustomTimePeriodId));
        }
        return params;
    }

    /**
     * The server keeps the status chart as it stands and answers with its id; the link to it is
     * a graph of type 1.
     */
    public void generateShareLink(final DashboardStatusShareLinkCallbackInterface callback) {
        // A new WebService per call, so sharing neither waits on nor replaces the listener of a
        // running status fetch; the callback is called directly and must not be null.
        WebService webService = new WebService(mContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    // A missing chart_id throws and reaches the callback as an error with a null
                    // link.
                    int chartId = new JSONObject(result).getJSONObject("data").getInt("chart_id");
                    callback.doneGettingShareLink(Dashboard.get(mContext).shareLink(1, chartId), null);
                } catch (Exception ex) {
                    callback.doneGettingShareLink(null, ex);
                }
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                callback.doneGettingShareLink(null, ex);
            }
        });
        Map<String, String> params = parameters();
        params.put("client", String.valueOf(3));
        // Sends the result last fetched (0 after a failure), written by String.valueOf, so 0.25
        // becomes "0.25".
        params.put("result", String.valueOf(mUserResult));
        webService.callQummuteWebservice("/member/share/status", "POST", null, null, params, false, null);
    }

    /**
     * One line naming the metric, the competitor and the period shown; a part that is not on
     * the dashboard's menus is left out.
     */
    public String summary() {
        StringBuilder sb = new StringBuilder();
        for (Dashboard.DashboardMetricOption option : Dashboard.get(mContext).getMetrics()) {
            if (option.getMetric() == mSelectedMetric) {
                sb.append(option.getLabel());
            }
        }
        for (Dashboard.DashboardCompetitorOption option : Dashboard.get(mContext).getCompetitors()) {
            if (option.getCompetitor() == mSelectedCompetitor) {
                // The separator is added only when something comes before it, so a missing metric
                // leaves no leading comma; labels A, B and C give "A, B, C".
                sb.append(sb.length() > 0 ? ", " : "").append(option.getLabel());
            }
        }
        for (Dashboard.DashboardTimePeriodOption option : Dashboard.get(mContext).getStatusTimePeriods()) {
            // An option without a custom period matches on the period alone; one with a custom
            // period must also match the selected id, and the first match wins.
            if (option.getTimePeriod() == mSelectedTimePeriod && (option.getCustomTimePeriod() == null
                    || option.getCustomTimePeriod().getId() == mSelectedCustomTimePeriodId)) {
                sb.append(sb.length() > 0 ? ", " : "").append(option.getLabel());
                break;
            }
        }
        return sb.toString();
    }

    public void togglePinnedView() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        String key = PIN_KEY + User.get(mContext).getMemberId();
        // Toggling while the selection equals the pin removes all five keys; otherwise the current
        // selection overwrites any older pin.
        if (showingPinnedView()) {
            editor.remove(key + " Metric").remove(key + " Competitor").remove(key + " Location")
                    .remove(key + " Time Period").remove(key + " Custom Time Period Id");
        } else {
            editor.putInt(key + " Metric", mSelectedMetric)
                    .putInt(key + " Competitor", mSelectedCompetitor)
                    .putInt(key + " Location", mSelectedCompetitorOrgLocation)
                    .putInt(key + " Time Period", mSelectedTimePeriod)
                    .putInt(key + " Custom Time Period Id", mSelectedCustomTimePeriodId);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // showingPinnedView reflects the toggle straight away.
        editor.apply();
    }

    /**
     * True when a pin is saved for the member and the selection equals it.
     */
    public boolean showingPinnedView() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        String key = PIN_KEY + User.get(mContext).getMemberId();
        // The contains check keeps an all-default selection from matching when no pin exists,
        // since every getInt would fall back to 0.
        return settings.contains(key + " Metric")
                && settings.getInt(key + " Metric", 0) == mSelectedMetric
                && settings.getInt(key + " Competitor", 0) == mSelectedCompetitor
                && settings.getInt(key + " Location", 0) == mSelectedCompetitorOrgLocation
                && settings.getInt(key + " Time Period", 0) == mSelectedTimePeriod
                && settings.getInt(key + " Custom Time Period Id", 0) == mSelectedCustomTimePeriodId;
    }

    public int getSelectedMetric() {
        return mSelectedMetric;
    }

    public void setSelectedMetric(int selectedMetric) {
        mSelectedMetric = selectedMetric;
    }

    public int getSelectedCompetitor() {
        return mSelectedCompetitor;
    }

    public void setSelectedCompetitor(int selectedCompetitor) {
        mSelectedCompetitor = selectedCompetitor;
    }

    public int getSelectedCompetitorOrgLocation() {
        return mSelectedCompetitorOrgLocation;
    }

    public void setSelectedCompetitorOrgLocation(int selectedCompetitorOrgLocation) {
        mSelectedCompetitorOrgLocation = selectedCompetitorOrgLocation;
    }

    public int getSelectedTimePeriod() {
        return mSelectedTimePeriod;
    }

    public void setSelectedTimePeriod(int selectedTimePeriod) {
        mSelectedTimePeriod = selectedTimePeriod;
    }

    public int getSelectedCustomTimePeriodId() {
        return mSelectedCustomTimePeriodId;
    }

    public void setSelectedCustomTimePeriodId(int selectedCustomTimePeriodId) {
        mSelectedCustomTimePeriodId = selectedCustomTimePeriodId;
    }

    public double getUserResult() {
        return mUserResult;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingStatus() {
        return mGettingStatus;
    }

    public Exception getErrorGettingStatus() {
        return mErrorGettingStatus;
    }
}
