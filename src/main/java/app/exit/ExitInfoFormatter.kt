/*
 * Turns an ApplicationExitInfo from the Android platform into an ExitInfoSnapshot of display-ready
 * values. The single public entry point, toSnapshot, hands the record to a private extension that
 * copies each field. On the way, that extension converts the timestamp with formatAsTimestamp and
 * turns the reason and importance codes into text through two when-based lookups. The object holds
 * no state, so its functions can be called in any order.
 */
package app.exit

import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
import android.app.ApplicationExitInfo
import android.app.ApplicationExitInfo.REASON_ANR
import android.app.ApplicationExitInfo.REASON_CRASH
import android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
import android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED
import android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
import android.app.ApplicationExitInfo.REASON_EXIT_SELF
import android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
import android.app.ApplicationExitInfo.REASON_LOW_MEMORY
import android.app.ApplicationExitInfo.REASON_OTHER
import android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE
import android.app.ApplicationExitInfo.REASON_SIGNALED
import android.app.ApplicationExitInfo.REASON_UNKNOWN
import android.app.ApplicationExitInfo.REASON_USER_REQUESTED
import android.app.ApplicationExitInfo.REASON_USER_STOPPED
import time.formatAsTimestamp

object ExitInfoFormatter {

    /**
     * ProcessExitLogger calls this with the latest exit record, and each call builds a new
     * snapshot.
     */
    fun toSnapshot(info: ApplicationExitInfo): ExitInfoSnapshot {
        return info.buildSnapshot()
    }

    private fun ApplicationExitInfo.buildSnapshot(): ExitInfoSnapshot {
        // userHandle is turned into text with its own toString, while processName, pss, rss and
        // description pass through unchanged.
        return ExitInfoSnapshot(
                timestamp = timestamp.formatAsTimestamp(),
                reason = reason.formatReason(),
                importance = importance.formatImportance(),
                userHandle = userHandle.toString(),
                processName = processName,
                pss = pss,
                rss = rss,
                description = description,
        )
    }

    /**
     * Maps an importance code from ActivityManager.RunningAppProcessInfo to its constant name, so
     * a match gives the number followed by the name: IMPORTANCE_FOREGROUND (100) becomes "100
     * (IMPORTANCE_FOREGROUND)".
     */
    private fun Int.formatImportance(): String {
        val name = when (this) {
            IMPORTANCE_FOREGROUND -> "IMPORTANCE_FOREGROUND"
            IMPORTANCE_FOREGROUND_SERVICE -> "IMPORTANCE_FOREGROUND_SERVICE"
            IMPORTANCE_PERCEPTIBLE_PRE_26 -> "IMPORTANCE_PERCEPTIBLE_PRE_26"
            IMPORTANCE_PERCEPTIBLE -> "IMPORTANCE_PERCEPTIBLE"
            IMPORTANCE_VISIBLE -> "IMPORTANCE_VISIBLE"
            IMPORTANCE_SERVICE -> "IMPORTANCE_SERVICE"
            IMPORTANCE_TOP_SLEEPING -> "IMPORTANCE_TOP_SLEEPING"
            IMPORTANCE_CACHED -> "IMPORTANCE_CACHED"
            IMPORTANCE_GONE -> "IMPORTANCE_GONE"
            IMPORTANCE_CANT_SAVE_STATE -> "IMPORTANCE_CANT_SAVE_STATE"
            else -> return "-1 (IMPORTANCE_INVALID)"
        }
        // Only a matched branch reaches this line, because the else branch returns its fixed text
        // straight from the function.
        return "$this ($name)"
    }

    /**
     * Uses the same scheme for the ApplicationExitInfo reason code, so REASON_CRASH (4) gives "4
     * (REASON_CRASH)".
     */
    private fun Int.formatReason(): String {
        val reason = when (this) {
            REASON_EXIT_SELF -> "REASON_EXIT_SELF"
            REASON_SIGNALED -> "REASON_SIGNALED"
            REASON_ANR -> "REASON_ANR"
            REASON_CRASH -> "REASON_CRASH"
            REASON_CRASH_NATIVE -> "REASON_CRASH_NATIVE"
            REASON_DEPENDENCY_DIED -> "REASON_DEPENDENCY_DIED"
            REASON_EXCESSIVE_RESOURCE_USAGE -> "REASON_EXCESSIVE_RESOURCE_USAGE"
            REASON_INITIALIZATION_FAILURE -> "REASON_INITIALIZATION_FAILURE"
            REASON_LOW_MEMORY -> "REASON_LOW_MEMORY"
            REASON_PERMISSION_CHANGE -> "REASON_PERMISSION_CHANGE"
            REASON_OTHER -> "REASON_OTHER"
            REASON_UNKNOWN -> "REASON_UNKNOWN"
            REASON_USER_REQUESTED -> "REASON_USER_REQUESTED"
            REASON_USER_STOPPED -> "REASON_USER_STOPPED"
            else -> return "-1 (REASON_INVALID)"
        }
        // As in the importance lookup, an unmatched code leaves through the else branch and never
        // gets here.
        return "$this ($reason)"
    }
}
