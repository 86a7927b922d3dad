package mapping

import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import de.solvaren.tracker.internal.core.events.batch.AndroidActivityTransition

/**
 * Translates the integer codes of the Play services activity APIs into the tracker's own
 * AndroidActivityTransition enums. Any code that is not listed maps to UNKNOWN instead of failing.
 */
internal object AndroidActivityMapper {

    /**
     * Only these five activity types keep their identity. For example, DetectedActivity.TILTING is
     * not listed, so it maps to Activity.UNKNOWN.
     */
    fun mapToActivity(activityType: Int): AndroidActivityTransition.Activity = when (activityType) {
        DetectedActivity.STILL -> AndroidActivityTransition.Activity.STILL
        DetectedActivity.WALKING -> AndroidActivityTransition.Activity.WALKING
        DetectedActivity.RUNNING -> AndroidActivityTransition.Activity.RUNNING
        DetectedActivity.ON_BICYCLE -> AndroidActivityTransition.Activity.ON_BICYCLE
        DetectedActivity.IN_VEHICLE -> AndroidActivityTransition.Activity.IN_VEHICLE
        else -> AndroidActivityTransition.Activity.UNKNOWN
    }

    /**
     * Only enter and exit are recognised; any other value becomes Transition.UNKNOWN.
     */
    fun mapToTransition(transitionType: Int): AndroidActivityTransition.Transition = when (transitionType) {
        ActivityTransition.ACTIVITY_TRANSITION_ENTER -> AndroidActivityTransition.Transition.ENTER
        ActivityTransition.ACTIVITY_TRANSITION_EXIT -> AndroidActivityTransition.Transition.EXIT
        else -> AndroidActivityTransition.Transition.UNKNOWN
    }
}
