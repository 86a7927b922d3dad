/*
 * Hands its holder the ForegroundNotifier behind a binder.
 */
package service

interface ServiceBinder {
    fun getService(): ForegroundNotifier
}
