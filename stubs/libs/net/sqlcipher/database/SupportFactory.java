/*
 * Stand-in for SQLCipher's SupportFactory (net.sqlcipher.database), whose native library is built
 * for Android devices only. It opens the database through the framework SQLite instead
 * (androidx.sqlite's FrameworkSQLiteOpenHelperFactory): the passphrase is taken and not used, so
 * the file is not encrypted.
 */
package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
    private final SupportSQLiteOpenHelper.Factory delegate = new FrameworkSQLiteOpenHelperFactory();

    public SupportFactory(byte[] passphrase) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return delegate.create(configuration);
    }
}
