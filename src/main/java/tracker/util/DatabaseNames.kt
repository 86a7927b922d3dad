package tracker.util

import android.app.Application

object DatabaseNames {

    /**
     * The file name of the tracker's event database, one per app.
     */
    fun getDatabaseName(application: Application): String = "${application.packageName}.solvaren_events.db"
}
