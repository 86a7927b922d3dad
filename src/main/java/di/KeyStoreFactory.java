/*
 * Dagger factory for the SecureKeyStore that holds the database key: get() reads the Application
 * from its provider and has AppModule.provideStorage build the store for it, keeping nothing
 * between calls.
 */
package di;

import android.app.Application;
import crypto.SecureKeyStore;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Where the database key is kept.
 */
public final class KeyStoreFactory implements Factory<SecureKeyStore> {
    private final AppModule module;
    private final Provider<Application> application;

    public KeyStoreFactory(AppModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public SecureKeyStore get() {
        return module.provideStorage(application.get());
    }

    public static KeyStoreFactory create(AppModule module, Provider<Application> application) {
        return new KeyStoreFactory(module, application);
    }
}
