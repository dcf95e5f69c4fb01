package cloud.synonia.client.api

/** Normalizes credentials before they are used. */
object ApiCredentialsUtils {

    /**
     * Removes every whitespace character (spaces, tabs, newlines) from [raw].
     */
    fun sanitizeApiKey(raw: String?): String {
        // Null or blank keys become empty, which start treats as map-only.
        if (raw.isNullOrBlank()) return ""
        return raw.replace(Regex("\\s+"), "")
    }

    fun sanitizeServerUrl(raw: String?): String =
        raw?.trim().orEmpty().ifBlank { AppSettingsFallback.DEFAULT_SERVER_URL }.trimEnd('/')

    /** True when [raw] differs from the [sanitized] value. */
    fun apiKeyWasTrimmed(raw: String, sanitized: String): Boolean =
        raw != sanitized

    private object AppSettingsFallback {
        const val DEFAULT_SERVER_URL = "https://synonia.cloud"
    }
}
