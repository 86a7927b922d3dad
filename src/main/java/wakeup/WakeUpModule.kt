/*
 * Lets this package use power.WakeUpModule under the plain name WakeUpModule.
 */
package wakeup

typealias WakeUpModule = power.WakeUpModule
