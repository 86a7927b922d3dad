/*
 * Carries one ActivityTransitionResult as a value, equal when the results are equal.
 */
package bus

import com.google.android.gms.location.ActivityTransitionResult

data class ActivityTransitionEventMessage(val result: ActivityTransitionResult)
