package cloud.synonia.client.data

/**
 * Request parameters for a traffic query: center position and radius in miles.
 */
data class TrafficQuery(
    val latitude: Double,
    val longitude: Double,
    val radiusMiles: Double,
)
