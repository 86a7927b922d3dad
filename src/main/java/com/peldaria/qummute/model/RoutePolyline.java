package com.peldaria.qummute.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.peldaria.qummute.R;
import com.peldaria.qummute.view.GraphicUtilities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The points of one piece of a route and how it is drawn: each piece is drawn twice, a wide
 * stroke (outline) under a narrower fill. Transit pieces carry their line colours; walking pieces
 * are grey; otherwise the user's own route is drawn in the primary colour and a match's route in
 * the accent colour.
 */
public class RoutePolyline implements Serializable {
    private static final float STROKE_WIDTH_DP = 8;
    private static final float FILL_WIDTH_DP = 5;

    // LatLng is not Serializable, so the points are written as coordinates by writeObject
    private transient List<LatLng> mLatLngs;
    private boolean mWalking;
    private boolean mCallAndRide;
    private boolean mUserRoute;
    private boolean mMatchRoute;
    // 0 means no line colour was given, so the route colours are used
    private int mRouteFillColor;
    private int mRouteStrokeColor;

    public RoutePolyline() {
        mLatLngs = new ArrayList<>();
    }

    public PolylineOptions strokePolylineOptions(Context context) {
        int color = mRouteStrokeColor != 0 ? mRouteStrokeColor : GraphicUtilities.darkerColor(baseColor(context));
        return options(context, color, STROKE_WIDTH_DP, 1);
    }

    public PolylineOptions fillPolylineOptions(Context context) {
        int color = mRouteFillColor != 0 ? mRouteFillColor : baseColor(context);
        return options(context, color, FILL_WIDTH_DP, 2);
    }

    /** The user's own route, whatever the flags say. */
    public PolylineOptions userStrokePolylineOptions(Context context) {
        return options(context, GraphicUtilities.darkerColor(context.getColor(R.color.colorPrimary)), STROKE_WIDTH_DP, 1);
    }

    public PolylineOptions userFillPolylineOptions(Context context) {
        return options(context, context.getColor(R.color.colorPrimary), FILL_WIDTH_DP, 2);
    }

    private int baseColor(Context context) {
        if (mWalking) {
            return context.getColor(R.color.colorGray2);
        }
        if (mMatchRoute && !mUserRoute) {
            return context.getColor(R.color.colorAccent);
        }
        return context.getColor(R.color.colorPrimary);
    }

    private PolylineOptions options(Context context, int color, float widthDp, float zIndex) {
        return new PolylineOptions()
                .addAll(mLatLngs)
                .color(color)
                .width(widthDp * context.getResources().getDisplayMetrics().density)
                .zIndex(zIndex);
    }

    public void setLatLngs(List<LatLng> latLngs) {
        mLatLngs = latLngs;
    }

    public void setWalking(boolean walking) {
        mWalking = walking;
    }

    public void setCallAndRide(boolean callAndRide) {
        mCallAndRide = callAndRide;
    }

    public void setUserRoute(boolean userRoute) {
        mUserRoute = userRoute;
    }

    public void setMatchRoute(boolean matchRoute) {
        mMatchRoute = matchRoute;
    }

    public void setRouteFillColor(int routeFillColor) {
        mRouteFillColor = routeFillColor;
    }

    public void setRouteStrokeColor(int routeStrokeColor) {
        mRouteStrokeColor = routeStrokeColor;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        if (mLatLngs == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(mLatLngs.size());
        for (LatLng latLng : mLatLngs) {
            out.writeDouble(latLng.latitude);
            out.writeDouble(latLng.longitude);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int size = in.readInt();
        if (size < 0) {
            mLatLngs = null;
            return;
        }
        mLatLngs = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            mLatLngs.add(new LatLng(in.readDouble(), in.readDouble()));
        }
    }
}
