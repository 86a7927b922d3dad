package app.exit

/**
 * The readable values of one process exit record.
 */
data class ExitInfoSnapshot(
    val timestamp: String,
    val reason: String,
    val importance: String,
    val userHandle: String,
    val processName: String,
    val pss: Long,
    val rss: Long,
    val description: String?,
)
