package app.session

import crypto.SecureKeyStore
import java.security.SecureRandom

/**
 * The key of the tracker's database, kept under keyAlias. A key is made on first use; clear()
 * drops it, so the next getKey() makes a new one.
 */
class SessionCipher(private val keyStore: SecureKeyStore, private val keyAlias: String) {

    /**
     * Null only when no key can be kept.
     */
    fun getKey(): ByteArray? {
        keyStore.getKey(keyAlias)?.let { return it }
        keyStore.putKey(keyAlias, ByteArray(KEY_SIZE).also { SecureRandom().nextBytes(it) })
        return keyStore.getKey(keyAlias)
    }

    fun clear() {
        keyStore.removeKey(keyAlias)
    }

    private companion object {
        const val KEY_SIZE = 32
    }
}
