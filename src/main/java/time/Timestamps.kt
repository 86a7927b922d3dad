package time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Milliseconds since the epoch as a readable local time, e.g. "2024-05-01 08:30:00.000".
 */
fun Long.formatAsTimestamp(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(this))
