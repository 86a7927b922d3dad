/*
 * Turns x-axis positions of the trips-over-time chart into labels for MPAndroidChart. Each call
 * reads the selected time period, the trip count and, for period 8, the custom period's start date
 * and interval, so labels follow the current selection without rebuilding the formatter. Only
 * whole-number positions get labels; any other position, and any case that matches no rule,
 * returns an empty string.
 */
package com.peldaria.qummute.view;

import android.content.Context;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Dashboard;
import com.peldaria.qummute.model.DashboardActivity;
import com.peldaria.qummute.model.TimeZones;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChartOverTimeXAxisFormatter extends ValueFormatter {

    private final Context mContext;
    private final SimpleDateFormat mDayMonthDateFormatter;
    /**
     * Captured once at construction, so period 9 labels count back from this year for as long as
     * the formatter lives.
     */
    private final int mCurrentYear;


    public ChartOverTimeXAxisFormatter(Context pContext) {
        mContext = pContext;
        mCurrentYear = Calendar.get().yearInt(new Date());
        mDayMonthDateFormatter = new SimpleDateFormat("M/d", Locale.US);
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        // Casting and comparing back rejects fractional positions such as 2.5, which the axis can
        // ask for between entries.
        int valueInt = (int) value;
        int tripsCount = DashboardActivity.get(mContext).getTripsOverTime().size();
        if (valueInt == value) {
            switch (DashboardActivity.get(mContext).getSelectedTimePeriod()) {
                case 2:
                case 5:
                    return Calendar.get().dayOfWeek3Letter(mContext, valueInt);
                case 3:
                case 6:
                    // Labels every fifth index, shown 1-based: indices 0, 5 and 10 become 1, 6 and
                    // 11.
                    if (valueInt % 5 == 0) {
                        return Format.get().integer(valueInt + 1);
                    }
                    break;
                case 4:
                case 7:
                    return Calendar.get().month1Letter(valueInt);
                case 8:
                    Date startDate;
                    int customTimePeriodId = DashboardActivity.get(mContext).getSelectedCustomTimePeriodId();
                    // A non-positive id or a missing start date leaves the label empty.
                    if (customTimePeriodId > 0) {
                        startDate = Dashboard.get(mContext).customTimePeriod(customTimePeriodId).getStartDate();
                        if (startDate != null) {
                            startDate = TimeZones.get().brandDate(startDate);
                            // Days from one entry to the next, for the fallback labels below
                            int daysPerEntry = 1;

                            switch (DashboardActivity.get(mContext).getTripsTimeInterval()) {
                                case 0:
                                    // Show a maximum of 7 daily entries
                                    if (tripsCount <= 7) {
                                        Date labelDate = Calendar.get().dateDaysAfter(valueInt, startDate);
                                        return mDayMonthDateFormatter.format(labelDate);
                                    }
                                    // More than seven daily entries fall through with one day per
                                    // entry.
                                    break;
                                case 1:
                                    // Show a maximum of 5 weekly entries
                                    if (tripsCount <= 5) {
                                        return mContext.getString(R.string.weekNumberWithHash, String.valueOf(valueInt + 1));
                                    }
                                    daysPerEntry = 7;
                                    break;
                                case 2:
                                    // Show a maximum of 12 monthly entries
                                    if (tripsCount <= 12) {
                                        // Months are stepped as 31 days: index 3 reads the date 93
                                        // days after the start and is labelled with that date's
                                        // month.
                                        Date labelDate = Calendar.get().dateDaysAfter(valueInt * 31, startDate);
                                        int month = Calendar.get().monthInt(labelDate);
                                        if (month < 12) {
                                            // Six or fewer entries get abbreviated month names;
                                            // seven to twelve get one letter.
                                            if (tripsCount <= 6) {
                                                return Calendar.get().monthAbbreviated(month);
                                            }
                                            else {
                                                return Calendar.get().month1Letter(month);
                                            }
                                        }
                                        return "";
                                    }
                                    daysPerEntry = 31;
                                    break;
                                case 3:
                                    // Show a maximum of 5 yearly entries
                                    if (tripsCount <= 5) {
                                        // Each entry is one calendar year after the start year.
                                        return String.valueOf(Calendar.get().yearInt(startDate) + valueInt);
                                    }
                                    daysPerEntry = 365;
                                    break;
                            }

                            // If we get here, the time interval must be too small for the number of data points
                            if (tripsCount < 10 || valueInt % (tripsCount / 5) == 0) {
                                // If there are less than 10 trips, show them all
                                // If there are more than 10, calculate how many to show
                                // (if they don't add up, show none as to not be misleading)
                                Date labelDate = Calendar.get().dateDaysAfter(valueInt * daysPerEntry, startDate);
                                // The modulo branch runs only with at least 10 entries, so the
                                // step tripsCount / 5 is at least 2. With 23 weekly entries the
                                // step is 4, so indices 0, 4, 8 and so on up to 20 are labelled,
                                // index 8 with the date 56 days after the start.
                                return mDayMonthDateFormatter.format(labelDate);
                            }
                        }
                    }
                    break;
                // Index tripsCount - 1 gets the current year and each earlier index one year less.
                // With 5 entries, index 0 is four years back.
                case 9:
                    // Show years counting back to the current year
                    return String.valueOf(mCurrentYear - (tripsCount - valueInt - 1));
            }
        }
        return "";
    }
}
