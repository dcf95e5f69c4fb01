package cloud.synonia.client.ui

/**
 * Label text anchored at a screen position rather than a map coordinate.
 */
private data class AircraftLabelOverlay(
    val text: String,
    val screenX: Float,
    val screenY: Float,
)
