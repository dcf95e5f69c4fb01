/*
 * Mutable record whose first-call, move-time and last-position fields shouldMoveCamera reads but
 * never updates.
 */
package cloud.synonia.client.ui.map

data class CameraFollowState(
    var initialized: Boolean = false,
    var followEnabled: Boolean = true,
    var lastCameraMoveMs: Long = 0,
    var lastLatitude: Double? = null,
    var lastLongitude: Double? = null,
    var currentZoom: Double = MapConfig.DEFAULT_ZOOM,
)
