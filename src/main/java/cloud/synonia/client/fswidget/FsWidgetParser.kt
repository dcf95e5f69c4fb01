package cloud.synonia.client.fswidget

import cloud.synonia.client.data.GpsPosition

/**
 * Parses the FlightSimWidget PLUS Client Bridge response line.
 *
 * Response format (at least 8 pipe-separated numeric fields):
 *   LAT|LON|ALT|TRACK|MAG_TRACK|IAS|GS|VS
 */
object FsWidgetParser {

    private const val REQUEST = "req_gmap_dat\n"

    /** UTF-8 bytes of the request to write to the socket. */
    val requestBytes: ByteArray = REQUEST.toByteArray(Charsets.UTF_8)

    /**
     * Parses a single response line (without the trailing newline).
     * Returns null if the line is malformed.
     */
    fun parse(message: String, receivedAtMillis: Long): GpsPosition? {
        // Removes every carriage return and newline, including any inside the line.
        val trimmed = message.trim().replace("\n", "").replace("\r", "")
        val fields = trimmed.split('|')
        // Fields beyond the eighth are ignored; fewer than eight returns null.
        if (fields.size < 8) return null
        return try {
            // A frame with latitude, longitude, altitude and track all 0.0 is dropped as null; any
            // one non-zero value keeps it.
            GpsPosition(
                latitude = fields[0].trim().toDouble(),
                longitude = fields[1].trim().toDouble(),
                altitudeFeet = fields[2].trim().toDouble(),
                trackDegrees = fields[3].trim().toDouble(),
                magneticTrackDegrees = fields[4].trim().toDouble(),
                indicatedAirspeedKnots = fields[5].trim().toDouble(),
                groundSpeedKnots = fields[6].trim().toDouble(),
                verticalSpeedFpm = fields[7].trim().toDouble(),
                receivedAtMillis = receivedAtMillis,
                rawMessage = trimmed,
            ).takeIf {
                // Sanity check: discard all-zero frames
                !(it.latitude == 0.0 && it.longitude == 0.0 && it.altitudeFeet == 0.0 && it.trackDegrees == 0.0)
            }
        } catch (e: NumberFormatException) {
            // A non-numeric or empty field makes the whole line null.
            null
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }
}
