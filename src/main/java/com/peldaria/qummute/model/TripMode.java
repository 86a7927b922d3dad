package com.peldaria.qummute.model;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * One travel mode as TripModes builds it: mode code, short and full names, and its icon (also as a
 * resource id, for views that set it themselves).
 */
public class TripMode {

    private final int mMode;
    private final String mShortName;
    private final String mFullName;
    private final Drawable mIcon;
    private final int mIconResource;

    public TripMode(int mode, String shortName, String fullName, Drawable icon, int iconResource) {
        mMode = mode;
        mShortName = shortName;
        mFullName = fullName;
        mIcon = icon;
        mIconResource = iconResource;
    }

    /**
     * The icon followed by the full name, with an optional label before the name and one after it,
     * e.g. "[icon] Recorded Bike via Strava".
     */
    public SpannableString nameWithIcon(String before, String after) {
        String text = "  " + (before != null ? before + " " : "") + mFullName + (after != null ? " " + after : "");
        SpannableString spannable = new SpannableString(text);
        if (mIcon != null) {
            Drawable icon = mIcon.getConstantState() != null ? mIcon.getConstantState().newDrawable().mutate() : mIcon;
            int size = Math.max(icon.getIntrinsicHeight(), 1);
            icon.setBounds(0, 0, Math.max(icon.getIntrinsicWidth(), 1), size);
            spannable.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public int getMode() {
        return mMode;
    }

    public String getShortName() {
        return mShortName;
    }

    public String getFullName() {
        return mFullName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public int getIconResource() {
        return mIconResource;
    }
}
