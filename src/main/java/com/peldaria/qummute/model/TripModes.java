/*
 * Supplies one shared TripMode object per kind of trip and maps the integer mode codes from trip
 * JSON onto them. get returns a lazily created singleton. Each getter builds its TripMode on first
 * use from the given Context's strings and drawables, then returns that same instance.
 * tripModeForMode is a switch that routes a mode code to the matching getter.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import androidx.appcompat.content.res.AppCompatResources;

public class TripModes {

    private static TripModes sTripModes;
    private TripMode mBike;
    private TripMode mBrownBag;
    private TripMode mCompressedWeek;
    private TripMode mDriveAlone;
    private TripMode mMultimode;
    private TripMode mRideshare;
    private TripMode mScooter;
    private TripMode mTelecommute;
    private TripMode mTransit;
    private TripMode mWalk;

    public static TripModes get() {
        if (sTripModes == null)
            sTripModes = new TripModes();
        return sTripModes;
    }

    private TripModes() {
    }

    /**
     * Returns null for any mode not in the switch. It also returns null when the matching TripMode
     * has not been built yet and context is null. Modes 4, 5 and 18 all return the one rideshare
     * instance, whose own mode id is 5, so the result cannot show whether the input was 4 or 18.
     */
    public TripMode tripModeForMode(Context context, int mode) {
        switch (mode) {
            // 4, 5 and 18 all map to the rideshare mode
            case 4:
            case 5:
            case 18:
                return getRideshare(context);
            case 13:
                return getTransit(context);
            case 6:
                return getBike(context);
            case 7:
                return getWalk(context);
            case 15:
                return getBrownBag(context);
            case 8:
                return getTelecommute(context);
            case 12:
                return getCompressedWeek(context);
            case 16:
                return getDriveAlone(context);
            case 17:
                return getScooter(context);
            case 14:
                return getMultimode(context);
        }
        return null;
    }

    /**
     * Every getter follows this pattern. With no cached instance and a null context it returns
     * null without caching. Otherwise it builds the TripMode once and keeps it for the life of the
     * singleton. Its strings and drawable therefore come from whichever context made the first
     * call, and later calls ignore their context. The drawable id is passed twice, once resolved
     * and once as the raw id.
     */
    public TripMode getRideshare(Context context) {
        if (mRideshare == null && context != null) {
            mRideshare = new TripMode(5, context.getString(2132020483), context.getString(2132020483), AppCompatResources.getDrawable(context, 2131231089), 2131231089);
        }
        return mRideshare;
    }

    public TripMode getTransit(Context context) {
        if (mTransit == null && context != null) {
            mTransit = new TripMode(13, context.getString(2132020490), context.getString(2132020490), AppCompatResources.getDrawable(context, 2131231104), 2131231104);
        }
        return mTransit;
    }

    public TripMode getBike(Context context) {
        if (mBike == null && context != null) {
            mBike = new TripMode(6, context.getString(2132020480), context.getString(2132020480), AppCompatResources.getDrawable(context, 2131231085), 2131231085);
        }
        return mBike;
    }

    public TripMode getWalk(Context context) {
        if (mWalk == null && context != null) {
            mWalk = new TripMode(7, context.getString(2132020491), context.getString(2132020491), AppCompatResources.getDrawable(context, 2131231109), 2131231109);
        }
        return mWalk;
    }

    /**
     * Unlike most getters, this one passes two different string resources as its two text
     * arguments; getBrownBag does the same.
     */
    public TripMode getMultimode(Context context) {
        if (mMultimode == null && context != null) {
            mMultimode = new TripMode(14, context.getString(2132020486), context.getString(2132020487), AppCompatResources.getDrawable(context, 2131231095), 2131231095);
        }
        return mMultimode;
    }

    public TripMode getTelecommute(Context context) {
        if (mTelecommute == null && context != null) {
            mTelecommute = new TripMode(8, context.getString(2132020489), context.getString(2132020489), AppCompatResources.getDrawable(context, 2131231102), 2131231102);
        }
        return mTelecommute;
    }

    public TripMode getBrownBag(Context context) {
        if (mBrownBag == null && context != null) {
            mBrownBag = new TripMode(15, context.getString(2132020481), context.getString(2132020482), AppCompatResources.getDrawable(context, 2131231087), 2131231087);
        }
        return mBrownBag;
    }

    public TripMode getCompressedWeek(Context context) {
        if (mCompressedWeek == null && context != null) {
            mCompressedWeek = new TripMode(12, context.getString(2132020484), context.getString(2132020484), AppCompatResources.getDrawable(context, 2131231091), 2131231091);
        }
        return mCompressedWeek;
    }

    public TripMode getDriveAlone(Context context) {
        if (mDriveAlone == null && context != null) {
            mDriveAlone = new TripMode(16, context.getString(2132020485), context.getString(2132020485), AppCompatResources.getDrawable(context, 2131231094), 2131231094);
        }
        return mDriveAlone;
    }

    public TripMode getScooter(Context context) {
        if (mScooter == null && context != null) {
            mScooter = new TripMode(17, context.getString(2132020488), context.getString(2132020488), AppCompatResources.getDrawable(context, 2131231099), 2131231099);
        }
        return mScooter;
    }
}
