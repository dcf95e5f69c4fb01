/*
 * Normalizes user-entered flight plan fields: blank or bad routes and squawks fall back to fixed
 * defaults, while cruise altitude yields null.
 */
package cloud.synonia.client.api

object FlightPlanUtils {

    fun sanitizeFlightplanRoute(route: String?): String {
        if (route.isNullOrBlank()) return "NO DATA"
        // Truncates to 500 characters before filtering, so "EGLL, DCT" becomes "EGLL DCT".
        val cleaned = route.take(500).map { char ->
            if (char.isLetterOrDigit() || char.isWhitespace() || char == '.' || char == '/') char else ""
        }.joinToString(separator = "").trim()
        return cleaned.ifEmpty { "NO DATA" }
    }

    fun validateAndPadSquawkCode(squawk: String?): String {
        if (squawk.isNullOrBlank()) return "0000"
        val trimmed = squawk.trim()
        if (trimmed.isEmpty()) return "0000"
        return try {
            val code = trimmed.toInt()
            // Out-of-range input such as 12345 or -5 becomes "0000".
            if (code in 0..9999) "%04d".format(code) else "0000"
        } catch (_: NumberFormatException) {
            "0000"
        }
    }

    fun parseCruiseAltitude(raw: String?): Int? {
        if (raw.isNullOrBlank()) return null
        return raw.trim().toIntOrNull()
    }
}
