/*
 * Holds one day off as a date with a name and an icon that fall back lazily to default resources.
 * The context and icon are transient, so an instance restored by Java serialization has no context
 * for those fallbacks.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.peldaria.qummute.R;

import java.io.Serializable;
import java.util.Date;

public class DayOff implements Serializable {

    private transient Context mContext;
    private String mName;
    private Date mDate;
    private transient Drawable mIcon;

    public DayOff(Context context, Date date) {
        mContext = context;
        mDate = date;
    }

    /**
     * A null source leaves every field null. The getters fill in the source's defaults first, and
     * the copy shares its Date and Drawable objects.
     */
    public DayOff(DayOff dayoff) {
        if (dayoff != null) {
            mContext = dayoff.getContext();
            mName = dayoff.getName();
            mDate = dayoff.getDate();
            mIcon = dayoff.getIcon();
        }
    }

    public Context getContext() {

        return mContext;
    }

    /**
     * Needs a context the first time a null name is read; the default label is then kept in mName.
     */
    public String getName() {

        if (mName == null) {

            mName = mContext.getString(R.string.day_off_default_label);
        }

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

    /**
     * Loads the holiday marker drawable once and caches it in mIcon.
     */
    public Drawable getIcon() {

        if (mIcon == null) {

            mIcon = ContextCompat.getDrawable(mContext, R.drawable.marker_holiday);
        }

        return mIcon;
    }

    public void setIcon(Drawable icon) {

        mIcon = icon;
    }
}
