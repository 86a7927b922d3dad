/*
 * Holds the map display settings as a Serializable value: six flags for kinds of special
 * locations, a traffic flag and a GoogleMap map type, plus a flag marking that something changed.
 * Every setter raises the changed flag only when the new value differs from the old one, and
 * resetOptions or setOptionsChanged(false) lower it. The copy constructor lets callers edit a copy
 * and compare it with the original through isEqualToMapOptions, which looks at the settings but
 * not at the changed flag.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;
import com.google.android.gms.maps.GoogleMap;

import java.io.Serializable;

public class MapOptions implements Serializable {

    private boolean mParkRideLots;
    private boolean mBikeShareLocations;
    private boolean mCarShareLocations;
    private boolean mEVChargingLocations;
    private boolean mHitchingPosts;
    private boolean mBikeRacks;

    private boolean mTraffic;
    private int mMapType;

    /**
     * Set by any setter that changes a value; copied by the copy constructor and left out of
     * isEqualToMapOptions.
     */
    private boolean mOptionsChanged;


    /**
     * Starts with every layer off, traffic off and the normal map type.
     */
    public MapOptions() {
        resetOptions();
    }

    /**
     * Copies every field, including the changed flag; a null argument gives the defaults instead.
     */
    public MapOptions(MapOptions mapOptions) {
        if (mapOptions != null) {
            mParkRideLots = mapOptions.isParkRideLots();
            mBikeShareLocations = mapOptions.isBikeShareLocations();
            mCarShareLocations = mapOptions.isCarShareLocations();
            mEVChargingLocations = mapOptions.isEVChargingLocations();
            mHitchingPosts = mapOptions.isHitchingPosts();
            mBikeRacks = mapOptions.isBikeRacks();
            mTraffic = mapOptions.isTraffic();
            mMapType = mapOptions.getMapType();
            mOptionsChanged = mapOptions.isOptionsChanged();
        } else {
            resetOptions();
        }
    }

    public void resetOptions() {
        mParkRideLots = false;
        mBikeShareLocations = false;
        mCarShareLocations = false;
        mEVChargingLocations = false;
        mHitchingPosts = false;
        mBikeRacks = false;

        mTraffic = false;
        // The default map type is GoogleMap's normal road map.
        mMapType = GoogleMap.MAP_TYPE_NORMAL;

        mOptionsChanged = false;
    }

    /**
     * True when any of the six location layers is on; traffic and map type do not count.
     */
    public boolean specialLocationsOn() {
        return mParkRideLots || mBikeShareLocations || mCarShareLocations || mEVChargingLocations || mHitchingPosts || mBikeRacks;
    }

    /**
     * Counts the six location flags. Exactly one on returns that layer's own string, while zero or
     * several return the park_ride_lots_one string set as the starting value.
     */
    public String tooManyLocationsMessage(Context context) {
        int numberSpecialLotOptionsOn = 0;
        String specialLotString = context.getString(R.string.park_ride_lots_one);
        if (mParkRideLots) {
            numberSpecialLotOptionsOn += 1;
        }
        if (mBikeShareLocations) {
            numberSpecialLotOptionsOn += 1;
        }
        if (mCarShareLocations) {
            numberSpecialLotOptionsOn += 1;
        }
        if (mEVChargingLocations) {
            numberSpecialLotOptionsOn += 1;
        }
        if (mHitchingPosts) {
            numberSpecialLotOptionsOn += 1;
        }
        if (mBikeRacks) {
            numberSpecialLotOptionsOn += 1;
        }
        // With bike racks and traffic on, the count is one because traffic is not counted, so the
        // bike_racks string comes back.
        if (numberSpecialLotOptionsOn == 1) {
            if (mParkRideLots) {
                specialLotString = context.getString(R.string.park_ride_lots);
            } else if (mBikeShareLocations) {
                specialLotString = context.getString(R.string.bike_share_locations);
            } else if (mCarShareLocations) {
                specialLotString = context.getString(R.string.car_share_locations);
            } else if (mEVChargingLocations) {
                specialLotString = context.getString(R.string.ev_charging_locations);
            } else if (mHitchingPosts) {
                specialLotString = context.getString(R.string.hitching_posts);
            } else if (mBikeRacks) {
                specialLotString = context.getString(R.string.bike_racks);
            }
        }
        
        return specialLotString;
    }

    /**
     * Compares the six location flags, traffic and map type; the changed flag is ignored, so two
     * copies can be equal while only one is marked changed.
     */
    public boolean isEqualToMapOptions(MapOptions mapOptions) {
        return mParkRideLots == mapOptions.isParkRideLots() && mBikeShareLocations == mapOptions.isBikeShareLocations() &&
                mCarShareLocations == mapOptions.isCarShareLocations() && mEVChargingLocations == mapOptions.isEVChargingLocations() &&
                mHitchingPosts == mapOptions.isHitchingPosts() && mBikeRacks == mapOptions.isBikeRacks() &&
                mTraffic == mapOptions.isTraffic() && mMapType == mapOptions.getMapType();
    }


    public boolean isParkRideLots() {
        return mParkRideLots;
    }

    /**
     * Assigning the same value leaves the changed flag alone; the other value setters follow the
     * same rule.
     */
    public void setParkRideLots(boolean parkRideLots) {
        if (parkRideLots != mParkRideLots) {
            mParkRideLots = parkRideLots;
            mOptionsChanged = true;
        }
    }

    public boolean isBikeShareLocations() {
        return mBikeShareLocations;
    }

    public void setBikeShareLocations(boolean bikeShareLocations) {
        if (bikeShareLocations != mBikeShareLocations) {
            mBikeShareLocations = bikeShareLocations;
            mOptionsChanged = true;
        }
    }

    public boolean isCarShareLocations() {
        return mCarShareLocations;
    }

    /**
     * Same effect as the other setters: the flag is raised only on a differing value, and the
     * assignment changes nothing when the values are equal.
     */
    public void setCarShareLocations(boolean carShareLocations) {
        if (carShareLocations != mCarShareLocations) {
            mOptionsChanged = true;
        }
        mCarShareLocations = carShareLocations;
    }

    public boolean isEVChargingLocations() {
        return mEVChargingLocations;
    }

    public void setEVChargingLocations(boolean evChargingLocations) {
        if (evChargingLocations != mEVChargingLocations) {
            mEVChargingLocations = evChargingLocations;
            mOptionsChanged = true;
        }
    }

    public boolean isHitchingPosts() {
        return mHitchingPosts;
    }

    public void setHitchingPosts(boolean hitchingPosts) {
        if (hitchingPosts != mHitchingPosts) {
            mHitchingPosts = hitchingPosts;
            mOptionsChanged = true;
        }
    }

    public boolean isBikeRacks() {
        return mBikeRacks;
    }

    public void setBikeRacks(boolean bikeRacks) {
        if (bikeRacks != mBikeRacks) {
            mBikeRacks = bikeRacks;
            mOptionsChanged = true;
        }
    }

    public boolean isTraffic() {
        return mTraffic;
    }

    public void setTraffic(boolean traffic) {
        if (traffic != mTraffic) {
            mTraffic = traffic;
            mOptionsChanged = true;
        }
    }

    public int getMapType() {
        return mMapType;
    }

    /**
     * Any differing int counts as a change; the value is stored without checking that it is a
     * GoogleMap type constant.
     */
    public void setMapType(int mapType) {
        if (mapType != mMapType) {
            mMapType = mapType;
            mOptionsChanged = true;
        }
    }

    public boolean isOptionsChanged() {
        return mOptionsChanged;
    }

    /**
     * Lets callers lower the flag after applying the settings, or raise it without changing any
     * value.
     */
    public void setOptionsChanged(boolean optionsChanged) {
        mOptionsChanged = optionsChanged;
    }

}
