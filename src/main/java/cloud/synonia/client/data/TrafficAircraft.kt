package cloud.synonia.client.data

/**
 * A single nearby aircraft from the traffic feed.
 */
data class TrafficAircraft(
    /** ICAO address identifying the airframe. */
    val icaoAddress: String,
    /** Latitude in degrees. */
    val latitude: Double,
    /** Longitude in degrees. */
    val longitude: Double,
    /** Altitude in feet. */
    val altitudeFt: Double,
    /** Vertical speed in feet per minute. */
    val verticalSpeedFtMin: Double,
    /** Airborne indicator as reported by the feed. */
    val airborneFlag: Int,
    /** Heading in degrees true. */
    val headingTrue: Double,
    /** Speed in knots. */
    val velocityKnots: Double,
    /** ATC callsign. May be blank. */
    val callsign: String,
    /** Squawk code. */
    val squawkCode: String,
    /** Departure airport. May be blank. */
    val departureAirport: String,
    /** Arrival airport. May be blank. */
    val arrivalAirport: String,
    /** Airplane model. May be blank. */
    val airplaneModel: String,
    /** Airplane livery. May be blank. */
    val airplaneLivery: String,
    /** Flight plan route. May be blank. */
    val flightplanRoute: String,
    /** Distance in miles; defaults to 0.0. */
    val distanceMiles: Double = 0.0,
)
