package com.peldaria.qummute.view;

import android.content.Context;
import android.text.format.DateFormat;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.TimeZones;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Turns numbers, amounts, dates and names into the text the screens show. Counts group their
 * thousands ("1,234"); a method that takes a context writes its units from string resources.
 */
public class Format {

    private static Format sFormat;

    public static Format get() {
        if (sFormat == null) {
            sFormat = new Format();
        }

        return sFormat;
    }

    private Format() {
    }

    /**
     * A form field's label: the text followed by a colon, as in "Nickname:".
     */
    public static String label(String text) {
        if (text == null || text.isEmpty() || text.endsWith(":"))
            return text;
        return text + ":";
    }

    // Numbers:
    //---------

    public String integer(int value) {
        return NumberFormat.getIntegerInstance(Locale.getDefault()).format(value);
    }

    /**
     * The value rounded half up to that many decimals, trailing zeros dropped: 1234.567 with 1
     * gives "1,234.6", 0.5 with 2 gives "0.5".
     */
    public String numberWithSignificantDigits(double value, int decimals) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(Math.max(0, decimals));
        numberFormat.setMinimumFractionDigits(0);
        return numberFormat.format(BigDecimal.valueOf(value).setScale(Math.max(0, decimals), RoundingMode.HALF_UP));
    }

    public String numberWithSignificantDigits(int value, int decimals) {
        return numberWithSignificantDigits((double) value, decimals);
    }

    /**
     * A fraction as a whole percent: 0.256 gives "26%".
     */
    public String percentString(double fraction) {
        return numberWithSignificantDigits(fraction * 100, 0) + "%";
    }

    public String percentString(float fraction) {
        return percentString((double) fraction);
    }

    /**
     * 1 gives "1st", 2 "2nd", 3 "3rd", 11 "11th", 22 "22nd".
     */
    public String ordinal(int value) {
        int lastTwo = Math.abs(value) % 100;
        int last = Math.abs(value) % 10;
        String suffix = (lastTwo >= 11 && lastTwo <= 13) || last == 0 || last > 3 ? "th" : last == 1 ? "st" : last == 2 ? "nd" : "rd";
        return integer(value) + suffix;
    }

    private String count(int value, String singular, String plural) {
        return integer(value) + " " + (value == 1 ? singular : plural);
    }

    public String points(int points) {
        return count(points, "point", "points");
    }

    public String trips(int trips) {
        return count(trips, "trip", "trips");
    }

    public String rewards(int rewards) {
        return count(rewards, "reward", "rewards");
    }

    public String calories(double calories) {
        return count((int) Math.round(calories), "calorie", "calories");
    }

    // Money:
    //-------

    /**
     * Whole dollars: 1234.5 gives "$1,235".
     */
    public String moneyDollars(double dollars) {
        return "$" + numberWithSignificantDigits(dollars, 0);
    }

    /**
     * Dollars and cents: 3.5 gives "$3.50".
     */
    public String moneyDollarsCents(double dollars) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        return "$" + numberFormat.format(BigDecimal.valueOf(dollars).setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Cents count under $100 ("$12.50"); from $100 on whole dollars do ("$1,235").
     */
    public String moneySaved(double dollars) {
        return Math.abs(dollars) < 100 ? moneyDollarsCents(dollars) : moneyDollars(dollars);
    }

    // Measures:
    //----------

    /**
     * One decimal under 10, none from 10 on.
     */
    private String measure(double value) {
        return numberWithSignificantDigits(value, Math.abs(value) < 10 ? 1 : 0);
    }

    private String measure(Context context, double value, boolean units, int unitsResource) {
        return units ? context.getString(unitsResource, measure(value)) : measure(value);
    }

    public String miles(Context context, double miles, boolean units) {
        return measure(context, miles, units, R.string.format_miles);
    }

    public String gas(Context context, double gallons, boolean units) {
        return measure(context, gallons, units, R.string.format_gallons);
    }

    public String emissions(Context context, double pounds, boolean units) {
        return measure(context, pounds, units, R.string.format_emissions);
    }

    /**
     * Under a tenth of a mile in feet ("350 ft"), else in miles ("1.2 mi").
     */
    public String distance(Context context, double miles) {
        if (miles < 0.1)
            return context.getString(R.string.format_feet, integer((int) Math.round(miles * 5280)));
        return context.getString(R.string.format_miles, measure(miles));
    }

    /**
     * Seconds as hours and minutes: 3900 gives "1 hr 5 min", 600 "10 min".
     */
    public String elapsedTime(Context context, long seconds) {
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 60)
            return context.getString(R.string.format_minutes, integer((int) minutes));
        return context.getString(R.string.format_hours_minutes, integer((int) (minutes / 60)), integer((int) (minutes % 60)));
    }

    // Dates and times:
    //-----------------

    /**
     * The date alone, such as "Dec 17, 2026", in the zone with that id; -1 means the device's.
     */
    public String dateWithTimeZoneId(Date date, int timeZoneId) {
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault());
        if (timeZoneId != -1)
            dateFormat.setTimeZone(java.util.TimeZone.getTimeZone(TimeZones.get().timeZoneWithId(timeZoneId).getZoneId()));
        return dateFormat.format(date);
    }

    /**
     * Month and day in the locale's order, such as "12/17".
     */
    public String dateDDMM(Date date) {
        return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "Md"), Locale.getDefault()).format(date);
    }

    /**
     * The time of day, such as "8:30 AM".
     */
    public String time(Date date) {
        return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    /**
     * Today at that many minutes after midnight.
     */
    public Date dateFromMinutes(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * Minutes after midnight as a time of day: 510 gives "8:30 AM".
     */
    public String timeFromMinutes(int minutes) {
        return time(dateFromMinutes(minutes));
    }

    // Text:
    //------

    public String capitalizeFirstLetter(String text) {
        if (text == null || text.isEmpty())
            return text;
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public String lowercaseFirstLetter(String text) {
        if (text == null || text.isEmpty())
            return text;
        return text.substring(0, 1).toLowerCase(Locale.getDefault()) + text.substring(1);
    }

    public String capitalizeFirstLetterForAllWords(String text) {
        return capitalizeFirstLetters(Integer.MAX_VALUE, text);
    }

    /**
     * Capitalizes the first letter of the first count words: 2 and "most trips by bike" give
     * "Most Trips by bike".
     */
    public String capitalizeFirstLetters(int count, String text) {
        if (text == null)
            return null;
        StringBuilder builder = new StringBuilder(text.length());
        int words = 0;
        boolean wordStart = true;
        for (char character : text.toCharArray()) {
            if (Character.isWhitespace(character)) {
                wordStart = true;
                builder.append(character);
            } else {
                if (wordStart && words++ < count)
                    character = Character.toUpperCase(character);
                wordStart = false;
                builder.append(character);
            }
        }
        return builder.toString();
    }

    /**
     * "A", "A and B", "A, B and C".
     */
    public String combineStringsIntoSentence(Context context, List<String> strings) {
        if (strings == null || strings.isEmpty())
            return "";
        if (strings.size() == 1)
            return strings.get(0);
        String last = strings.get(strings.size() - 1);
        String rest = android.text.TextUtils.join(", ", strings.subList(0, strings.size() - 1));
        return context.getString(R.string.format_and, rest, last);
    }

    /**
     * The digits of the text alone: "(865) 555-0100" gives "8655550100".
     */
    public String numbersFromString(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /**
     * Ten digits as "(865) 555-0100", with a leading 1 as "1 (865) 555-0100"; other text is
     * returned as it is.
     */
    public String phoneNumber(String phone) {
        String digits = numbersFromString(phone);
        if (digits.length() == 11 && digits.startsWith("1"))
            return "1 " + phoneNumber(digits.substring(1));
        if (digits.length() != 10)
            return phone;
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }
}
