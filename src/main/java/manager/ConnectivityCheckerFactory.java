/*
 * Dagger factory that builds a new ConnectivityChecker on every get from the ConnectivityManager
 * its provider returns at that call; the checker also hands that manager to its
 * ConnectivityServiceManager base.
 */
package manager;

import android.net.ConnectivityManager;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The device's connection.
 */
public final class ConnectivityCheckerFactory implements Factory<ConnectivityChecker> {
    private final Provider<ConnectivityManager> connectivityManager;

    public ConnectivityCheckerFactory(Provider<ConnectivityManager> connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public ConnectivityChecker get() {
        return new ConnectivityChecker(connectivityManager.get());
    }

    public static ConnectivityCheckerFactory create(Provider<ConnectivityManager> connectivityManager) {
        return new ConnectivityCheckerFactory(connectivityManager);
    }
}
