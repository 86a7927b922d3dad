package jwt

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Reads the claims of a JSON web token. The signature is the server's business and is not checked.
 */
class JwtDecoder {

    class Claims(val subject: String?, val expiresAtSeconds: Long?)

    /**
     * Null when the token is not a JWT or its payload is not a JSON object.
     */
    fun decode(token: String): Claims? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        return try {
            val payload = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
            val claims = Json.parseToJsonElement(payload) as? JsonObject ?: return null
            Claims(claims["sub"]?.jsonPrimitive?.content, claims["exp"]?.jsonPrimitive?.longOrNull)
        } catch (exception: IllegalArgumentException) {
            null
        }
    }

    /**
     * True when the token has expired, or can't be read.
     */
    fun needsRefresh(token: String): Boolean {
        val expiresAt = decode(token)?.expiresAtSeconds ?: return true
        return expiresAt * 1000 <= System.currentTimeMillis()
    }
}
