/*
 * Builds broadcast PendingIntents that route activity-transition and geofence results to their
 * receivers, plus a filter for battery-change broadcasts. Both PendingIntents use request code 0.
 * They stay distinct because their target component and action differ, and Intent matching
 * compares those. FLAG_UPDATE_CURRENT makes a repeat call reuse an existing matching PendingIntent
 * and replace its extras.
 */
package di

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import app.exit.BuildVersionChecks
import dagger.Module
import dagger.Provides
import de.solvaren.tracker.internal.tracking.activity.ActivityTransitionReceiver
import de.solvaren.tracker.internal.tracking.geofence.GeofenceScannerReceiver

@Module
open class PendingIntentFactory {

	@Provides
	fun createActivityTransitionIntent(application: Application, buildManager: BuildVersionChecks): PendingIntent {
		val intent = Intent(application, ActivityTransitionReceiver::class.java).apply {
            action = "de.solvaren.tracker.action.ACTIVITY_TRANSITION"
        }
		val flags = pendingIntentFlags(buildManager)

		return PendingIntent.getBroadcast(application, 0, intent, flags)
    }

	@Provides
	fun createGeofenceIntent(application: Application, buildManager: BuildVersionChecks): PendingIntent {
		val intent = Intent(application, GeofenceScannerReceiver::class.java).apply {
            action = "de.solvaren.tracker.action.GEOFENCE_TRIGGERED"
        }
		val flags = pendingIntentFlags(buildManager)

		return PendingIntent.getBroadcast(application, 0, intent, flags)
    }

	@Provides
	fun batteryChangedFilter(): IntentFilter {
		return IntentFilter(Intent.ACTION_BATTERY_CHANGED)
	}

	/** Creates the flags required for the PendingIntent to work. */
	private fun pendingIntentFlags(buildManager: BuildVersionChecks): Int {
		// From Android 12 (S) a PendingIntent must declare its mutability. FLAG_MUTABLE lets the
		// sender fill in result data when it fires the intent. Older versions accept
		// FLAG_UPDATE_CURRENT alone.
		return if (buildManager.isAtLeastS()) {
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		} else {
			PendingIntent.FLAG_UPDATE_CURRENT
		}
	}
}
