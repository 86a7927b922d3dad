/*
 * Dagger factory for the event database: get() builds a TrackerDatabase from the Application, the
 * builder from AppModule.provideRoomBuilder for that Application, and the SessionCipher from the
 * databaseKey provider.
 */
package di;

import android.app.Application;
import app.session.SessionCipher;
import dagger.internal.Factory;
import database.TrackerDatabase;
import java.io.File;
import javax.inject.Provider;

/**
 * The tracker's event database.
 */
public final class DatabaseFactory implements Factory<TrackerDatabase> {
    private final AppModule module;
    private final Provider<Application> application;
    private final Provider<File> databaseFile;
    private final Provider<SessionCipher> databaseKey;

    public DatabaseFactory(AppModule module, Provider<Application> application, Provider<File> databaseFile, Provider<SessionCipher> databaseKey) {
        this.module = module;
        this.application = application;
        this.databaseFile = databaseFile;
        this.databaseKey = databaseKey;
    }

    @Override
    public TrackerDatabase get() {
        // A new TrackerDatabase is constructed and provideRoomBuilder is called again on each
        // get(), so sharing one database depends on scoping outside this class.
        return new TrackerDatabase(application.get(), module.provideRoomBuilder(application.get()), databaseKey.get());
    }

    public static DatabaseFactory create(AppModule module, Provider<Application> application, Provider<File> databaseFile, Provider<SessionCipher> databaseKey) {
        return new DatabaseFactory(module, application, databaseFile, databaseKey);
    }
}
