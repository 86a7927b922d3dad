/*
 * Holds the CryptoDefaults it was built with and exposes them as defaults.
 */
package crypto

class CryptoProvider(val defaults: CryptoDefaults)
