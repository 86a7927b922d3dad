/*
 * A settings holder whose single shared instance is kept in its companion.
 */
package crypto

class CryptoDefaults {
    companion object {
        val instance = CryptoDefaults()
    }
}
