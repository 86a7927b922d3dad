/*
 * Dagger factory that resolves the database file: get() asks DatabaseNames for the database's name
 * for this Application and passes it to Context.getDatabasePath, which gives its absolute path in
 * the app's database directory.
 */
package di;

import android.app.Application;
import dagger.internal.Factory;
import java.io.File;
import javax.inject.Provider;
import tracker.util.DatabaseNames;

/**
 * The file of the tracker's event database.
 */
public final class DatabaseFileFactory implements Factory<File> {
    private final AppModule module;
    private final Provider<Application> application;

    public DatabaseFileFactory(AppModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    @Override
    public File get() {
        // getDatabasePath only builds the path; the file need not exist yet.
        return application.get().getDatabasePath(DatabaseNames.INSTANCE.getDatabaseName(application.get()));
    }

    public static DatabaseFileFactory create(AppModule module, Provider<Application> application) {
        return new DatabaseFileFactory(module, application);
    }
}
