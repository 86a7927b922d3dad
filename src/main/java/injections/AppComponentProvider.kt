/*
 * A second name for di.AppComponentProvider; both names mean one type.
 */
package injections

typealias AppComponentProvider = di.AppComponentProvider
