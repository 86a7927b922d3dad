package com.peldaria.qummute.model;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date arithmetic and day and month names in the device's zone and language. Days of the week are
 * numbered from 0 (Monday) to 6 (Sunday); months from 0 (January) to 11.
 */
public class Calendar {
    private static Calendar sCalendar;

    public static Calendar get() {
        if (sCalendar == null) {
            sCalendar = new Calendar();
        }
        return sCalendar;
    }

    private Calendar() {
    }

    private static java.util.Calendar calendar(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static java.util.Calendar startOfDay(Date date) {
        java.util.Calendar calendar = calendar(date);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * The start of today.
     */
    public Date today() {
        return startOfDay(new Date()).getTime();
    }

    /**
     * Compares calendar days only: negative when the first date's day is earlier, 0 on the same
     * day, positive when later.
     */
    public int compareDates(Date date, Date otherDate) {
        return startOfDay(date).compareTo(startOfDay(otherDate));
    }

    public boolean dateSameAsDate(Date date, Date otherDate) {
        if (date == null || otherDate == null)
            return false;
        return compareDates(date, otherDate) == 0;
    }

    /**
     * Whole calendar days, so the time of day stays the same across daylight saving changes.
     */
    public Date dateDaysAfter(int days, Date date) {
        java.util.Calendar calendar = calendar(date);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public Date dateDaysBefore(int days, Date date) {
        return dateDaysAfter(-days, date);
    }

    public Date dateHoursAfter(int hours, Date date) {
        return new Date(date.getTime() + hours * 3600000L);
    }

    public Date dateSecondsBefore(long seconds, Date date) {
        return new Date(date.getTime() - seconds * 1000L);
    }

    /**
     * The date's day at the given hour and minute.
     */
    public Date dateWithHoursAndMinutes(Date date, int hours, int minutes) {
        java.util.Calendar calendar = startOfDay(date);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hours);
        calendar.set(java.util.Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * The date moved so that the device shows the wall clock time of the given zone; an unknown
     * zone leaves it as it is.
     */
    public Date dateWithTimeZoneOffset(Date date, int timeZoneId) {
        if (TimeZones.get().timeZoneWithId(timeZoneId) == null)
            return date;
        return dateHoursAfter(TimeZones.get().offsetInHoursForDate(date, timeZoneId), date);
    }

    /**
     * The Sunday on or before the date, at the start of its day.
     */
    public Date previousSunday(Date date) {
        java.util.Calendar calendar = startOfDay(date);
        int daysSinceSunday = calendar.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        calendar.add(java.util.Calendar.DAY_OF_MONTH, -daysSinceSunday);
        return calendar.getTime();
    }

    /**
     * The Saturday on or after the date, at the start of its day.
     */
    public Date nextSaturday(Date date) {
        java.util.Calendar calendar = startOfDay(date);
        int daysToSaturday = java.util.Calendar.SATURDAY - calendar.get(java.util.Calendar.DAY_OF_WEEK);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, daysToSaturday);
        return calendar.getTime();
    }

    /**
     * The earliest day a trip may be recorded for: the brand's days back before today.
     */
    public Date minRecordTripDate(Context context) {
        return dateDaysBefore(Branding.get(context).getDaysBackToRecordTrip(), today());
    }

    /**
     * The latest day a trip may be recorded for: the brand's days forward after today.
     */
    public Date maxRecordTripDate(Context context) {
        return dateDaysAfter(Branding.get(context).getDaysFwdToRecordTrip(), today());
    }

    /**
     * A trip can be edited or deleted on the days it can be recorded for.
     */
    public boolean canEditTripOnDate(Context context, Date date) {
        return date != null && compareDates(date, minRecordTripDate(context)) >= 0
                && compareDates(date, maxRecordTripDate(context)) <= 0;
    }

    /**
     * Details are shown for trips of the last 365 days and later, the span the trip calendar
     * covers.
     */
    public boolean canViewTripDetailsOnDate(Date date) {
        return date != null && compareDates(date, dateDaysBefore(365, today())) >= 0;
    }

    // Days of the week
    //-----------------

    /**
     * 0 (Monday) to 6 (Sunday).
     */
    public int dayOfWeekForDate(Date date) {
        return (calendar(date).get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private static String weekdayName(int day, boolean shortName) {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.getDefault());
        String[] names = shortName ? symbols.getShortWeekdays() : symbols.getWeekdays();
        // DateFormatSymbols counts from Sunday (1) to Saturday (7); Monday (0) is its 2.
        int mondayBased = ((day % 7) + 7) % 7;
        return names[mondayBased == 6 ? java.util.Calendar.SUNDAY : mondayBased + 2];
    }

    public String dayOfWeek(int day) {
        return weekdayName(day, false);
    }

    public String dayOfWeek1Letter(Context context, int day) {
        return weekdayName(day, false).substring(0, 1).toUpperCase(Locale.getDefault());
    }

    public String dayOfWeek2Letter(Context context, int day) {
        String name = weekdayName(day, false);
        return name.substring(0, Math.min(2, name.length()));
    }

    public String dayOfWeek3Letter(Context context, int day) {
        String name = weekdayName(day, true);
        return name.replace(".", "");
    }

    /**
     * The commute days, 0 (Sunday) to 6 (Saturday), as short names in week order, such as
     * "Mon, Wed, Fri".
     */
    public String daysOfWeek(Context context, List<Integer> days) {
        StringBuilder sb = new StringBuilder();
        if (days != null) {
            for (int day = 0; day < 7; day++) {
                if (days.contains(day)) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(dayOfWeek3Letter(context, (day + 6) % 7));
                }
            }
        }
        return sb.toString();
    }

    // Months and years
    //-----------------

    /**
     * 0 (January) to 11.
     */
    public int monthInt(Date date) {
        return calendar(date).get(java.util.Calendar.MONTH);
    }

    public String monthAbbreviated(int month) {
        return DateFormatSymbols.getInstance(Locale.getDefault()).getShortMonths()[month].replace(".", "");
    }

    public String monthAbbreviated(Date date) {
        return monthAbbreviated(monthInt(date));
    }

    public String month1Letter(int month) {
        return DateFormatSymbols.getInstance(Locale.getDefault()).getMonths()[month].substring(0, 1).toUpperCase(Locale.getDefault());
    }

    public int yearInt(Date date) {
        return calendar(date).get(java.util.Calendar.YEAR);
    }

    public String year(Date date) {
        return String.valueOf(yearInt(date));
    }

    /**
     * The last two digits, such as "24".
     */
    public String year2Letter(Date date) {
        return String.format(Locale.US, "%02d", yearInt(date) % 100);
    }
}
