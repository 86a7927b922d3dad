/*
 * Reads one points award from a JSON object and keeps it read-only. A missing "points" value gives
 * 0.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.peldaria.qummute.R;

import java.util.Date;

import org.json.JSONObject;

/**
 * Points given to the member outside a trip, such as a bonus, with the note explaining them.
 */
public class PointsAward {
    private final Date mDate;
    private final int mPoints;
    private final String mNotes;

    public PointsAward(JSONObject o) {
        // "date" is taken as milliseconds since the epoch; a missing, zero or negative value gives
        // a null date.
        long time = o.optLong("date", 0);
        mDate = time > 0 ? new Date(time) : null;
        mPoints = o.optInt("points", 0);
        mNotes = WebService.optString(o, "notes");
    }

    /**
     * Every award returns the same points drawable, whatever its points or notes.
     */
    public Drawable getIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_metrics_points);
    }

    public Date getDate() {
        return mDate;
    }

    public int getPoints() {
        return mPoints;
    }

    public String getNotes() {
        return mNotes;
    }
}
