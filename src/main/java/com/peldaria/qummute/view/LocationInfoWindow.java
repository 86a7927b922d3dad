/*
 * Inflates an info-window layout, adds it hidden to the given parent and decodes a fixed set of
 * map marker bitmaps once, which the getters then hand out. The static helpers put an icon,
 * background color, tint and accessibility label on an ImageView and make it visible. The three
 * named helpers each pass one icon and label to configureImageViewOptions, which does the work.
 */
package com.peldaria.qummute.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.peldaria.qummute.R;

public class LocationInfoWindow
{
    /**
     * Each marker bitmap is decoded once in the constructor and never reassigned, so every call to
     * a getter returns the same instance. Callers therefore share one bitmap per marker type.
     */
    private final Bitmap mEventMarkerIcon;
    private final Bitmap mDestinationMarkerIcon;
    private final Bitmap mVanpoolStopMarkerIcon;
    private final Bitmap mLocationMarkerIcon;
    private final Bitmap mParkRideMarkerIcon;
    private final Bitmap mBikeShareMarkerIcon;
    private final Bitmap mCarShareMarkerIcon;
    private final Bitmap mEVMarkerIcon;
    private final Bitmap mHitchingPostMarkerIcon;
    private final Bitmap mBikeRackMarkerIcon;

    public LocationInfoWindow(final Activity activity, final RelativeLayout parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // attachToRoot is false so the parent only supplies layout params here; the view is
        // attached explicitly at the end of the constructor, after setup.
        View view = inflater.inflate(R.layout.view_location_info_window, parent, false);
        // Returning true for every event marks each touch as handled by this view, so touches on
        // the window do not pass through to views behind it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Consume all touch events
                return true;
            }
        });

        // BitmapFactory.decodeResource returns null when a resource cannot be decoded, so any of
        // these fields, and the matching getter, can be null.
        mEventMarkerIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_event_marker);
        mDestinationMarkerIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_destination_marker);
        mVanpoolStopMarkerIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_vanpool_stop_marker);
        mLocationMarkerIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_location_marker);
        mParkRideMarkerIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_park_ride_marker);
        mBikeShareMarkerIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_bike_share_marker);
        mCarShareMarkerIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_car_share_marker);
        mEVMarkerIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_ev_marker);
        mHitchingPostMarkerIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_hitching_post_marker);
        mBikeRackMarkerIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_bike_rack_marker);

        // The window is added but not shown. The class keeps no reference to the inflated view, so
        // code that later shows it must reach it through the parent.
        view.setVisibility(View.INVISIBLE);
        parent.addView(view);
    }

    public static void configureLeftImageViewWeb(final Context context, final ImageView imageView, int color)
    {
        configureImageViewOptions(
                context,
                imageView,
                R.drawable.ic_web,
                color,
                context.getString(R.string.talkback_web_button));
    }

    public static void configureLeftImageViewInfo(final Context context, final ImageView imageView, int color)
    {
        configureImageViewOptions(
                context,
                imageView,
                R.drawable.ic_info,
                color,
                context.getString(R.string.talkback_info_button));
    }

    /**
     * Unlike the two left-side helpers, the right side always gets the bicycling icon and label.
     */
    public static void configureRightImageViewOptions(final Context context, final ImageView imageView, int color)
    {
        configureImageViewOptions(
                context,
                imageView,
                R.drawable.ic_bicycling_mode,
                color,
                context.getString(R.string.talkback_bicycling_button));

    }

    /**
     * A null imageView is ignored. The color argument only sets the background, while the icon is
     * always tinted colorPrimary with SRC_IN, which keeps the icon's alpha shape and replaces its
     * color. Two calls with different colors therefore differ only in background.
     */
    public static void configureImageViewOptions(
            final Context context,
            final ImageView imageView,
            int iconResourceId,
            int color,
            final String contentDescription)
    {
        if (imageView != null) {
            imageView.setBackgroundColor(color);
            imageView.setImageResource(iconResourceId);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            imageView.setContentDescription(contentDescription);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public Bitmap getEventMarkerIcon()
    {
        return mEventMarkerIcon;
    }

    public Bitmap getDestinationMarkerIcon()
    {
        return mDestinationMarkerIcon;
    }

    public Bitmap getVanpoolStopMarkerIcon()
    {
        return mVanpoolStopMarkerIcon;
    }

    public Bitmap getLocationMarkerIcon()
    {
        return mLocationMarkerIcon;
    }

    public Bitmap getParkRideMarkerIcon() { return mParkRideMarkerIcon; }

    public Bitmap getBikeShareMarkerIcon() { return mBikeShareMarkerIcon; }

    public Bitmap getCarShareMarkerIcon() { return mCarShareMarkerIcon; }

    public Bitmap getEVMarkerIcon() { return mEVMarkerIcon; }

    public Bitmap getHitchingPostMarkerIcon() { return mHitchingPostMarkerIcon; }

    public Bitmap getBikeRackMarkerIcon() { return mBikeRackMarkerIcon; }
}
