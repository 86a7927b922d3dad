/*
 * Runs a caller-built SQLite query through Room and returns its result as an Int.
 */
package tracker.persistence.dao

import androidx.room.Dao
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery

@Dao
interface RawQueryDao {
    @RawQuery
    suspend fun execute(query: SupportSQLiteQuery): Int
}
