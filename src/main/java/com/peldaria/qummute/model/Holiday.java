/*
 * Holds one holiday parsed from a server JSON object: a name, an optional date given in epoch
 * milliseconds, an observed flag that defaults to true, and an icon URL passed through FormCheck.
 * The icon Drawable is transient, so it is dropped on serialization; the constructor sets the
 * generic drawable only when Branding asks for it, and otherwise it stays null until setIcon.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.peldaria.qummute.R;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class Holiday implements Serializable {
    private String mName;
    private Date mDate;
    private boolean mObserved;

    private String mIconUrl;
    /**
     * Not serialized, so after deserialization this is null even if the constructor had set it.
     */
    private transient Drawable mIcon;

    public Holiday(Context context, JSONObject json) {
        saveHolidayFromJSONObject(json);
        if(Branding.get(context).isUseGenericHolidayIcon()) {
            mIcon = ContextCompat.getDrawable(context, R.drawable.ic_holiday_dark_qummute_20dp);
        }
    }

    /**
     * A null object changes nothing. The name and observed flag are always overwritten, but a
     * missing or non-positive date such as "date": 0 keeps the previous mDate, and a null icon
     * string keeps the previous mIconUrl.
     */
    public void saveHolidayFromJSONObject(JSONObject holidayJSONObject) {
        if (holidayJSONObject != null) {
            mName = WebService.optString(holidayJSONObject, "name");
            if (holidayJSONObject.has("date")) {
                long dateMs = holidayJSONObject.optLong("date", 0);
                if(dateMs > 0) {
                    mDate = new Date(dateMs);
                }
            }
            mObserved = holidayJSONObject.optBoolean("observed", true);

            String url = WebService.optString(holidayJSONObject, "icon");
            if (url != null) {
                mIconUrl = FormCheck.checkUrlStringForQummuteServer(url);
            }
        }
    }

    // Default Getters and Setters:

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public boolean isObserved() {
        return mObserved;
    }

    public void setObserved(boolean observed) {
        mObserved = observed;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }
}
