package com.peldaria.qummute.model;

import java.util.Comparator;
import java.util.Date;

/**
 * The orders in which the model's lists are shown.
 */
public class Comparators {

    /** By label, ignoring case. */
    public static final Comparator<Dashboard.DashboardModeOption> DashboardModeOptionComparator =
            (a, b) -> String.valueOf(a.getLabel()).compareToIgnoreCase(String.valueOf(b.getLabel()));

    /** By label, ignoring case. */
    public static final Comparator<Dashboard.DashboardMetricOption> DashboardMetricOptionComparator =
            (a, b) -> String.valueOf(a.getLabel()).compareToIgnoreCase(String.valueOf(b.getLabel()));

    /** Newest custom period first; periods without a start date last. */
    public static final Comparator<Dashboard.DashboardTimePeriodOption> DashboardTimePeriodOptionComparator =
            (a, b) -> {
                Date startA = a.getCustomTimePeriod() == null ? null : a.getCustomTimePeriod().getStartDate();
                Date startB = b.getCustomTimePeriod() == null ? null : b.getCustomTimePeriod().getStartDate();
                if (startA == null || startB == null)
                    return startA == null ? (startB == null ? 0 : 1) : -1;
                return startB.compareTo(startA);
            };

    /** Longest distance first. */
    public static final Comparator<Dashboard.DashboardDistanceAnalogy> DashboardDistanceAnalogyComparator =
            (a, b) -> Double.compare(b.getDistance(), a.getDistance());

    /** By display rank (DashboardImpactResult.getOrder). */
    public static final Comparator<DashboardImpact.DashboardImpactResult> DashboardImpactResultComparator =
            (a, b) -> Integer.compare(a.getOrder(), b.getOrder());

    /** By the order the server gives each result. */
    public static final Comparator<SpecialEventResult> SpecialEventResultOrderComparator =
            (a, b) -> Integer.compare(a.getOrder(), b.getOrder());

    /** By name, ignoring case. */
    public static final Comparator<TripProfileListing> TripProfileListingNameComparator =
            (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));

    /** By participant type. */
    public static final Comparator<SpecialEventRaceCriterion> SpecialEventRaceCriterionTypeComparator =
            (a, b) -> Integer.compare(a.getType(), b.getType());
}
