/*
 * Dagger module that builds the application-wide objects from the Application passed to its
 * constructor. Those objects include key storage, crypto, the event bus, JSON, broadcast
 * receivers, the session store, the clock, the Room database and WorkManager. A @Singleton method
 * is called at most once per component, and every injection site shares its result. Methods
 * without @Singleton, such as the receiver providers, build a new object on each injection.
 * Qualifier annotations such as @ProvidePreferenceStorage or @SecureDatabase must match at the
 * injection site, or Dagger will not select that binding.
 */
package di

import android.app.Application
import android.content.pm.PackageManager
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.work.WorkManager
import app.dispatch.DispatcherProvider
import app.exit.BuildVersionChecks
import app.preferences.PreferenceSession
import app.session.SessionCipher
import app.timer.Timer
import crypto.CryptoDefaults
import crypto.CryptoProvider
import crypto.SecureKeyStore
import dagger.Module
import dagger.Provides
import tracker.util.DatabaseNames.getDatabaseName
import de.solvaren.tracker.internal.persistence.database.Database
import de.solvaren.tracker.internal.receivers.BatteryOptimizationsReceiver
import de.solvaren.tracker.internal.receivers.LocationServiceReceiver
import de.solvaren.tracker.internal.receivers.PowerSaveModeReceiver
import identity.DeviceInfo
import identity.SessionIdGenerator
import identity.DeviceIdentity
import javax.inject.Singleton
import json.JsonConverter
import org.greenrobot.eventbus.EventBus
import session.Session
import time.TimeController
import tracker.persistence.TrackerDatabaseProvider
import repository.EventRepository
import tracker.repository.EventRepositoryImpl

@Module
internal class AppModule(private val application: Application) {

	/**
	 * Exposes the constructor's Application to Dagger, so every provider below that takes an
	 * Application parameter receives this same instance.
	 */
	@Provides
	fun getApplication(): Application {
		return this.application
	}

	@Provides
	@Singleton
	@ProvidePreferenceStorage
	fun provideStorage(application: Application): SecureKeyStore {
		return SecureKeyStore(application)
	}

	@Provides
	@Singleton
	@ProvideCryptoProvider
	fun provideCryptoProvider(): CryptoProvider {
		return CryptoProvider(CryptoDefaults.instance)
	}

	@Provides
	@Singleton
	fun provideEventBus(): EventBus {
		// builder().build() creates a bus separate from EventBus.getDefault(), so only code that
		// injects this binding posts to and receives from it.
		return EventBus.builder().apply {
			// disable logging of exceptions thrown by subscribers
			logSubscriberExceptions(false)

			// disable messages for posted events that have zero subscribers
			logNoSubscriberMessages(false)
		}.build()
	}

	@Provides
	@Singleton
	fun provideJsonConverter(): JsonConverter {
		return JsonConverter()
	}

	/**
	 * Not scoped: each injection builds a new receiver, so a receiver that is registered and one
	 * that is later unregistered are only the same object if the caller keeps the instance.
	 */
	@Provides
	@RegisterLocationServiceReceiver
	fun provideLocationServiceReceiver(): LocationServiceReceiver {
		return LocationServiceReceiver()
	}

	@Provides
	@RegisterPowerSaveModeReceiver
	fun providePowerSaveModeReceiver(): PowerSaveModeReceiver {
		return PowerSaveModeReceiver()
	}

	@RegisterPowerSaveModeReceiver
	@Provides
    fun provideBatteryOptimizationsReceiver(): BatteryOptimizationsReceiver {
        return BatteryOptimizationsReceiver()
    }

	/**
	 * PreferenceSession is bound as Session and scoped once, so the token, session id and sequence
	 * values read and written elsewhere all go through one object.
	 */
	@Provides
	@Singleton
	fun provideSessionStore(): Session {
		return PreferenceSession(application)
	}

	@Provides
	@Singleton
	fun provideTimeController(): TimeController {
		// Timer.create() runs once, because the singleton scope shares one TimeController
		// everywhere.
		val timer = Timer.create()
		return TimeController(timer)
	}

	@Provides
	@Singleton
	fun provideTrackerRepository(trackerDatabase: TrackerDatabaseProvider, contextProvider: DispatcherProvider): EventRepository {
		return EventRepositoryImpl(trackerDatabase, contextProvider)
	}

	@Provides
	@Singleton
	fun provideWorkManager(application: Application): WorkManager {
		return WorkManager.getInstance(application)
	}

	/**
	 * The builder is a mutable singleton, so any option a consumer adds to it changes the one
	 * shared instance. The database file name comes from getDatabaseName(application).
	 */
	@Provides
	@Singleton
	fun provideRoomBuilder(application: Application): RoomDatabase.Builder<Database> {
		return Room.databaseBuilder(application,
			Database::class.java, getDatabaseName(application))
	}

	@Provides
	@Singleton
	@SecureDatabase
	fun provideTrackerDatabase(application: Application, builder: RoomDatabase.Builder<Database>, secretsManager: SessionCipher): TrackerDatabaseProvider {
		return TrackerDatabaseProvider(application, builder, secretsManager, true)
	}

	/**
	 * This is bound to the DeviceIdentity interface, which AuthManager reads for the user agent and for
	 * createSession.
	 */
	@Provides
	@Singleton
	fun provideDeviceInfo(application: Application, packageManager: PackageManager, buildManager: BuildVersionChecks,
						  session: Session, idGenerator: SessionIdGenerator): DeviceIdentity {
		// One DeviceInfo per component, so createSession and sessionId on every injected
		// DeviceIdentity act on the same stored session id.
		return DeviceInfo(application, packageManager, buildManager, session, idGenerator)
	}
}
