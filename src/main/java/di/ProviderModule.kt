/*
 * Dagger module that creates single shared instances of the power, location and motion components.
 * Their tuning values come from LocationConstants.instance. Play-services clients for fused
 * location, geofencing and activity recognition are obtained once from the Application. The sleep
 * and wake-up modules and the acceleration tracker all share the injected TimeController, so they
 * read time from one source.
 */
package di

import android.app.Application
import android.hardware.SensorManager
import api.LocationConstants
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices
import dagger.Module
import dagger.Provides
import downsampling.EventDownsampling
import javax.inject.Singleton
import motion.AccelerationTracker
import power.SleepModule
import power.WakeUpModule
import session.Session
import session.state.SessionMachine
import time.TimeController
import tracker.events.EventDispatcher

@Module
internal open class ProviderModule {

	@Provides
	@Singleton
	fun provideSleepModule(timeController: TimeController, session: Session): SleepModule {
		val lc = LocationConstants.instance

		// Arguments go in the constructor's order: the sleep delay and sample count, then the
		// wake-up delay and sample count, then the literal 3.
		return SleepModule(
			timeController,
			session,
			lc.sleepDelay(),
			lc.sleepSamples(),
			lc.wakeUpDelay(),
			lc.wakeUpSamples(),
			3,
		)
	}

	@Provides
	@Singleton
	fun provideFusedLocationClient(application: Application): FusedLocationProviderClient =
		LocationServices.getFusedLocationProviderClient(application)

	@Provides
	@Singleton
	fun provideGeofencingClient(application: Application): GeofencingClient =
		LocationServices.getGeofencingClient(application)

	@Provides
	@Singleton
	fun provideWakeUpModule(timeController: TimeController): WakeUpModule {
        val lc = LocationConstants.instance

		// The wake-up distance and time window are read once, when the singleton is first created.
		// Later changes to LocationConstants do not reach this instance.
		return WakeUpModule(
			timeController,
			lc.wakeUpDistance(),
			lc.wakeUpWindow()
		)
    }

	/**
	 * Holds no constructor state; the singleton scope alone makes every consumer share one state
	 * machine.
	 */
	@Provides
	@Singleton
	fun provideSessionMachine(): SessionMachine {
		return SessionMachine()
	}

	@Provides
	@Singleton
	fun provideActivityRecognitionClient(application: Application): ActivityRecognitionClient =
		ActivityRecognition.getClient(application)

	@Provides
	@Singleton
	fun provideAccelerationTracker(sensorManager: SensorManager, eventDownsampling: EventDownsampling, eventProcessor: EventDispatcher, timeController: TimeController): AccelerationTracker {
		val lc = LocationConstants.instance
		// samplingPeriod holds the sample period in seconds. size is the number of samples in one
		// window, e.g. 4 Hz and 10 s give 10 / 0.25 = 40. toInt() truncates any fraction.
		val samplingPeriod = (1.0 / lc.sampleRateHz())
		// A rate of 0 makes samplingPeriod Infinity, and size then truncates to 0.
		val size = (lc.windowSeconds() / samplingPeriod).toInt()

		return AccelerationTracker(sensorManager, eventDownsampling, eventProcessor, timeController, size)
	}
}
