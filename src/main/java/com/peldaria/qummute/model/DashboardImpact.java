/*
 * Keeps one shared copy of the member's dashboard impact figures, fetches them from the web
 * service for the selected time period and turns each value into a localized analogy string. A
 * single reused WebService listener handles every reply: it replaces the impact list, then calls
 * the callback passed to fetchImpact or, when none was passed, posts GotDashboardImpactMessage or
 * FailedToGetDashboardImpactsMessage on EventBus. EventBus messages about dashboard members and
 * trips drive resets and refetches. A pinned time period is stored per member id in the default
 * SharedPreferences and becomes the selected period when loaded. Distance analogies, custom period
 * names and share links come from the Dashboard singleton.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.peldaria.qummute.R;
import com.peldaria.qummute.view.Format;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardImpact {

    /**
     * Created on the first fetchImpact and reused by every later fetch, so its listener is
     * attached only once.
     */
    private transient WebService mWebService;

    /**
     * Read by the listener when a reply arrives, not when the request is sent, so it always
     * belongs to the request that set mGettingImpact.
     */
    private transient DashboardImpactCallbackInterface mImpactCallback;

    private static DashboardImpact sDashboardImpact;

    /**
     * 9 is the period that summary labels with impacts_time_period_all.
     */
    public final int DEFAULT_DASHBOARD_IMPACT_TIME_PERIOD = 9;

    private int mSelectedTimePeriod;
    private int mSelectedCustomTimePeriodId;
    private List<DashboardImpactResult> mImpacts;
    private Date mUpdatedDate;
    /**
     * Set while a fetch is pending; fetchImpact returns early while it is true, and both the
     * success and failure paths clear it.
     */
    private boolean mGettingImpact;
    private Exception mErrorGettingImpact;
    /**
     * True only after a stored pin was loaded or a new one saved; showingPinnedView also needs the
     * current selection to match the pinned values.
     */
    private boolean mPinnedView;
    private int mPinnedTimePeriod;
    private int mPinnedCustomTimePeriodId;
    private final Context mContext;

    /**
     * Registers with the default EventBus before initialize runs, so the subscriber methods below
     * start receiving messages as soon as the instance exists.
     */
    private DashboardImpact(Context context) {

        EventBus.getDefault().register(this);

        // Holding the application context rather than the caller's keeps the long-lived singleton
        // from retaining an Activity.
        mContext = context.getApplicationContext();

        initialize();
    }

    /**
     * The first call creates the instance; later calls return it and ignore their context
     * argument.
     */
    public static DashboardImpact get(Context context) {

        if (sDashboardImpact == null) {
            sDashboardImpact = new DashboardImpact(context);
        }

        return sDashboardImpact;
    }

    /**
     * Runs on the main thread; a member change resets the selection and reloads the pin, because
     * the pin keys include the member id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDashboardMemberChanged(Dashboard.DashboardMemberChanged message) {

        initialize();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDashboardMessage(Dashboard.FailedToGetDashboardMessage message) {

        initialize();
    }

    /**
     * Each trip and calendar message below goes through tripsChanged, so any of them can trigger a
     * refetch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripMessage(Trip.PostedTripMessage message) {

        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage message){

        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message) {

        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripProfileMessage(TripProfiles.DeletedTripProfileMessage message) {

        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddedSyncedTripsMessage(TripSyncSettings.AddedSyncedTripsMessage message) {

        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedHolidayDayOffMessage(TripsCalendar.UpdatedHolidayDayOffMessage message) {

        tripsChanged();
    }

    /**
     * Resets selection, status and pin fields, fills the list with zero-valued defaults, then
     * restores the pin for a logged-in member or removes the stored one otherwise.
     */
    private void initialize() {

        mSelectedTimePeriod = DEFAULT_DASHBOARD_IMPACT_TIME_PERIOD;
        mSelectedCustomTimePeriodId = 0;
        mUpdatedDate = null;
        mGettingImpact = false;
        mErrorGettingImpact = null;

        mPinnedView = false;
        mPinnedTimePeriod = DEFAULT_DASHBOARD_IMPACT_TIME_PERIOD;
        mPinnedCustomTimePeriodId = 0;

        mImpacts = new ArrayList<>();

        setDefaultImpacts();

        // loadPinnedView copies a stored pin into the selected period, so it must run after the
        // selection defaults above or they would overwrite it.
        if(User.get(mContext).isLoggedIn()) {
            loadPinnedView();
        }
        else {
            clearPinnedView();
        }
    }

    /**
     * Refetches only once the Dashboard has loaded without error; the null callback routes the
     * result to EventBus messages.
     */
    private void tripsChanged() {

        if(Dashboard.get(mContext).getUpdatedDate() != null && Dashboard.get(mContext).getErrorGettingDashboard() == null) {
            fetchImpact(null);
        }
    }

    /**
     * One zero-valued entry for each of the five impact types, sorted the same way as fetched
     * results, so the list has a full set of rows before any fetch succeeds and after any failure.
     */
    private void setDefaultImpacts() {

        List<DashboardImpactResult> impacts = new ArrayList<>();

        impacts.add(new DashboardImpactResult(31, 0, sortOrder(31)));
        impacts.add(new DashboardImpactResult(32, 0, sortOrder(32)));
        impacts.add(new DashboardImpactResult(33, 0, sortOrder(33)));
        impacts.add(new DashboardImpactResult(34, 0, sortOrder(34)));
        impacts.add(new DashboardImpactResult(35, 0, sortOrder(35)));

        impacts.sort(Comparators.DashboardImpactResultComparator);

        mImpacts = impacts;
    }

    /**
     * Sends a GET for the selected period; the result lands in mImpacts and is reported through
     * the given callback, or through EventBus when callback is null.
     */
    public void fetchImpact(final DashboardImpactCallbackInterface callback) {

        // A call arriving while a request is pending is dropped, including its callback; only the
        // pending request's callback or EventBus message reports the outcome.
        if (mGettingImpact) {
            return;
        }

        Context context = mContext;

        if (context == null) {
            return;
        }

        mGettingImpact = true;
        mErrorGettingImpact = null;
        // Stored in a field because the listener, built once, cannot capture each call's callback.
        mImpactCallback = callback;

        if (mWebService == null) {

            mWebService = new WebService(context);

            mWebService.setDownloadListener(new WebService.DownloadListener() {

                @Override
                public void onDownloadComplete(String output) {

                    try {
                        // Create the JSONObject
                        JSONObject outputJSONObject = new JSONObject(output);

                        JSONArray tempArray = outputJSONObject.optJSONArray("data");

                        List<DashboardImpactResult> impacts = new ArrayList<>();

                        if (tempArray != null && tempArray.length() > 0) {

                            for (int i = 0; i < tempArray.length(); i++) {

                                // A non-object entry makes this cast throw, and the catch below
                                // turns that into a failed fetch.
                                JSONObject object = (JSONObject) tempArray.get(i);

                                if (object != null) {

                                    // Missing keys fall back to -1; an impact of -1 gets sort
                                    // order 0 from sortOrder.
                                    int impact = object.optInt("impact", -1);
                                    double value = object.optDouble("value", -1);

                                    int order = sortOrder(impact);

                                    impacts.add(new DashboardImpactResult(impact, value, order));
                                }
                            }
                        }

                        impacts.sort(Comparators.DashboardImpactResultComparator);

                        mUpdatedDate = new Date();
                        mErrorGettingImpact = null;
                        // The list is replaced only after parsing finishes, so a parse error
                        // leaves the earlier list until failedToGetImpact swaps in defaults.
                        mImpacts = impacts;
                        mGettingImpact = false;

                        if (mImpactCallback != null) {

                            mImpactCallback.doneUpdatingImpact(null);
                        }
                        else {

                            EventBus.getDefault().post(new GotDashboardImpactMessage());
                        }
                    }
                    catch (Exception e) {

                        // Any parse error counts as a failure, with the same reporting as a
                        // network failure.
                        failedToGetImpact(e, mImpactCallback);
                    }
                }

                @Override
                public void onDownloadFailed(Exception exception) {

                    failedToGetImpact(exception, mImpactCallback);
                }
            });
        }

        // Build the map of parameters
        Map<String, String> params = new HashMap<>();

        params.put("time_period", String.valueOf(mSelectedTimePeriod));

        // The custom period id is sent only for period 8, the one that summary names from a custom
        // time period, and only when an id has been chosen.
        if (mSelectedTimePeriod == 8 &&
                mSelectedCustomTimePeriodId > 0) {

            params.put("custom_time_id", String.valueOf(mSelectedCustomTimePeriodId));
        }

        mWebService.callQummuteWebservice("/member/dashboard/impacts", "GET",
                null, params, null, false,
                null);
    }

    /**
     * Records the error, clears the pending flag and resets the impacts to zero-valued defaults,
     * so readers see zeros rather than stale figures from an earlier fetch.
     */
    private void failedToGetImpact(Exception exception, final DashboardImpactCallbackInterface callback) {

        mErrorGettingImpact = exception;
        mGettingImpact = false;

        setDefaultImpacts();

        if(callback != null) {

            callback.doneUpdatingImpact(exception);
        }
        else {

            EventBus.getDefault().post(new FailedToGetDashboardImpactsMessage());
        }
    }

    /**
     * Each call makes its own WebService, so share requests do not clash with fetchImpact's shared
     * listener. The callback gets either a link or an exception, never both.
     */
    public void generateShareLink(final DashboardImpactShareLinkCallbackInterface callback) {

        WebService webService = new WebService(mContext);

        webService.setDownloadListener(new WebService.DownloadListener() {

            @Override
            public void onDownloadComplete(String output) {

                try {
                    // Create the JSONObject
                    JSONObject outputJSONObject = new JSONObject(output);

                    JSONObject tempObject = outputJSONObject.optJSONObject("data");

                    if (tempObject != null) {

                        int chartId = tempObject.optInt("chart_id", -1);

                        // A missing chart_id becomes -1 and is still passed to
                        // Dashboard.shareLink.
                        String shareLink = Dashboard.get(mContext).shareLink(3, chartId);

                        callback.doneGettingShareLink(shareLink, null);
                    }
                    else {

                        // A reply without a data object is reported as a plain Exception with no
                        // message.
                        callback.doneGettingShareLink(null, new Exception());
                    }
                }
                catch (Exception e) {

                    callback.doneGettingShareLink(null, e);
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {

                callback.doneGettingShareLink(null, exception);
            }
        });

        // Build the map of parameters
        Map<String, String> params = new HashMap<>();
        params.put("client", String.valueOf(3));
        params.put("time_period", String.valueOf(mSelectedTimePeriod));

        if (mSelectedTimePeriod == 8 && mSelectedCustomTimePeriodId > 0) {

            params.put("custom_time_id", String.valueOf(mSelectedCustomTimePeriodId));
        }

        // Posts the impacts in their current sorted order as indexed form fields; for example, the
        // first entry becomes impact_data[0][impact] and impact_data[0][value].
        for(int i = 0; i < mImpacts.size(); i++) {

            DashboardImpactResult impactResult = mImpacts.get(i);

            params.put("impact_data[" + i + "][impact]", String.valueOf(impactResult.getImpact()));
            params.put("impact_data[" + i + "][value]", String.valueOf(impactResult.getValue()));
        }

        webService.callQummuteWebservice("/member/share/impact", "POST",
                null, null, params, false,
                null);
    }

    /**
     * If a pin exists but the selection differs from it, this saves the current selection as the
     * new pin instead of clearing the old one.
     */
    public void togglePinnedView() {

        if (showingPinnedView()) {

            clearPinnedView();
        }
        else {

            savePinnedView();
        }
    }

    /**
     * The pinned period and custom id are keyed by member id. The custom id is read only when the
     * pinned period is 8 and is set to 0 otherwise.
     */
    public void loadPinnedView() {

        if (mContext != null) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

            if (settings != null) {

                if (settings.contains("User Default Key Dashboard Impact Time Period" + User.get(mContext).getMemberId())) {

                    // Load object from SharedPreferences
                    mPinnedTimePeriod = settings.getInt("User Default Key Dashboard Impact Time Period" + User.get(mContext).getMemberId(), mPinnedTimePeriod);

                    if (mPinnedTimePeriod == 8) {

                        mPinnedCustomTimePeriodId = settings.getInt("User Default Key Dashboard Impact Custom Time Period Id" + User.get(mContext).getMemberId(), mPinnedCustomTimePeriodId);
                    }
                    else {

                        mPinnedCustomTimePeriodId = 0;
                    }

                    mPinnedView = true;
                }
            }

            // Checks the field rather than the preference, so a pin already held in memory is also
            // copied into the selection.
            if (mPinnedView) {

                mSelectedTimePeriod = mPinnedTimePeriod;
                mSelectedCustomTimePeriodId = mPinnedCustomTimePeriodId;
            }
        }
    }

    /**
     * Copies the selection into the pin and writes both keys with apply, which returns before the
     * write reaches disk.
     */
    public void savePinnedView() {

        if (mContext != null) {

            mPinnedView = true;

            mPinnedTimePeriod = mSelectedTimePeriod;
            mPinnedCustomTimePeriodId = mSelectedCustomTimePeriodId;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

            if (settings != null) {

                // Save object to SharedPreferences
                settings.edit()
                        .putInt("User Default Key Dashboard Impact Time Period" + User.get(mContext).getMemberId(), mPinnedTimePeriod)
                        .putInt("User Default Key Dashboard Impact Custom Time Period Id" + User.get(mContext).getMemberId(), mPinnedCustomTimePeriodId)
                        .apply();
            }
        }
    }

    /**
     * Removes the stored keys and drops the flag but leaves the selected period as it is.
     */
    public void clearPinnedView() {

        if (mContext != null) {

            mPinnedView = false;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

            if (settings != null) {

                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {

                    if (settings.contains("User Default Key Dashboard Impact Time Period" + User.get(mContext).getMemberId())) {

                        // Remove object from SharedPreferences
                        editor.remove("User Default Key Dashboard Impact Time Period" + User.get(mContext).getMemberId());
                    }

                    if (settings.contains("User Default Key Dashboard Impact Custom Time Period Id" + User.get(mContext).getMemberId())) {

                        editor.remove("User Default Key Dashboard Impact Custom Time Period Id" + User.get(mContext).getMemberId());
                    }

                    editor.apply();
                }
            }
        }
    }

    /**
     * For example, with period 8 pinned under custom id 4, selecting custom id 5 makes this false
     * even though a pin exists.
     */
    public boolean showingPinnedView() {

        return mPinnedView && mSelectedTimePeriod == mPinnedTimePeriod && mSelectedCustomTimePeriodId == mPinnedCustomTimePeriodId;
    }

    /**
     * Unknown period codes, such as 1, give an empty string. Period 8 inserts the custom period
     * name that Dashboard looks up by id.
     */
    public String summary() {

        switch (mSelectedTimePeriod) {

            case 2:
                return mContext.getString(R.string.impacts_time_period_this_week);
            case 3:
                return mContext.getString(R.string.impacts_time_period_this_month);
            case 4:
                return mContext.getString(R.string.impacts_time_period_this_quarter);
            case 5:
                return mContext.getString(R.string.impacts_time_period_this_year);
            case 6:
                return mContext.getString(R.string.impacts_time_period_rolling_thirty_day);
            case 7:
                return mContext.getString(R.string.impacts_time_period_rolling_twelve_month);
            case 8:
                return mContext.getString(R.string.impacts_time_period_custom, Dashboard.get(mContext).customTimePeriodName(mSelectedCustomTimePeriodId));
            case 9:
                return mContext.getString(R.string.impacts_time_period_all);
            default:
                return "";
        }
    }

    /**
     * Returns an empty string for an unknown type or when a value is too small for any analogy.
     */
    public String analogy(int impactType, double value) {

        switch (impactType) {

            case 31:
                return caloriesAnalogy(value);
            case 32:
                return emissionsAnalogy(value);
            case 33:
                return gasAnalogy(value);
            case 34:
                return milesAnalogy(value);
            case 35:
                return moneyAnalogy(value);
            default:
                return "";
        }
    }

    /**
     * Uses the raw value as the distance; a place pair is shown only when both names are present,
     * with a count only when times exceeds 1.
     */
    private String milesAnalogy(double value) {

        String result = "";

        DashboardPlaceAnalogy dashboardPlaceAnalogy = placeByDistance(34, value);

        if (!dashboardPlaceAnalogy.getPlaceA().isEmpty()) {

            if (!dashboardPlaceAnalogy.getPlaceB().isEmpty()) {

                if (dashboardPlaceAnalogy.getTimes() > 1) {

                    result = mContext.getString(R.string.miles_analogy_a_times, dashboardPlaceAnalogy.getPlaceA(), dashboardPlaceAnalogy.getPlaceB(), Format.get().integer(dashboardPlaceAnalogy.getTimes()));
                }
                else {

                    result = mContext.getString(R.string.miles_analogy_a, dashboardPlaceAnalogy.getPlaceA(), dashboardPlaceAnalogy.getPlaceB());
                }
            }
            else {

                result = dashboardPlaceAnalogy.getPlaceA();
            }
        }

        return result;
    }

    /**
     * Values under 50 give no analogy. For example, 120 gives times 2 and the counted string; 50
     * up to 99.99 gives times 1 and the single string.
     */
    private String emissionsAnalogy(double value) {

        String result = "";

        if (!(value < 50.0)) {

            int times = (int) Math.max(value / 50.0, 1);

            if (times > 1) {

                result = mContext.getString(R.string.emissions_analogy_a_times, Format.get().integer(times));
            }
            else {

                result = mContext.getString(R.string.emissions_analogy_a);
            }
        }

        return result;
    }

    private String gasAnalogy(double value) {

        String result = "";

        // Same scheme with a step of 14; for example, 30 gives times 2 and 20 gives the single
        // string.
        if (!(value < 14.0)) {

            int times = (int) Math.max(value / 14.0, 1);

            if (times > 1) {

                result = mContext.getString(R.string.gas_analogy_a_times, Format.get().integer(times));
            }
            else {

                result = mContext.getString(R.string.gas_analogy_a);
            }
        }

        return result;
    }

    /**
     * Follows the code comment's 55 calories per mile, so 550 calories becomes 10 miles before the
     * place lookup.
     */
    private String caloriesAnalogy(double value) {

        String result = "";

        // First convert calories to miles by 55 calories per mile
        double miles = value / 55.0;

        DashboardPlaceAnalogy dashboardPlaceAnalogy = placeByDistance(6, miles);

        if (!dashboardPlaceAnalogy.getPlaceA().isEmpty()) {

            if (!dashboardPlaceAnalogy.getPlaceB().isEmpty()) {

                if (dashboardPlaceAnalogy.getTimes() > 1) {

                    result = mContext.getString(R.string.calories_analogy_a_times, dashboardPlaceAnalogy.getPlaceA(), dashboardPlaceAnalogy.getPlaceB(), Format.get().integer(dashboardPlaceAnalogy.getTimes()));
                }
                else {

                    result = mContext.getString(R.string.calories_analogy_a, dashboardPlaceAnalogy.getPlaceA(), dashboardPlaceAnalogy.getPlaceB());
                }
            }
            else {

                result = dashboardPlaceAnalogy.getPlaceA();
            }
        }
        else if (miles > 5.0) {

            // Used when no place analogy fits but the converted distance is over 5 miles.
            result = mContext.getString(R.string.calories_analogy_b, Format.get().numberWithSignificantDigits(miles, 0));
        }

        return result;
    }

    private String moneyAnalogy(double value) {

        String result = "";

        // Thresholds are checked in ascending order, so each value lands in the first band it is
        // below; for example, 75 is under 100 and gives money_analogy_b.
        if (value < 5.0) {

            // Do nothing
        } else if (value < 10.0) {

            result = mContext.getString(R.string.money_analogy_a);
        } else if (value < 50.0) {

            result = mContext.getString(R.string.money_analogy_h);
        } else if (value < 100.0) {

            result = mContext.getString(R.string.money_analogy_b);
        } else if (value < 200.0) {

            result = mContext.getString(R.string.money_analogy_f);
        } else if (value < 500.0) {

            result = mContext.getString(R.string.money_analogy_i);
        } else if (value < 1000.0) {

            result = mContext.getString(R.string.money_analogy_c);
        } else if (value < 5000.0) {

            result = mContext.getString(R.string.money_analogy_j);
        } else if (value < 10000.0) {

            result = mContext.getString(R.string.money_analogy_d);
        } else if (value < 15000.0) {

            result = mContext.getString(R.string.money_analogy_e);
        } else if (value < 20000.0) {

            result = mContext.getString(R.string.money_analogy_g);
        } else {

            result = mContext.getString(R.string.money_analogy_k);
        }

        return result;
    }

    /**
     * Returns empty place names when nothing fits; times is still filled in, but callers use it
     * only when both names are present.
     */
    private DashboardPlaceAnalogy placeByDistance(int impactType, double value) {

        String placeA = "";
        String placeB = "";

        int times = 0;

        // Over 10000 the count is whole steps of 10000; for example, 25000 gives times 2. Type 6,
        // which caloriesAnalogy passes, picks the places_analogy_a strings and any other type the
        // places_analogy_b strings.
        if (value > 10000.0) {

            times = (int) Math.max(value / 10000.0, 1);

            if (impactType == 6) {

                if (times > 1) {

                    placeA = mContext.getString(R.string.places_analogy_a_times, Format.get().integer(times));
                }
                else {

                    placeA = mContext.getString(R.string.places_analogy_a);
                }
            }
            else {

                if (times > 1) {

                    placeA = mContext.getString(R.string.places_analogy_b_times, Format.get().integer(times));
                }
                else {

                    placeA = mContext.getString(R.string.places_analogy_b);
                }
            }
        }
        else {

            if (!Dashboard.get(mContext).getDistanceAnalogies().isEmpty()) {

                // The first entry sets the repeat interval, so the list is expected longest first;
                // the nearest-match loop below relies on the same order.
                double interval = Dashboard.get(mContext).getDistanceAnalogies().get(0).getDistance();

                // For example, with an interval of 3000, a value of 7000 gives times 2 and is cut
                // to 4000 below; 2500 gives times 1 and stays as it is.
                times = (int) Math.max(value / interval, 1);

                // Subtract the number of intervals from distance to find closest distance analogy
                // relative to max distance interval
                if (times > 1) {

                    // Subtract one since we already have one analogy from max distance interval
                    value -= (interval * (times - 1));
                }

                // Find the closest distance analogy
                for (int i = 0; i < Dashboard.get(mContext).getDistanceAnalogies().size(); i++) {

                    // Each analogy shorter than the value becomes a candidate. It is compared with
                    // the previous entry, whichever lies nearer the value is chosen, and the
                    // search stops.
                    Dashboard.DashboardDistanceAnalogy analogy = Dashboard.get(mContext).getDistanceAnalogies().get(i);

                    if (value > analogy.getDistance()) {

                        if (i > 0) {

                            Dashboard.DashboardDistanceAnalogy previousAnalogy = Dashboard.get(mContext).getDistanceAnalogies().get(i - 1);

                            // For example, with entries 3000, 1000 and 200 and a value of 1800,
                            // 1000 is the first shorter entry; 800 is less than 1200, so 1000
                            // wins. At 2500 the gap to 1000 is 1500, which is not below 500, so
                            // 3000 is chosen.
                            if ((value - analogy.getDistance()) < (previousAnalogy.getDistance() - value)) {

                                placeA = analogy.getPlaceA();
                                placeB = analogy.getPlaceB();
                                break;
                            }
                            else {

                                placeA = previousAnalogy.getPlaceA();
                                placeB = previousAnalogy.getPlaceB();
                                break;
                            }
                        }
                        else {

                            // A match at index 0 does not stop the loop; the next shorter entry
                            // always yields to this one through the comparison above, since this
                            // entry then sits below the value.
                            placeA = analogy.getPlaceA();
                            placeB = analogy.getPlaceB();
                        }
                    }
                }
            }
        }

        return new DashboardPlaceAnalogy(placeA, placeB, times);
    }

    public int getSelectedTimePeriod() {

        return mSelectedTimePeriod;
    }

    public void setSelectedTimePeriod(int timePeriod) {

        mSelectedTimePeriod = timePeriod;
    }

    public int getSelectedCustomTimePeriodId() {

        return mSelectedCustomTimePeriodId;
    }

    public void setSelectedCustomTimePeriodId(int customTimePeriodId) {

        mSelectedCustomTimePeriodId = customTimePeriodId;
    }

    public List<DashboardImpactResult> getImpacts() {

        return mImpacts;
    }

    public Date getUpdatedDate() {

        return mUpdatedDate;
    }

    public boolean isGettingImpact() {

        return mGettingImpact;
    }

    public Exception getErrorGettingImpact() {

        return mErrorGettingImpact;
    }

    /**
     * Gives each known impact type a fixed order key; unknown types get 0. The direction of the
     * sort is set by the comparator in Comparators.
     */
    private int sortOrder(int impact) {

        switch (impact) {

            case 31:
                return 4;
            case 32:
                return 3;
            case 33:
                return 2;
            case 34:
                return 1;
            case 35:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Result of placeByDistance: two place names, either of which may be empty, and a repeat
     * count.
     */
    public static class DashboardPlaceAnalogy {

        private final String mPlaceA;
        private final String mPlaceB;
        private final int mTimes;

        public DashboardPlaceAnalogy(String placeA, String placeB, int times) {

            mPlaceA = placeA;
            mPlaceB = placeB;
            mTimes = times;
        }

        public String getPlaceA() {

            return mPlaceA;
        }

        public String getPlaceB() {

            return mPlaceB;
        }

        public int getTimes() {

            return mTimes;
        }
    }

    /**
     * One impact figure with its type code, value and sort key.
     */
    public static class DashboardImpactResult {

        private int mImpact;
        private double mValue;
        private int mOrder;

        /**
         * Private, so entries are created only by this class, from defaults or parsed replies.
         */
        private DashboardImpactResult(int impact, double value, int order) {

            mImpact = impact;
            mValue = value;
            mOrder = order;
        }

        public int getImpact() {

            return mImpact;
        }

        public void setImpact(int impact) {

            mImpact = impact;
        }

        public double getValue() {

            return mValue;
        }

        public void setValue(double value) {

            mValue = value;
        }

        public int getOrder() {

            return mOrder;
        }

        public void setOrder(int order) {

            mOrder = order;
        }
    }

    /**
     * Posted only after a failed fetch made without a callback.
     */
    public static class FailedToGetDashboardImpactsMessage {

    }

    /**
     * Posted only after a successful fetch made without a callback.
     */
    public static class GotDashboardImpactMessage {

    }

    /**
     * Called once per fetch, with null on success or the error that caused the failure.
     */
    public interface DashboardImpactCallbackInterface {

        void doneUpdatingImpact(Exception exception);
    }

    public interface DashboardImpactShareLinkCallbackInterface {

        void doneGettingShareLink(String shareLink, Exception exception);
    }
}
