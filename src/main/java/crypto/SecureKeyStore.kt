package crypto

import android.app.Application
import android.content.Context
import android.util.Base64

/**
 * Keeps the tracker's keys in the app's private storage, each under its alias.
 */
class SecureKeyStore(application: Application) {

    private val preferences = application.getSharedPreferences("solvaren_keys", Context.MODE_PRIVATE)

    fun getKey(alias: String): ByteArray? =
        preferences.getString(alias, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    fun putKey(alias: String, key: ByteArray) {
        preferences.edit().putString(alias, Base64.encodeToString(key, Base64.NO_WRAP)).apply()
    }

    fun removeKey(alias: String) {
        preferences.edit().remove(alias).apply()
    }
}
