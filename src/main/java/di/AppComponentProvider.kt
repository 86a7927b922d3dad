package di

import app.di.TrackerInjector
import de.solvaren.tracker.internal.work.EventBatchTransmitterWorker
import de.solvaren.tracker.internal.work.OnDemandTransmitterWorker

/**
 * Holds the tracker's injector for the classes that Android creates itself (workers, receivers,
 * the service), which can take no constructor arguments. The tracker sets it when it is initialized.
 */
object AppComponentProvider {

    /**
     * The inject overloads that the upload workers call.
     */
    interface Injector {
        fun inject(eventBatchTransmitterWorker: EventBatchTransmitterWorker)

        fun inject(onDemandTransmitterWorker: OnDemandTransmitterWorker)
    }

    private var component: TrackerInjector? = null

    fun component(): TrackerInjector = checkNotNull(component) { "The tracker is not initialized" }

    fun getTrackerComponent(): TrackerInjector = component()

    fun setComponent(component: TrackerInjector) {
        this.component = component
    }
}
