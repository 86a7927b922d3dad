/*
 * Holds the single, lazily created tracker that SolvaRen.getInstance returns. initialize must run
 * before any other call. It first publishes the component to AppComponentProvider, which the
 * receivers and observers inject from, and only then fills solvaRenController through injection.
 * The three broadcast receivers are registered on the application as not exported, so only the
 * system and the app itself can reach them. The controller is initialized last, with the
 * notification and the callback.
 */
package de.solvaren.tracker.internal

import android.app.Application
import android.app.Notification
import android.content.IntentFilter
import android.location.LocationManager
import android.os.PowerManager
import androidx.core.content.ContextCompat
import api.MotionTagController
import app.di.TrackerComponent
import de.solvaren.tracker.SolvaRen
import di.AppComponentProvider
import di.AppModule
import javax.inject.Inject

/**
 * The tracker behind SolvaRen: initialize builds the tracker's component and registers its
 * receivers; every other call goes to the controller.
 */
class SolvaRenImpl private constructor() : SolvaRen() {

    /**
     * Set by component.inject in initialize; any call that reaches it before then throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var solvaRenController: MotionTagController

    override fun initialize(application: Application, notification: Notification, callback: Callback) {
        val appModule = AppModule(application)
        val component = TrackerComponent.builder().appModule(appModule).build()
        // This must happen before the receivers are registered, because each receiver calls
        // AppComponentProvider.component() when a broadcast arrives.
        AppComponentProvider.setComponent(component)
        component.inject(this)
        // Each receiver instance comes from the app module, and each filter admits only the action
        // that receiver checks for in onReceive.
        ContextCompat.registerReceiver(application, appModule.provideLocationServiceReceiver(),
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(application, appModule.providePowerSaveModeReceiver(),
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(application, appModule.provideBatteryOptimizationsReceiver(),
            IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        solvaRenController.initialize(notification, callback)
    }

    override fun setWifiOnlyDataTransfer(wifiOnly: Boolean) = solvaRenController.setWifiOnlyDataTransfer(wifiOnly)

    override fun setUserToken(userToken: String?) = solvaRenController.setUserToken(userToken)

    override fun getUserToken(): String? = solvaRenController.getUserToken()

    override fun start() = solvaRenController.start()

    override fun stop() = solvaRenController.stop()

    override fun isTrackingActive(): Boolean = solvaRenController.isTrackingActive()

    override fun clearData(callback: () -> Unit) = solvaRenController.clearData(callback)

    companion object {
        // by lazy is synchronized by default, so concurrent first calls still create only one
        // instance.
        val instance: SolvaRenImpl by lazy { SolvaRenImpl() }
    }
}
