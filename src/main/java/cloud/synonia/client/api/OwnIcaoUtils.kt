/*
 * Derives an uppercase six-hex-digit identifier from an API key by hashing its sanitized UTF-8
 * bytes with MD5.
 */
package cloud.synonia.client.api

import java.security.MessageDigest

/** ICAO-24 hex is the first 3 bytes of MD5(APIKEY). */
object OwnIcaoUtils {
    fun icaoFromApiKey(apiKey: String): String? {
        val sanitized = ApiCredentialsUtils.sanitizeApiKey(apiKey)
        // Blank keys yield null instead of a hash.
        if (sanitized.isBlank()) return null
        val digest = MessageDigest.getInstance("MD5").digest(sanitized.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(6).uppercase()
    }
}
