/*
 * Pulls an activity transition result out of a broadcast intent, returning null when the intent
 * carries none.
 */
package activity

import android.content.Intent
import com.google.android.gms.location.ActivityTransitionResult

class ActivityTransitionExtractor {
    fun extract(intent: Intent): ActivityTransitionResult? =
        if (ActivityTransitionResult.hasResult(intent)) ActivityTransitionResult.extractResult(intent) else null
}
