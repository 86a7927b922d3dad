/*
 * Records one transition of a detected activity at a millisecond timestamp, serialized as
 * "AndroidActivityTransition" with the transition written as transition_type. The event type,
 * movement flag and attribute map are transient, derived at construction from the two enums, and
 * not written out.
 */
package de.solvaren.tracker.internal.core.events.batch

import de.solvaren.tracker.internal.core.events.BaseEvent
import events.BatchEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("AndroidActivityTransition")
internal data class AndroidActivityTransition(
  @SerialName("tracked_at_ms")
  override val trackedAtMs: Long,
  val activity: Activity,
  @SerialName("transition_type")
  val transition: Transition,
) : BatchEvent {

  @Transient
  override val type: BaseEvent.Type = BaseEvent.Type.AndroidActivityTransition

  @Transient
  val isMoving: Boolean = activity == Activity.WALKING || activity == Activity.RUNNING || activity == Activity.ON_BICYCLE || activity == Activity.IN_VEHICLE

  @Transient
  private val attributes: Map<String, String> = mapOf("activity" to activity.name, "transition" to transition.name)

  override fun getAttributes(): Map<String, String> {
    return attributes
  }

  @Suppress("unused")
  @Serializable
  enum class Activity {
    /**
     * Constant names appear in serialized output and attributes, so renaming one changes both.
     */
    STILL,
    WALKING,
    RUNNING,
    ON_BICYCLE,
    IN_VEHICLE,
    UNKNOWN,
  }

  @Serializable
  enum class Transition {
    ENTER,
    EXIT,
    UNKNOWN,
  }
}
