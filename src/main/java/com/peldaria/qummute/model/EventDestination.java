package com.peldaria.qummute.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event (type 10) or a destination (type 11) a trip can be planned to: its place, website and,
 * for an event, the dates it runs (ISO 8601 UTC "start" and "end").
 */
public class EventDestination implements Serializable {
    public static final int TYPE_EVENT = 10;
    public static final int TYPE_DESTINATION = 11;

    private final int mEventDestinationId;
    private final int mType;
    private final String mName;
    private final String mWebsite;
    private final Location mLocation;
    private final List<EventDate> mDates = new ArrayList<>();

    public EventDestination(JSONObject jsonObject) {
        mEventDestinationId = jsonObject.optInt("id", 0);
        mType = jsonObject.optInt("type", 0);
        mName = WebService.optString(jsonObject, "name");
        mWebsite = WebService.optString(jsonObject, "website");
        JSONObject location = jsonObject.optJSONObject("location");
        mLocation = location != null ? new Location(location) : null;
        JSONArray dates = jsonObject.optJSONArray("dates");
        if (dates != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (int i = 0; i < dates.length(); i++) {
                JSONObject date = dates.optJSONObject(i);
                if (date != null) {
                    try {
                        Date start = format.parse(WebService.optString(date, "start"));
                        String endString = WebService.optString(date, "end");
                        mDates.add(new EventDate(start, endString.isEmpty() ? start : format.parse(endString)));
                    } catch (ParseException e) {
                        // A date the app cannot read is left out
                    }
                }
            }
        }
    }

    /**
     * "" without dates; the day for a one-day event; otherwise the first and the last day, for
     * example "Mar 7, 2027 - Mar 9, 2027".
     */
    public String eventDatesString() {
        if (mDates.isEmpty()) {
            return "";
        }
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String first = format.format(mDates.get(0).getStartDate());
        String last = format.format(mDates.get(mDates.size() - 1).getEndDate());
        return first.equals(last) ? first : first + " - " + last;
    }

    public int getEventDestinationId() {
        return mEventDestinationId;
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public Location getLocation() {
        return mLocation;
    }

    public List<EventDate> getDates() {
        return mDates;
    }

    /** One run of an event, from its start to its end. */
    public static class EventDate implements Serializable {
        private final Date mStartDate;
        private final Date mEndDate;

        EventDate(Date startDate, Date endDate) {
            mStartDate = startDate;
            mEndDate = endDate;
        }

        public Date getStartDate() {
            return mStartDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }
    }
}
