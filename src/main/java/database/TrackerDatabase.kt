package database

import android.app.Application
import androidx.room.RoomDatabase
import app.session.SessionCipher
import de.solvaren.tracker.internal.persistence.database.Database
import tracker.persistence.TrackerDatabaseProvider

/**
 * The tracker's encrypted event database.
 */
class TrackerDatabase(application: Application, builder: RoomDatabase.Builder<Database>, databaseKey: SessionCipher) :
    TrackerDatabaseProvider(application, builder, databaseKey, true)
