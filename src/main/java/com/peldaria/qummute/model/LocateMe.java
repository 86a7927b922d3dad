/*
 * Singleton around the fused location provider that gets one accurate enough fix and reports it
 * through EventBus. It also has helpers that check device settings and app permissions, build an
 * error message and return an intent that opens the matching settings screen. startLocatingMe asks
 * for high-accuracy updates on the main looper when no search is running and the checks pass;
 * otherwise it posts FailedToGetMyLocationMessage. The callback stores each first fix it gets but
 * waits for one with unknown accuracy or accuracy under 75 metres. It then stops updates, stamps
 * the time and posts GotMyLocationMessage.
 */
package com.peldaria.qummute.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.peldaria.qummute.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class LocateMe {

    private static final String TAG = "QM_LocateMe";

    // Classes:
    //---------

    public static class GotMyLocationMessage {}
    public static class FailedToGetMyLocationMessage {}

    // Singleton:
    //-----------

    private static LocateMe sLocateMe;

    // Member variables:
    //------------------

    private Location mMyLocation;
    /**
     * Set only when an accepted fix arrives, so while a search goes on it can be older than
     * mMyLocation.
     */
    private Date mMyLocationUpdatedDate;
    /**
     * True from the start of a search until an accepted fix arrives; it blocks a second request.
     */
    private boolean mGettingMyLocation;
    
    private final LocationRequest mLocationRequest;
    private final FusedLocationProviderClient mFusedLocationClient;
    /**
     * Delivered on the main looper, as passed to requestLocationUpdates.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (!locationResult.getLocations().isEmpty()) {
                // Only the first location in each batch is used. It is stored even if it is
                // rejected below.
                mMyLocation = locationResult.getLocations().get(0);
                // For example, a fix with accuracy 40 m is accepted, while one with 120 m keeps
                // updates running. A fix with no accuracy value is accepted.
                if (!mMyLocation.hasAccuracy() || mMyLocation.getAccuracy() < 75) {
                    // Accuracy is unknown or good enough!
                } else {
                    // Accuracy is not good enough. Keep trying.
                    return;
                }

                mGettingMyLocation = false;
                mMyLocationUpdatedDate = new Date();

                // Stops updates so that each start gives at most one success message.
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);

                EventBus.getDefault().post(new GotMyLocationMessage());
            }
        }
    };

    // Constructors:
    //--------------

    public static LocateMe get(Context context) {
        // Created on first use without synchronization, using the first caller's Context.
        if(sLocateMe == null) {
            sLocateMe = new LocateMe(context);
        }

        return sLocateMe;
    }

    @SuppressLint("MissingPermission")
    private LocateMe(Context context) {
        Context applicationContext = context.getApplicationContext();

        // A 0 ms interval asks for updates as often as the provider can give them.
        mLocationRequest = new LocationRequest.Builder(0L)
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .build();

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext);
    }

    // Public Functions:
    //------------------

    @SuppressLint("MissingPermission")
    public void startLocatingMe(Context context) {
        // Calls made while a search is running do nothing and post no message.
        if (!mGettingMyLocation) {
            if (locationServicesOn(context.getApplicationContext())) {
                mGettingMyLocation = true;

                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
            } else {
                // Only the failure is posted here; no permission prompt or settings screen is
                // opened.
                EventBus.getDefault().post(new FailedToGetMyLocationMessage());
            }
        }
    }

    /**
     * On an emulator this skips the provider checks. On a device both the GPS and the network
     * providers must be enabled, so having just one gives false.
     */
    public boolean locationAvailableOnDevice(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if(locationManager != null) {
            if(Device.isEmulator()) {
                return true;
            } else {
                boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                return (gps_enabled && network_enabled);
            }
        } else {
            return false;
        }
    }

    public boolean locationServicesOnForDevice(Context context) {
        boolean locationServicesOn = false;
        if(locationAvailableOnDevice(context)) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationServicesOn = lm.isLocationEnabled();
        }
        return locationServicesOn;
    }

    /**
     * On for this app means device location is on and fine location is granted; coarse location
     * alone gives false.
     */
    public boolean locationServicesOnForThisApp(Context context) {
        boolean  locationServicesOn = false;
        if(locationServicesOnForDevice(context)) {
            locationServicesOn = preciseLocationEnabled(context);
        }
        return locationServicesOn;
    }

    public boolean locationServicesOn(Context context) {
        // True only when device location is on and fine-location permission is granted.
        return (locationServicesOnForDevice(context) && locationServicesOnForThisApp(context));
    }

    public boolean haveNotAskedForLocationPermission(Context context) {
        // True whenever fine location is not currently granted, whether or not it was requested
        // before.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requires everything locationServicesOnForThisApp needs, plus the background location
     * permission.
     */
    public boolean backgroundLocationServicesOnForThisApp(Context context) {
        boolean  locationServicesOn = locationServicesOnForThisApp(context);

        if (locationServicesOn) {
            locationServicesOn = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        return locationServicesOn;
    }

    /**
     * Checks only the foreground permissions, where fine or coarse is enough; the background
     * permission is not checked here.
     */
    public boolean backgroundLocationPermissionsGranted(Context context) {
        if(locationServicesOnForDevice(context)) {
            boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            return (hasFineLocationPermission || hasCoarseLocationPermission);
        } else {
            return false;
        }
    }

    public boolean preciseLocationEnabled(Context context) {
        if(locationServicesOnForDevice(context)) {
            return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }

        return false;
    }

    public boolean haveLatitudeAndLongitude() {
        // A fix at exactly 0,0 is treated as having no coordinates.
        return (mMyLocation != null && (mMyLocation.getLatitude() != 0 || mMyLocation.getLongitude() != 0));
    }

    public String failedToGetLocationMessage(Context context) {
        // Checks the most basic problem first, so device settings are reported before app
        // permissions.
        if(!locationServicesOnForDevice(context)) {
            return context.getString(R.string.geo_error_not_enabled);
        } else if(!locationServicesOnForThisApp(context)) {
            return context.getString(R.string.geo_error_not_enabled_for_brand, Branding.get(context).getAppName());
        } else {
            // Otherwise, this is the default error message:
            return context.getString(R.string.geo_error_failed_to_get_location);
        }
    }

    public Intent fixLocationServicesIntent(Context context) {
        Intent intent;

        // If device location is off, this opens the location source settings, or gives null when
        // no activity handles that intent.
        if(!locationServicesOnForDevice(context)) {
            intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if(intent.resolveActivity(context.getPackageManager()) == null) {
                intent = null;
            }
        } else if(!locationServicesOnForThisApp(context) || !backgroundLocationServicesOnForThisApp(context) || !preciseLocationEnabled(context)) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            if(intent.resolveActivity(context.getPackageManager()) == null) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                if(intent.resolveActivity(context.getPackageManager()) == null) {
                    intent = null;
                }
            }
        } else {
            // Null when every check passes, so there is nothing to fix.
            intent = null;
        }

        return intent;
    }

    // Getter and Setters:
    //------------------------------------------------------------

    public Location getMyLocation() {
        return mMyLocation;
    }

    public Date getMyLocationUpdatedDate() {
        return mMyLocationUpdatedDate;
    }
}
