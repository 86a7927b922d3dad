/*
 * Looks up the Android system services the tracker needs through ContextCompat.getSystemService on
 * the given Application, and fixes the list of location providers; the service factories call
 * these methods with the Application from their providers.
 */
package di;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

/**
 * The system services the tracker uses.
 */
public final class SystemServiceModule {

    public NotificationManager provideNotificationManager(Application application) {
        // ContextCompat.getSystemService returns null when the service class is not supported on
        // the device, and this and each lookup method below return that null unchanged.
        return ContextCompat.getSystemService(application, NotificationManager.class);
    }

    public PowerManager providePowerManager(Application application) {
        return ContextCompat.getSystemService(application, PowerManager.class);
    }

    public LocationManager provideLocationManager(Application application) {
        return ContextCompat.getSystemService(application, LocationManager.class);
    }

    public ConnectivityManager provideConnectivityManager(Application application) {
        return ContextCompat.getSystemService(application, ConnectivityManager.class);
    }

    public SensorManager provideSensorManager(Application application) {
        return ContextCompat.getSystemService(application, SensorManager.class);
    }

    public TelephonyManager provideTelephonyManager(Application application) {
        return ContextCompat.getSystemService(application, TelephonyManager.class);
    }

    public ActivityManager provideActivityManager(Application application) {
        return ContextCompat.getSystemService(application, ActivityManager.class);
    }

    public List<String> provideLocationProviderNames() {
        // GPS first, then network; Arrays.asList gives a fixed-size list backed by a new array, so
        // callers cannot add or remove entries.
        return Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
    }
}
