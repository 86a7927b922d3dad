package app.dispatch

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Provider for coroutine dispatcher instances.
 */
open class DispatcherProvider {
    /**
     * Each dispatcher is resolved on first read of its property. Dispatchers.Main is never touched
     * unless getMainContext is used.
     */
    private val mainContextLazy: Lazy<CoroutineContext> = lazy(MainDispatcherSupplier)
    private val defaultContextLazy = lazy(DefaultDispatcherSupplier)
    private val ioContextLazy = lazy(IoDispatcherSupplier)

    /**
     * The functions are open, so a subclass can substitute other contexts.
     */
    open fun getMainContext(): CoroutineContext = mainContextLazy.value

    open fun getDefaultContext(): CoroutineContext = defaultContextLazy.value

    open fun getIoContext(): CoroutineContext = ioContextLazy.value

    /**
     * Each supplier runs at most once per instance, under lazy's default synchronized mode.
     */
    private object MainDispatcherSupplier : (() -> CoroutineContext) {
        override fun invoke(): CoroutineContext {
            return Dispatchers.Main
        }
    }

    private object DefaultDispatcherSupplier : (() -> CoroutineContext) {
        override fun invoke(): CoroutineContext {
            return Dispatchers.Default
        }
    }

    private object IoDispatcherSupplier : (() -> CoroutineContext) {
        override fun invoke(): CoroutineContext {
            return Dispatchers.IO
        }
    }
}
