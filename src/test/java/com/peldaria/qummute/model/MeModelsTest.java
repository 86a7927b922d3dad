/*
 * Runs each test as the signed-in demo member against a new stub server. It checks the vehicle,
 * delete-reason, dashboard status and dashboard activity models, plus the do-not-disturb time
 * check, which needs no server. Each model call is asynchronous and is followed by a wait for its
 * done or failed message before the shared singleton state is read. The last test edits the stub's
 * stored data before fetching, so the server returns chosen values.
 */
package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MeModelsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context context;

    /**
     * Signing out first stops the local session from pointing at one the new server lacks, and the
     * awaited sign-in means every test starts with a live session.
     */
    @Before
    public void signedIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test has a new server, which knows no earlier session.
        if (User.get(context).isLoggedIn()) {
            User.get(context).signOut(context);
            stub.await(User.SignOutDoneMessage.class);
        }
        User.get(context).signInWithEmail(context, "demo@qummute.example", "commute123", null);
        stub.await(User.SignInDoneMessage.class);
    }

    @Test
    public void aFirstVehicleBecomesPrimaryInPlaceOfTheDefaultAndCanBeDeleted() throws Exception {
        Vehicles.get().refreshVehicles(context);
        stub.await(Vehicles.GotVehiclesMessage.class);
        assertEquals(1, Vehicles.get().getVehicles().size());
        assertTrue(Vehicles.get().getVehicles().get(0).isDefaultVehicle());

        Vehicle civic = new Vehicle();
        civic.setName("Blue Civic");
        civic.setYear(2024);
        civic.setMPG(36f);
        Vehicles.get().addVehicle(context, civic);
        // Both messages are accepted, but adding a first vehicle ends in the set-primary message,
        // and the default vehicle loses primary.
        assertTrue(stub.await(Vehicles.AddedVehicleMessage.class, Vehicles.SetPrimaryVehicleMessage.class)
                instanceof Vehicles.SetPrimaryVehicleMessage);
        assertTrue(civic.isPrimary());
        assertFalse(Vehicles.get().getVehicles().get(0).isPrimary());

        Vehicles.get().refreshVehicles(context);
        stub.await(Vehicles.GotVehiclesMessage.class);
        // After a refresh the added vehicle sits after the default one and is still primary on the
        // server.
        assertEquals("Blue Civic", Vehicles.get().getVehicles().get(1).getName());
        assertTrue(Vehicles.get().getVehicles().get(1).isPrimary());

        Vehicles.get().deleteVehicle(context, Vehicles.get().getVehicles().get(1));
        stub.await(Vehicles.DeletedVehicleMessage.class);
        assertEquals(1, Vehicles.get().getVehicles().size());
    }

    @Test
    public void signedOutFetchesFailAndKeepTheError() throws Exception {
        // Ends the session from setup so that these fetches run without one.
        User.get(context).signOut(context);
        stub.await(User.SignOutDoneMessage.class);

        DeleteReasons.get().refreshReasons(context);
        stub.await(DeleteReasons.FailedToGetDeleteReasonsMessage.class);
        assertNotNull(DeleteReasons.get().getErrorFetchingReasons());
        assertFalse(DeleteReasons.get().isGettingReasons());

        DashboardStatus.get(context).fetchStatus(null);
        stub.await(DashboardStatus.FailedToGetDashboardStatusMessage.class);
        assertNotNull(DashboardStatus.get(context).getErrorGettingStatus());
    }

    @Test
    public void aSpanPastMidnightBelongsToTheDayItStarted() {
        DoNotDisturbSchedule monday = new DoNotDisturbSchedule();
        // The start, 1320, is greater than the end, 300, so the span wraps. Day 1 at 1400 is after
        // the start and day 2 at 100 is before the end, so both are covered; day 1 at 100 and day
        // 2 at 1400 fall outside.
        monday.setStartTime(1320);
        monday.setEndTime(300);
        monday.setDays(Arrays.asList(1));
        assertTrue(monday.covers(1, 1400));
        assertTrue(monday.covers(2, 100));
        assertFalse(monday.covers(1, 100));
        assertFalse(monday.covers(2, 1400));
    }

    @Test
    public void theStatusIsTheMembersShareAmongTheCompetitors() throws Exception {
        DashboardStatus status = DashboardStatus.get(context);
        // Metric 6 and competitor 1 select the stub entry whose share comes out as 0.8.
        status.setSelectedMetric(6);
        status.setSelectedCompetitor(1);
        status.fetchStatus(null);
        stub.await(DashboardStatus.GotDashboardStatusMessage.class);
        assertEquals(0.8, status.getUserResult(), 0.0001);
    }

    @Test
    public void theDashboardListsCustomPeriodsFirstAndTheActivityChartFollowsTheMode() throws Exception {
        Dashboard.get(context).refreshDashboard();
        stub.await(Dashboard.GotDashboardMessage.class);
        java.util.List<Dashboard.DashboardTimePeriodOption> periods = Dashboard.get(context).getTimePeriods();
        // Custom periods come first, so period 8 heads the list and period 9 ends it.
        assertEquals(8, periods.get(0).getTimePeriod());
        assertEquals("Spring Challenge", Dashboard.get(context).customTimePeriodName(1));
        assertEquals(9, periods.get(periods.size() - 1).getTimePeriod());
        assertEquals(4, Dashboard.get(context).getDistanceAnalogies().size());

        DashboardActivity activity = DashboardActivity.get(context);
        // Chart 11 with metric 0 asks for trips by mode, and the stub's data totals 28.
        activity.setSelectedChart(11);
        activity.setSelectedMetric(0);
        activity.fetchData(null);
        stub.await(DashboardActivity.GotDashboardActivityTripsByModeMessage.class);
        assertEquals(28, activity.getTotalTripsByMode());

        // Changing the metric and period makes the same fetch return trips over time instead,
        // seven entries here.
        activity.setSelectedMetric(6);
        activity.setSelectedTimePeriod(2);
        activity.fetchData(null);
        stub.await(DashboardActivity.GotDashboardActivityTripsOverTimeMessage.class);
        assertEquals(7, activity.getTripsOverTime().size());
        assertEquals(2, activity.getTripsOverTime().get(0).getRecommended());

        // The custom period counted in weeks, more of them than get numbers: a label is its week's first day
        org.json.JSONArray weeks = new org.json.JSONArray();
        for (int week = 0; week < 7; week++)
            weeks.put(new org.json.JSONObject().put("count", week).put("recommended", 0));
        // Edits the stub's stored data for member 1 in place, putting seven results with interval
        // 1 under period 8, so the next fetch returns them.
        stub.server().data("me").getJSONObject("members").getJSONObject("1").getJSONObject("trips_over_time")
                .put("8", new org.json.JSONObject().put("interval", 1).put("results", weeks));
        activity.setSelectedTimePeriod(8);
        activity.setSelectedCustomTimePeriodId(1);
        activity.fetchData(null);
        stub.await(DashboardActivity.GotDashboardActivityTripsOverTimeMessage.class);
        // The label for index 1 should be the custom period's start, passed through
        // TimeZones.brandDate, moved seven days on and formatted as M/d in the US locale.
        java.util.Date start = TimeZones.get().brandDate(Dashboard.get(context).customTimePeriod(1).getStartDate());
        assertEquals(new java.text.SimpleDateFormat("M/d", java.util.Locale.US).format(Calendar.get().dateDaysAfter(7, start)),
                new com.peldaria.qummute.view.ChartOverTimeXAxisFormatter(context).getAxisLabel(1, null));
    }
}
