/*
 * Runs one cancellable countdown that calls a TimerListener when the timeout elapses. start
 * cancels any earlier countdown, stores the listener and launches a coroutine that waits on the
 * default context, then calls back on the main context. cancel both stops the job and drops the
 * listener.
 */
package app.timer

import app.dispatch.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AsyncTimer(
    private val dispatcherProvider: DispatcherProvider
) {
    /**
     * The SupervisorJob keeps the scope alive after a child fails, so later starts can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.getMainContext())
    private var job: Job? = null
    private var listener: TimerListener? = null

    fun cancel() {
        job?.cancel()
        listener = null
    }

    /**
     * False before the first start, after cancel, and once an expiry has completed.
     */
    fun isRunning(): Boolean = job?.isActive == true

    fun start(
        timeout: Long,
        listener: TimerListener
    ) {
        cancel()
        this.listener = listener
        job = scope.launch { scheduleTimeout(timeout) }
    }

    // Waits off the main context, then notifies the listener back on it
    private suspend fun scheduleTimeout(timeout: Long) {
        withContext(dispatcherProvider.getDefaultContext()){
            delay(timeout)
            withContext(dispatcherProvider.getMainContext()){
                // The field is read at expiry, so a listener cleared by cancel is skipped.
                listener?.onTimerExpired()
            }
        }
    }
}
