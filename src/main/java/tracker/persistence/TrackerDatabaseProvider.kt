/*
 * Builds the tracker's Room database, which can be encrypted with SQLCipher, and exposes its DAOs
 * along with methods for clearing events and shrinking the file. Because rawDao and eventDao are
 * read in the constructor, the lazy database is built during construction, so databaseName must be
 * declared before them.
 */
package tracker.persistence

import android.app.Application
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import app.session.SessionCipher
import de.solvaren.tracker.internal.persistence.database.Database
import net.sqlcipher.database.SupportFactory
import tracker.persistence.dao.EventDao
import tracker.persistence.dao.RawQueryDao
import tracker.util.DatabaseNames

/**
 * This is 100 MiB, that is 104,857,600 bytes.
 */
private const val OVERSIZE_LIMIT = 100 * 1024 * 1024L

open class TrackerDatabaseProvider(
  private val application: Application,
  private val builder: RoomDatabase.Builder<Database>,
  private val secretsManager: SessionCipher,
  val isEncrypted: Boolean
) {

  private val databaseName: String = DatabaseNames.getDatabaseName(application = application)

  private val database by lazy {
    val factory = SupportFactory(loadEncryptionKey())
    val builder =
      builder.addCallback(
        object : RoomDatabase.Callback() {
          override fun onCreate(db: SupportSQLiteDatabase) {
            // Runs when Room first creates the schema, and deletes every file named in
            // databaseFiles.
            deleteDatabaseFiles()
          }
        }
      )
    if (isEncrypted) {
      // The SQLCipher factory is attached only when encryption is on; otherwise Room uses its
      // default helper and the key is null.
      builder.openHelperFactory(factory)
    }
    // A schema version change with no migration drops and recreates the tables, so stored events
    // are lost.
    builder.fallbackToDestructiveMigration().build()
  }

  private val rawDao: RawQueryDao = database.rawQueryDao()

  val eventDao: EventDao = database.eventDao()

  suspend fun clearEvents() {
    database.eventDao().deleteAll()
  }

  suspend fun vacuum() {
    // A 120 MB file runs VACUUM, while a 50 MB or missing file returns at once.
    if (!isOversized()) {
      return
    }
    // Reclaims disk space once the database file has grown past the limit.
    val vacuumQuery = SimpleSQLiteQuery("VACUUM")
    database.rawQueryDao().execute(query = vacuumQuery)
  }

  private fun loadEncryptionKey(): ByteArray? {
    if (!isEncrypted) return null
    val key = secretsManager.getKey()
    // Without a stored key the old file cannot be opened, so it is deleted before a key is read
    // again.
    if (key == null) {
      secretsManager.clear()
      application.deleteDatabase(databaseName)
      return secretsManager.getKey()
    }
    return key
  }

  private fun deleteDatabaseFiles() {
    databaseFiles.forEach { application.deleteDatabase(it) }
  }

  @Suppress("MagicNumber")
  private fun isOversized(): Boolean {
    val file = application.getDatabasePath(databaseName)

    return file.exists() && file.length() >= OVERSIZE_LIMIT
  }

  companion object {
    private val databaseFiles = listOf("solvaren_tracker.db")
  }
}
