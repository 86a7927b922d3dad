package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MeModelsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Context context;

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
        assertTrue(stub.await(Vehicles.AddedVehicleMessage.class, Vehicles.SetPrimaryVehicleMessage.class)
                instanceof Vehicles.SetPrimaryVehicleMessage);
        assertTrue(civic.isPrimary());
        assertFalse(Vehicles.get().getVehicles().get(0).isPrimary());

        Vehicles.get().refreshVehicles(context);
        stub.await(Vehicles.GotVehiclesMessage.class);
        assertEquals("Blue Civic", Vehicles.get().getVehicles().get(1).getName());
        assertTrue(Vehicles.get().getVehicles().get(1).isPrimary());

        Vehicles.get().deleteVehicle(context, Vehicles.get().getVehicles().get(1));
        stub.await(Vehicles.DeletedVehicleMessage.class);
        assertEquals(1, Vehicles.get().getVehicles().size());
    }

    @Test
    public void signedOutFetchesFailAndKeepTheError() throws Exception {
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
    public void overlappingCustomSchedulesAreRefusedWithCode509() throws Exception {
        DoNotDisturb.get().setCustom(true);
        DoNotDisturb.get().getCustomSchedules().clear();
        for (int start : new int[]{1320, 1380}) {
            DoNotDisturbSchedule schedule = new DoNotDisturbSchedule();
            schedule.setStartTime(start);
            schedule.setEndTime(300);
            schedule.setDays(Arrays.asList(1, 2));
            DoNotDisturb.get().getCustomSchedules().add(schedule);
        }
        AtomicReference<Exception> error = new AtomicReference<>();
        DoNotDisturb.get().saveDoNotDisturb(context, e -> {
            error.set(e);
            EventBus.getDefault().post("saved");
        });
        stub.await(String.class);
        assertNotNull(error.get());
        assertEquals(509, DoNotDisturb.get().getSaveDoNotDisturbErrorCode());

        DoNotDisturb.get().getCustomSchedules().remove(1);
        DoNotDisturb.get().saveDoNotDisturb(context, e -> {
            error.set(e);
            EventBus.getDefault().post("saved");
        });
        stub.await(String.class);
        assertNull(error.get());
        DoNotDisturb.get().fetchDoNotDisturb(context, null);
        stub.await(DoNotDisturb.GotVerifiedTripsDoNotDisturbMessage.class);
        assertTrue(DoNotDisturb.get().isCustom());
        assertEquals(1320, DoNotDisturb.get().getCustomSchedules().get(0).getStartTime());
    }

    @Test
    public void aSpanPastMidnightBelongsToTheDayItStarted() {
        DoNotDisturbSchedule monday = new DoNotDisturbSchedule();
        monday.setStartTime(1320);
        monday.setEndTime(300);
        monday.setDays(Arrays.asList(1));
        assertTrue(monday.covers(1, 1400));
        assertTrue(monday.covers(2, 100));
        assertFalse(monday.covers(1, 100));
        assertFalse(monday.covers(2, 1400));
    }

    @Test
    public void theEPALookupNarrowsToOneVehicleAndItsMPG() throws Exception {
        EPAVehicles epa = EPAVehicles.get();
        epa.fetchYears();
        stub.await(EPAVehicles.GotEPAVehicleYearsMessage.class);
        assertEquals(Arrays.asList("2023", "2024"), epa.getYears());
        epa.fetchMakes("2024");
        stub.await(EPAVehicles.GotEPAVehicleMakesMessage.class);
        assertEquals(Arrays.asList("Honda", "Toyota"), epa.getMakes());
        epa.fetchOptions("2024", "Honda", "Civic");
        stub.await(EPAVehicles.GotEPAVehicleOptionsMessage.class);
        int manual = epa.positionForOptions("Man 6-spd, 4 cyl, 1.5 L, Turbo");
        assertEquals("41002", epa.getVehicleIds().get(manual));
        epa.fetchDetailsForVehicle(epa.getVehicleIds().get(manual));
        stub.await(EPAVehicles.GotEPAVehicleDetailsMessage.class);
        assertEquals(33f, epa.getVehicleMPG(), 0.01);

        epa.fetchDetailsForVehicle("0");
        stub.await(EPAVehicles.FailedToGetEPAVehicleDetailsMessage.class);
    }

    @Test
    public void theStatusIsTheMembersShareAmongTheCompetitors() throws Exception {
        DashboardStatus status = DashboardStatus.get(context);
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
        assertEquals(8, periods.get(0).getTimePeriod());
        assertEquals("Spring Challenge", Dashboard.get(context).customTimePeriodName(1));
        assertEquals(9, periods.get(periods.size() - 1).getTimePeriod());
        assertEquals(4, Dashboard.get(context).getDistanceAnalogies().size());

        DashboardActivity activity = DashboardActivity.get(context);
        activity.setSelectedChart(11);
        activity.setSelectedMetric(0);
        activity.fetchData(null);
        stub.await(DashboardActivity.GotDashboardActivityTripsByModeMessage.class);
        assertEquals(28, activity.getTotalTripsByMode());

        activity.setSelectedMetric(6);
        activity.setSelectedTimePeriod(2);
        activity.fetchData(null);
        stub.await(DashboardActivity.GotDashboardActivityTripsOverTimeMessage.class);
        assertEquals(7, activity.getTripsOverTime().size());
        assertEquals(2, activity.getTripsOverTime().get(0).getRecommended());
    }
}
