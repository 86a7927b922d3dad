package tracker.persistence.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One recorded event: its type and time in columns, the whole event as JSON in data.
 */
@Entity(tableName = "events", indices = [Index("timestamp")])
data class EventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val type: String,
    val timestamp: Long,
    val data: String,
) {
    fun body(): String = data
}
