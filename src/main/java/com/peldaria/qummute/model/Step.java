/*
 * A mutable value object that the route parsers fill through setters after the constructor has set
 * defaults. The UI reads it back, turning the mode number into an icon and the maneuver string
 * into a drawable looked up by name. Nested steps are reached only through the list from getSteps,
 * since no setter replaces it. Transit apps test the agency name against their regular expressions
 * through matchesTransitAgencyName.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.peldaria.qummute.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One step of a Route: its instructions, distance (metres), duration (seconds), mode (1 drive,
 * 2 walk, 3 bicycle, 4 transit, 5 call and ride), and for transit the line and agency. Inner steps
 * hold the turn-by-turn instructions of a leg.
 */
public class Step implements Serializable {
    private String mInstructions;
    private String mManeuver;
    private double mDistance;
    private double mDuration;
    /**
     * Null until set; the constructor gives no departure time.
     */
    private Date mDepartTime;
    private int mMode;
    private boolean mSelected;
    private List<Step> mSteps;
    /**
     * Stays 0, like the stop count below, until a parser sets it.
     */
    private int mTransitLineAgencyId;
    private String mTransitLineAgencyName;
    private String mTransitLineAgencyWebsite;
    private String mTransitLineArrivalStopName;
    private String mTransitLineName;
    private String mTransitLineLongName;
    private String mTransitTripShortName;
    private int mTransitLineNumberOfStops;
    /**
     * Colour ints, not resource ids; the setters replace the defaults the constructor resolves.
     */
    private int mTransitLineColor;
    private int mTransitLineTextColor;

    /**
     * Strings start empty, so the route parsers can test them with isEmpty(). A step without a
     * mode is a driving step; the line colours start from the app's transit line colour on white.
     */
    public Step(Context context) {
        mInstructions = "";
        mManeuver = "";
        // 1 is the driving mode, so a step the parsers never give a mode shows the drive-alone
        // icon.
        mMode = 1;
        mSteps = new ArrayList<>();
        mTransitLineAgencyName = "";
        mTransitLineAgencyWebsite = "";
        mTransitLineArrivalStopName = "";
        mTransitLineName = "";
        mTransitLineLongName = "";
        mTransitTripShortName = "";
        // Context.getColor resolves the colour resource for the context's theme; this is the only
        // use of the context, yet a Step cannot be built without one.
        mTransitLineColor = context.getColor(R.color.directions_transit_line_color);
        mTransitLineTextColor = Color.WHITE;
    }

    /**
     * Whether the agency name matches the regular expression, ignoring case; an empty name never
     * matches.
     */
    public boolean matchesTransitAgencyName(String regex) {
        // The empty check comes first, so no pattern is compiled for steps without an agency.
        // find() matches anywhere in the name, so the pattern metro matches Metro Transit without
        // anchors. The pattern is compiled on each call, and an invalid expression throws
        // PatternSyntaxException.
        return !mTransitLineAgencyName.isEmpty()
                && Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(mTransitLineAgencyName).find();
    }

    public Drawable getModeIcon(Context context) {
        // Modes 4 and 5 share the transit icon; any other value gives null, which callers must
        // allow for.
        switch (mMode) {
            case 1:
                return context.getDrawable(R.drawable.mode_icon_drivealone);
            case 2:
                return context.getDrawable(R.drawable.mode_icon_walking);
            case 3:
                return context.getDrawable(R.drawable.mode_icon_bike);
            case 4:
            case 5:
                return context.getDrawable(R.drawable.mode_icon_public_transit);
            default:
                return null;
        }
    }

    /**
     * The icon drawable named "maneuver_" plus the maneuver ("turn-left" gives maneuver_turn_left),
     * or null when the step has no maneuver or the app has no icon for it.
     */
    public Drawable getManeuverIcon(Context context) {
        // The null check covers a null passed to setManeuver, since the constructor sets an empty
        // string.
        if (mManeuver == null || mManeuver.isEmpty()) {
            return null;
        }
        // Locale.US keeps lower-casing from changing letters the way some device locales do, such
        // as the Turkish dotless i, which would break the resource name.
        int id = context.getResources().getIdentifier("maneuver_" + mManeuver.toLowerCase(Locale.US).replace('-', '_'),
                "drawable", context.getPackageName());
        // getIdentifier gives 0 when no drawable has that name, so maneuvers without an icon give
        // null instead of throwing.
        return id != 0 ? context.getDrawable(id) : null;
    }

    public String getInstructions() {
        return mInstructions;
    }

    public void setInstructions(String instructions) {
        mInstructions = instructions;
    }

    public void setManeuver(String maneuver) {
        mManeuver = maneuver;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public double getDuration() {
        return mDuration;
    }

    public void setDuration(double duration) {
        mDuration = duration;
    }

    public Date getDepartTime() {
        return mDepartTime;
    }

    public void setDepartTime(Date departTime) {
        mDepartTime = departTime;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public List<Step> getSteps() {
        return mSteps;
    }

    public int getTransitLineAgencyId() {
        return mTransitLineAgencyId;
    }

    public void setTransitLineAgencyId(int transitLineAgencyId) {
        mTransitLineAgencyId = transitLineAgencyId;
    }

    public String getTransitLineAgencyName() {
        return mTransitLineAgencyName;
    }

    public void setTransitLineAgencyName(String transitLineAgencyName) {
        mTransitLineAgencyName = transitLineAgencyName;
    }

    public String getTransitLineAgencyWebsite() {
        return mTransitLineAgencyWebsite;
    }

    public void setTransitLineAgencyWebsite(String transitLineAgencyWebsite) {
        mTransitLineAgencyWebsite = transitLineAgencyWebsite;
    }

    public String getTransitLineArrivalStopName() {
        return mTransitLineArrivalStopName;
    }

    public void setTransitLineArrivalStopName(String transitLineArrivalStopName) {
        mTransitLineArrivalStopName = transitLineArrivalStopName;
    }

    public String getTransitLineName() {
        return mTransitLineName;
    }

    public void setTransitLineName(String transitLineName) {
        mTransitLineName = transitLineName;
    }

    public String getTransitLineLongName() {
        return mTransitLineLongName;
    }

    public void setTransitLineLongName(String transitLineLongName) {
        mTransitLineLongName = transitLineLongName;
    }

    public String getTransitTripShortName() {
        return mTransitTripShortName;
    }

    public void setTransitTripShortName(String transitTripShortName) {
        mTransitTripShortName = transitTripShortName;
    }

    public int getTransitLineNumberOfStops() {
        return mTransitLineNumberOfStops;
    }

    public void setTransitLineNumberOfStops(int transitLineNumberOfStops) {
        mTransitLineNumberOfStops = transitLineNumberOfStops;
    }

    public int getTransitLineColor() {
        return mTransitLineColor;
    }

    public void setTransitLineColor(int transitLineColor) {
        mTransitLineColor = transitLineColor;
    }

    public int getTransitLineTextColor() {
        return mTransitLineTextColor;
    }

    public void setTransitLineTextColor(int transitLineTextColor) {
        mTransitLineTextColor = transitLineTextColor;
    }
}
