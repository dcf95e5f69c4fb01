package cloud.synonia.client.ui

/**
 * Same as AircraftLabelOverlay, plus the icao of the traffic aircraft labelled.
 */
private data class TrafficLabelOverlay(
    val icao: String,
    val text: String,
    val screenX: Float,
    val screenY: Float,
)
