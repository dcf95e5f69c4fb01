package cloud.synonia.client.data

/**
 * Aircraft position.
 *
 * All angles: degrees.  Speeds: knots.  Altitude & vertical speed: feet / fpm.
 */
data class GpsPosition(
    val latitude: Double,
    val longitude: Double,
    val altitudeFeet: Double,
    /** True track in degrees. */
    val trackDegrees: Double,
    /** Magnetic track in degrees. */
    val magneticTrackDegrees: Double,
    val indicatedAirspeedKnots: Double,
    val groundSpeedKnots: Double,
    val verticalSpeedFpm: Double,
    /** Time when this message was received, in milliseconds. */
    val receivedAtMillis: Long,
    /** Original message as received. */
    val rawMessage: String,
)
