/*
 * Dagger factory for the DeviceIdentity: get() gathers the Application, its PackageManager, the
 * BuildVersionChecks, the Session and the SessionIdGenerator and lets AppModule.provideDeviceInfo
 * combine them into the identity.
 */
package di;

import android.app.Application;
import android.telephony.TelephonyManager;
import app.exit.BuildVersionChecks;
import dagger.internal.Factory;
import identity.SessionIdGenerator;
import identity.DeviceIdentity;
import javax.inject.Provider;
import session.Session;

/**
 * What the user agent tells about the app and the device.
 */
public final class HttpClientFactory implements Factory<DeviceIdentity> {
    private final AppModule module;
    private final Provider<Application> application;
    private final Provider<TelephonyManager> telephonyManager;
    private final Provider<BuildVersionChecks> buildVersion;
    private final Provider<Session> config;
    private final Provider<SessionIdGenerator> headerInterceptor;

    public HttpClientFactory(AppModule module, Provider<Application> application, Provider<TelephonyManager> telephonyManager, Provider<BuildVersionChecks> buildVersion, Provider<Session> config, Provider<SessionIdGenerator> headerInterceptor) {
        this.module = module;
        this.application = application;
        this.telephonyManager = telephonyManager;
        this.buildVersion = buildVersion;
        this.config = config;
        this.headerInterceptor = headerInterceptor;
    }

    @Override
    public DeviceIdentity get() {
        // The PackageManager is taken from the Application instead of a provider, so
        // application.get() is called twice per call and must return an Application that can
        // already hand out its PackageManager. The Session and the SessionIdGenerator are read
        // fresh on every get(); if either provider throws, no identity is built.
        return module.provideDeviceInfo(application.get(), application.get().getPackageManager(), buildVersion.get(), config.get(),
                headerInterceptor.get());
    }

    public static HttpClientFactory create(AppModule module, Provider<Application> application, Provider<TelephonyManager> telephonyManager, Provider<BuildVersionChecks> buildVersion, Provider<Session> config, Provider<SessionIdGenerator> headerInterceptor) {
        return new HttpClientFactory(module, application, telephonyManager, buildVersion, config, headerInterceptor);
    }
}
