/*
 * Keeps a single lazily created instance holding the activity chart selection, the last result of
 * each of two server queries, and their in-flight and error state. A caller sets the selection
 * through the setters and then calls fetchData, which picks the by-mode or over-time endpoint from
 * that selection, sends the selection as parameters, and on reply replaces the matching list or
 * records the error before telling a callback or posting an EventBus message. A member change seen
 * on the EventBus resets everything and bumps a generation number, so replies still in flight are
 * dropped. The selection can be pinned per member in the default shared preferences and is read
 * back on each reset.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.peldaria.qummute.view.Format;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The member's activity charts: for one mode (the metric) and time period, the trips (chart 11)
 * or miles (chart 10) over time, one bar per interval with the recommended goal beside it; and,
 * for trips of mode 0 or 20, the trips split by mode. The selection can be pinned per member.
 */
public class DashboardActivity {
    /**
     * Created by the first get call and never cleared here; a context passed to later calls is
     * ignored.
     */
    private static DashboardActivity sDashboardActivity;

    /**
     * The member id and a suffix such as " Metric" are appended to this prefix, so each member has
     * a separate pin.
     */
    private static final String PIN_KEY = "User Default Key Dashboard Activity ";

    /**
     * These are posted only when fetchData ran with a null callback; the by-mode pair and the
     * over-time pair tell listeners which list changed.
     */
    public static class GotDashboardActivityTripsOverTimeMessage {}
    public static class FailedToGetDashboardActivityTripsOverTimeMessage {}
    public static class GotDashboardActivityTripsByModeMessage {}
    public static class FailedToGetDashboardActivityTripsByModeMessage {}

    /**
     * Receives null on success, or the exception from the request or from parsing its reply.
     */
    public interface DashboardActivityCallbackInterface {
        void doneUpdatingActivity(Exception exception);
    }

    /**
     * Receives the link and null on success, or null and the exception.
     */
    public interface DashboardActivityShareLinkCallbackInterface {
        void doneGettingShareLink(String shareLink, Exception exception);
    }

    private final Context mContext;
    /**
     * The selection sent with every fetch and share; it changes only through the setters and
     * initialize, and changing it does not fetch by itself.
     */
    private int mSelectedMetric;
    private int mSelectedTimePeriod;
    /**
     * Sent to the server only when the time period is 8 and the id is above 0.
     */
    private int mSelectedCustomTimePeriodId;
    private int mSelectedChart;
    private boolean mSelectedChartPercentages;

    /**
     * Replaced as a whole by each successful over-time reply and never edited in place, so a list
     * a caller already holds keeps its contents.
     */
    private List<DashboardActivityTripsOverTime> mTripsOverTime;
    private int mTripsTimeInterval;
    private Date mTripsOverTimeUpdatedDate;
    private boolean mGettingTripsOverTime;
    private Exception mErrorGettingTripsOverTime;

    private List<DashboardActivityTripsByMode> mTripsByMode;
    private Date mTripsByModeUpdatedDate;
    private boolean mGettingTripsByMode;
    private Exception mErrorGettingTripsByMode;

    private transient WebService mWebService;
    /**
     * Bumped by initialize; each request keeps the value it started with and ignores its reply if
     * the value has changed. For example, a request started at 3 that finishes after a member
     * change moved the value to 4 does nothing.
     */
    private int mGeneration;

    public static DashboardActivity get(Context context) {
        if (sDashboardActivity == null) {
            sDashboardActivity = new DashboardActivity(context);
        }
        return sDashboardActivity;
    }

    /**
     * Registers with the default EventBus so onDashboardMemberChanged runs; only the application
     * context is kept.
     */
    private DashboardActivity(Context context) {
        EventBus.getDefault().register(this);
        mContext = context.getApplicationContext();
        initialize();
    }

    /**
     * On a member change this drops both lists and resets the selection to the defaults, then
     * loads the new member's pin if there is one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDashboardMemberChanged(Dashboard.DashboardMemberChanged message) {
        initialize();
    }

    /**
     * Defaults are trips of mode 0 over the last 7 days (period 2); a pin the member saved
     * overrides them.
     */
    private void initialize() {
        mSelectedMetric = 0;
        mSelectedTimePeriod = 2;
        mSelectedCustomTimePeriodId = 0;
        mSelectedChart = 11;
        mSelectedChartPercentages = false;
        // The generation is bumped and the in-flight flags are cleared together, so the new
        // member's fetch can start at once while the old reply, when it lands, is ignored.
        mGeneration++;
        mTripsOverTime = new ArrayList<>();
        mTripsTimeInterval = 0;
        mTripsOverTimeUpdatedDate = null;
        mGettingTripsOverTime = false;
        mErrorGettingTripsOverTime = null;
        mTripsByMode = new ArrayList<>();
        mTripsByModeUpdatedDate = null;
        mGettingTripsByMode = false;
        mErrorGettingTripsByMode = null;

        // The pin is read only for a logged-in member whose Metric key exists; each other key that
        // is absent falls back to the default just set.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        String key = PIN_KEY + User.get(mContext).getMemberId();
        if (User.get(mContext).isLoggedIn() && settings.contains(key + " Metric")) {
            mSelectedMetric = settings.getInt(key + " Metric", mSelectedMetric);
            mSelectedTimePeriod = settings.getInt(key + " Time Period", mSelectedTimePeriod);
            mSelectedCustomTimePeriodId = settings.getInt(key + " Custom Time Period Id", mSelectedCustomTimePeriodId);
            mSelectedChart = settings.getInt(key + " Chart", mSelectedChart);
            mSelectedChartPercentages = settings.getBoolean(key + " Percentages", mSelectedChartPercentages);
        }
    }

    /**
     * Whether the selection shows trips split by mode rather than over time.
     */
    private boolean showingTripsByMode() {
        // For example, chart 11 with metric 20 goes to the by-mode endpoint, while chart 11 with
        // metric 5, or chart 10 with metric 0, goes to the over-time one.
        return mSelectedChart == 11 && (mSelectedMetric == 0 || mSelectedMetric == 20);
    }

    /**
     * Fetches the chart the selection shows. Only one request of each kind runs at a time. With
     * a null callback the outcome is posted as that kind's EventBus message; otherwise the
     * callback alone hears it.
     */
    public void fetchData(final DashboardActivityCallbackInterface callback) {
        // The kind is fixed at call time, so changing the selection before the reply does not
        // change which list the reply fills.
        final boolean byMode = showingTripsByMode();
        // A second call while the same kind is loading returns at once without calling back, so
        // that caller hears nothing; a request of the other kind can still run alongside.
        if (byMode ? mGettingTripsByMode : mGettingTripsOverTime) {
            return;
        }
        if (byMode) {
            mGettingTripsByMode = true;
            mErrorGettingTripsByMode = null;
        } else {
            mGettingTripsOverTime = true;
            mErrorGettingTripsOverTime = null;
        }

        // Captured so the listener can tell whether a member change happened while the request was
        // out.
        final int generation = mGeneration;
        // Each call makes its own WebService, so by-mode and over-time requests keep separate
        // listeners.
        WebService webService = new WebService(mContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                // A stale reply leaves the state alone and fires neither the callback nor a
                // message.
                if (generation != mGeneration) {
                    return;
                }
                try {
                    // getJSONObject and getJSONArray throw when "data" or "results" is missing,
                    // and the catch below reports that as a failure.
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    JSONArray results = data.getJSONArray("results");
                    if (byMode) {
                        List<DashboardActivityTripsByMode> tripsByMode = new ArrayList<>();
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject object = results.getJSONObject(i);
                            // Each by-mode entry must have "mode", or the whole reply fails; a
                            // missing "count" reads as 0.
                            tripsByMode.add(new DashboardActivityTripsByMode(object.getInt("mode"), object.optInt("count", 0)));
                        }
                        // Assigned only after every entry has parsed, so one bad entry keeps the
                        // previous list intact.
                        mTripsByMode = tripsByMode;
                        mTripsByModeUpdatedDate = new Date();
                        mGettingTripsByMode = false;
                    } else {
                        List<DashboardActivityTripsOverTime> tripsOverTime = new ArrayList<>();
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject object = results.getJSONObject(i);
                            tripsOverTime.add(new DashboardActivityTripsOverTime(object.optInt("count", 0), object.optInt("recommended", 0)));
                        }
                        mTripsOverTime = tripsOverTime;
                        // A missing "interval" reads as 0.
                        mTripsTimeInterval = data.optInt("interval", 0);
                        mTripsOverTimeUpdatedDate = new Date();
                        mGettingTripsOverTime = false;
                    }
                } catch (Exception ex) {
                    // A parse error takes the same path as a network failure: the error is stored,
                    // the flag is cleared and the failure is reported once.
                    onDownloadFailed(ex);
                    return;
                }
                // The callback runs outside the try, so an exception it throws is not turned into
                // a failure report.
                if (callback != null) {
                    callback.doneUpdatingActivity(null);
                } else if (byMode) {
                    EventBus.getDefault().post(new GotDashboardActivityTripsByModeMessage());
                } else {
                    EventBus.getDefault().post(new GotDashboardActivityTripsOverTimeMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                if (generation != mGeneration) {
                    return;
                }
                if (byMode) {
                    mErrorGettingTripsByMode = ex;
                    mGettingTripsByMode = false;
                } else {
                    mErrorGettingTripsOverTime = ex;
                    mGettingTripsOverTime = false;
                }
                if (callback != null) {
                    callback.doneUpdatingActivity(ex);
                } else if (byMode) {
                    EventBus.getDefault().post(new FailedToGetDashboardActivityTripsByModeMessage());
                } else {
                    EventBus.getDefault().post(new FailedToGetDashboardActivityTripsOverTimeMessage());
                }
            }
        });
        // The parameters are built here from the selection as it stands when fetchData is called.
        webService.callQummuteWebservice(byMode ? "/member/dashboard/activity/modes" : "/member/dashboard/activity/overtime",
                "GET", null, parameters(), null, false, null);
    }

    /**
     * Builds the request fields from the selection; generateShareLink adds to the same map. For
     * example, metric 0, chart 11, period 8 and custom id 14 give mode=0, chart=11, time_period=8
     * and custom_time_id=14, while period 2 with the same id leaves custom_time_id out.
     */
    private Map<String, String> parameters() {
        Map<String, String> params = new HashMap<>();
        params.put("mode", String.valueOf(mSelectedMetric));
        params.put("chart", String.valueOf(mSelectedChart));
        params.put("time_period", String.valueOf(mSelectedTimePeriod));
        if (mSelectedTimePeriod == 8 && mSelectedCustomTimePeriodId > 0) {
            params.put("custom_time_id", String.valueOf(mSelectedCustomTimePeriodId));
        }
        return params;
    }

    /**
     * The server keeps the chart as it stands and answers with its id; the link to it is a graph
     * of type 2.
     */
    public void generateShareLink(final DashboardActivityShareLinkCallbackInterface callback) {
        // No state changes here and there is no generation check, so a reply that arrives after a
        // member change still reaches the callback; callback must not be null, because both paths
        // call it directly.
        WebService webService = new WebService(mContext);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    int chartId = new JSONObject(result).getJSONObject("data").getInt("chart_id");
                    // A reply without "data" or "chart_id" throws here and reaches the callback as
                    // a failure.
                    callback.doneGettingShareLink(Dashboard.get(mContext).shareLink(2, chartId), null);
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
        // The share adds client 3 and the percentages flag, sent as "true" or "false", to the
        // fetch fields.
        params.put("client", String.valueOf(3));
        params.put("percentages", String.valueOf(mSelectedChartPercentages));
        webService.callQummuteWebservice("/member/share/activity", "POST", null, null, params, false, null);
    }

    /**
     * Writes or clears the pin with apply, which saves in the background; it neither changes the
     * selection nor fetches. For example, with metric 20, period 2 and chart 11 both pinned and
     * selected, a call removes all five keys; if the period is changed to 5 and the method is
     * called again, the current selection is stored and replaces the old pin.
     */
    public void togglePinnedView() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        String key = PIN_KEY + User.get(mContext).getMemberId();
        if (showingPinnedView()) {
            editor.remove(key + " Metric").remove(key + " Time Period").remove(key + " Custom Time Period Id")
                    .remove(key + " Chart").remove(key + " Percentages");
        } else {
            editor.putInt(key + " Metric", mSelectedMetric)
                    .putInt(key + " Time Period", mSelectedTimePeriod)
                    .putInt(key + " Custom Time Period Id", mSelectedCustomTimePeriodId)
                    .putInt(key + " Chart", mSelectedChart)
                    .putBoolean(key + " Percentages", mSelectedChartPercentages);
        }
        editor.apply();
    }

    /**
     * True when a pin is saved for the member and the selection equals it.
     */
    public boolean showingPinnedView() {
        // The Metric key alone decides whether a pin exists; after that, all five stored values
        // must equal the selection.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        String key = PIN_KEY + User.get(mContext).getMemberId();
        return settings.contains(key + " Metric")
                && settings.getInt(key + " Metric", 0) == mSelectedMetric
                && settings.getInt(key + " Time Period", 0) == mSelectedTimePeriod
                && settings.getInt(key + " Custom Time Period Id", 0) == mSelectedCustomTimePeriodId
                && settings.getInt(key + " Chart", 0) == mSelectedChart
                && settings.getBoolean(key + " Percentages", false) == mSelectedChartPercentages;
    }

    /**
     * Sums the last by-mode reply; this is 0 before any reply and after a member change.
     */
    public int getTotalTripsByMode() {
        int total = 0;
        for (DashboardActivityTripsByMode tripsByMode : mTripsByMode) {
            total += tripsByMode.getCount();
        }
        return total;
    }

    public String getTotalTripsByModeFormatted() {
        return Format.get().integer(getTotalTripsByMode());
    }

    /**
     * Adds up the count of every bar, not the goals; an empty list gives 0.
     */
    public String getTotalTripsOverTimeFormatted() {
        int total = 0;
        for (DashboardActivityTripsOverTime tripsOverTime : mTripsOverTime) {
            total += tripsOverTime.getCount();
        }
        return Format.get().integer(total);
    }

    /**
     * What the total counts: the chart (trips or miles) of the mode, over the selected period.
     */
    public String getTripsOverTimeDescription() {
        StringBuilder sb = new StringBuilder();
        // The chart label comes first; if no chart option matches, the text starts with the mode
        // label instead.
        for (Dashboard.DashboardActivityChartOption option : Dashboard.get(mContext).getActivityCharts()) {
            if (option.getChart() == mSelectedChart) {
                sb.append(option.getLabel());
            }
        }
        String mode = legend(mSelectedMetric);
        // An empty mode label is skipped, and the comma is added only when some text comes before
        // it.
        if (!mode.isEmpty()) {
            sb.append(sb.length() > 0 ? ", " : "").append(mode);
        }
        for (Dashboard.DashboardTimePeriodOption option : Dashboard.get(mContext).getTimePeriods()) {
            // A period without a custom range matches on its number alone; a custom one must also
            // carry the selected custom id. The first match wins.
            if (option.getTimePeriod() == mSelectedTimePeriod && (option.getCustomTimePeriod() == null
                    || option.getCustomTimePeriod().getId() == mSelectedCustomTimePeriodId)) {
                sb.append(sb.length() > 0 ? ", " : "").append(option.getLabel());
                break;
            }
        }
        return sb.toString();
    }

    /**
     * What one bar counts against its goal, e.g. "3 / 5".
     */
    public String resultsPerBarMark(int barIndex) {
        // barIndex must be from 0 to one less than the size of the last over-time list, or
        // List.get throws IndexOutOfBoundsException.
        DashboardActivityTripsOverTime tripsOverTime = mTripsOverTime.get(barIndex);
        return Format.get().integer(tripsOverTime.getCount()) + " / " + Format.get().integer(tripsOverTime.getRecommended());
    }

    /**
     * Any mode number is passed straight to Dashboard's label lookup; getTripsOverTimeDescription
     * uses it for the selected metric.
     */
    public String legend(int mode) {
        return Dashboard.get(mContext).modeLabel(mode);
    }

    public int getSelectedMetric() {
        return mSelectedMetric;
    }

    /**
     * The setters change only the selection; call fetchData afterwards to load matching data.
     * showingPinnedView reflects the change at once.
     */
    public void setSelectedMetric(int selectedMetric) {
        mSelectedMetric = selectedMetric;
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

    public int getSelectedChart() {
        return mSelectedChart;
    }

    public void setSelectedChart(int selectedChart) {
        mSelectedChart = selectedChart;
    }

    public boolean isSelectedChartPercentages() {
        return mSelectedChartPercentages;
    }

    public void setSelectedChartPercentages(boolean selectedChartPercentages) {
        mSelectedChartPercentages = selectedChartPercentages;
    }

    /**
     * Returns the live reference; the next successful fetch replaces it rather than updating it.
     */
    public List<DashboardActivityTripsOverTime> getTripsOverTime() {
        return mTripsOverTime;
    }

    /**
     * The span of one bar for a custom period: 0 day, 1 week, 2 month, 3 year.
     */
    public int getTripsTimeInterval() {
        return mTripsTimeInterval;
    }

    /**
     * Null until the first successful reply, and again after a member change.
     */
    public Date getTripsOverTimeUpdatedDate() {
        return mTripsOverTimeUpdatedDate;
    }

    /**
     * True from the start of an over-time fetch until its reply or failure is handled, or until a
     * member change.
     */
    public boolean isGettingTripsOverTime() {
        return mGettingTripsOverTime;
    }

    /**
     * Cleared when a fetch of this kind starts and set only when it fails, so after a success it
     * is null.
     */
    public Exception getErrorGettingTripsOverTime() {
        return mErrorGettingTripsOverTime;
    }

    public List<DashboardActivityTripsByMode> getTripsByMode() {
        return mTripsByMode;
    }

    public Date getTripsByModeUpdatedDate() {
        return mTripsByModeUpdatedDate;
    }

    public boolean isGettingTripsByMode() {
        return mGettingTripsByMode;
    }

    public Exception getErrorGettingTripsByMode() {
        return mErrorGettingTripsByMode;
    }

    /**
     * One bar of the over-time chart: the member's count for the interval and the goal shown
     * beside it; only a reply creates these.
     */
    public static class DashboardActivityTripsOverTime {
        private final int mCount;
        private final int mRecommended;

        private DashboardActivityTripsOverTime(int count, int recommended) {
            mCount = count;
            mRecommended = recommended;
        }

        public int getCount() {
            return mCount;
        }

        public int getRecommended() {
            return mRecommended;
        }
    }

    /**
     * One slice of the by-mode chart: a mode number and its trip count.
     */
    public static class DashboardActivityTripsByMode {
        private final int mMode;
        private final int mCount;

        private DashboardActivityTripsByMode(int mode, int count) {
            mMode = mode;
            mCount = count;
        }

        public int getMode() {
            return mMode;
        }

        public int getCount() {
            return mCount;
        }
    }
}
