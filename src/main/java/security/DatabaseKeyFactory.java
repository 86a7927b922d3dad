/*
 * Supplies Dagger with a SessionCipher. Each get call builds a new cipher from the SecureKeyStore
 * and the key alias that the providers return.
 */
package security;

import app.session.SessionCipher;
import crypto.SecureKeyStore;
import dagger.internal.Factory;
import javax.inject.Provider;
import session.Session;

/**
 * The key of the tracker's database.
 */
public final class DatabaseKeyFactory implements Factory<SessionCipher> {
    private final Provider<Session> config;
    private final Provider<SecureKeyStore> keyStore;
    private final Provider<String> keyAlias;

    public DatabaseKeyFactory(Provider<Session> config, Provider<SecureKeyStore> keyStore, Provider<String> keyAlias) {
        this.config = config;
        this.keyStore = keyStore;
        this.keyAlias = keyAlias;
    }

    @Override
    public SessionCipher get() {
        // The alias is resolved together with the key store, so each cipher pairs the store with
        // the alias supplied at that moment.
        return new SessionCipher(keyStore.get(), keyAlias.get());
    }

    public static DatabaseKeyFactory create(Provider<Session> config, Provider<SecureKeyStore> keyStore, Provider<String> keyAlias) {
        return new DatabaseKeyFactory(config, keyStore, keyAlias);
    }
}
