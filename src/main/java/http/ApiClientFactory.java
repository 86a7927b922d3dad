/*
 * Dagger factory that builds a new AuthManager on every get from five providers, each asked for
 * its value at that call. Go by the field types, not the names: jsonConverter supplies the
 * JwtDecoder, httpClient the DeviceIdentity and config the Session.
 */
package http;

import dagger.internal.Factory;
import identity.AuthManager;
import identity.DeviceIdentity;
import javax.inject.Provider;
import json.JsonConverter;
import jwt.JwtDecoder;
import session.Session;
import work.OnDemandTransmitterWorkManager;

/**
 * The user token and the upload's auth header and user agent.
 */
public final class ApiClientFactory implements Factory<AuthManager> {
    private final Provider<JsonConverter> serializer;
    private final Provider<JwtDecoder> jsonConverter;
    private final Provider<DeviceIdentity> httpClient;
    private final Provider<Session> config;
    private final Provider<OnDemandTransmitterWorkManager> onDemandTransmitterScheduler;

    public ApiClientFactory(Provider<JsonConverter> serializer, Provider<JwtDecoder> jsonConverter, Provider<DeviceIdentity> httpClient, Provider<Session> config, Provider<OnDemandTransmitterWorkManager> onDemandTransmitterScheduler) {
        this.serializer = serializer;
        this.jsonConverter = jsonConverter;
        this.httpClient = httpClient;
        this.config = config;
        this.onDemandTransmitterScheduler = onDemandTransmitterScheduler;
    }

    @Override
    public AuthManager get() {
        // The arguments are positional, in this order: JsonConverter, JwtDecoder, DeviceIdentity,
        // Session, then the on-demand transmitter work manager; reordering the fields here changes
        // what AuthManager receives.
        return new AuthManager(serializer.get(), jsonConverter.get(), httpClient.get(), config.get(), onDemandTransmitterScheduler.get());
    }

    public static ApiClientFactory create(Provider<JsonConverter> serializer, Provider<JwtDecoder> jsonConverter, Provider<DeviceIdentity> httpClient, Provider<Session> config, Provider<OnDemandTransmitterWorkManager> onDemandTransmitterScheduler) {
        return new ApiClientFactory(serializer, jsonConverter, httpClient, config, onDemandTransmitterScheduler);
    }
}
