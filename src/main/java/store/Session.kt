/*
 * Lets code in this package refer to session.Session by the plain name Session.
 */
package store

typealias Session = session.Session
