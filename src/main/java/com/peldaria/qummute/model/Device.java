package com.peldaria.qummute.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.preference.PreferenceManager;

import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the device: its id for the server, screen sizes in dp, dp to pixel scaling,
 * language and dark mode.
 */
public class Device {
    private static final String DEVICE_ID_KEY = "User Default Key Device Id";

    /**
     * An id made once per installation and kept in preferences; set by the first WebService.
     */
    public static String deviceId;

    static synchronized void initialize(Context context) {
        if (deviceId == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            deviceId = prefs.getString(DEVICE_ID_KEY, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
            }
        }
    }

    private static DisplayMetrics displayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * dp to pixels.
     */
    public static float scaledDimension(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics());
    }

    /**
     * The width of the screen as it is held now, in dp.
     */
    public static float screenWidth() {
        DisplayMetrics metrics = displayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    /**
     * The width of the device held upright (its shorter side), in dp.
     */
    public static float deviceWidth() {
        DisplayMetrics metrics = displayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
    }

    /**
     * How far a pull-to-refresh travels before it refreshes, in pixels.
     */
    public static int swipeDistance() {
        return (int) scaledDimension(120);
    }

    public static boolean usingEnglish() {
        return "en".equals(Locale.getDefault().getLanguage());
    }

    public static boolean usingSpanish() {
        return "es".equals(Locale.getDefault().getLanguage());
    }

    public static boolean darkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }
}
