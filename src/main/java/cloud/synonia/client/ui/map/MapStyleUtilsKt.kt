@file:JvmName("MapStyleUtilsKt")

package cloud.synonia.client.ui.map

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * One raster source; above its maxzoom 19, tiles are overscaled up to the layer's maxzoom 22.
 */
internal val LIGHT_RASTER_STYLE_JSON =
    """
    {
      "version": 8,
      "sources": {
        "osm-raster": {
          "type": "raster",
          "tiles": [
            "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
          ],
          "tileSize": 256,
          "maxzoom": 19,
          "attribution": "(c) OpenStreetMap contributors"
        }
      },
      "layers": [
        {
          "id": "osm-raster-layer",
          "type": "raster",
          "source": "osm-raster",
          "minzoom": 0,
          "maxzoom": 22
        }
      ]
    }
    """.trimIndent()

fun shouldMoveCamera(
    state: CameraFollowState,
    latitude: Double,
    longitude: Double,
    nowMs: Long = System.currentTimeMillis(),
): Boolean {
    // Until initialized, every call moves the camera.
    if (!state.initialized) return true
    // The time limit is checked before distance, so even a large jump waits out the interval.
    if (nowMs - state.lastCameraMoveMs < MapConfig.CAMERA_FOLLOW_INTERVAL_MS) return false
    val prevLat = state.lastLatitude
    val prevLon = state.lastLongitude
    if (prevLat == null || prevLon == null) return true
    // Haversine distance; e.g. 0.0001° of latitude is about 11 m, enough to pass the 8 m
    // threshold.
    val distance = distanceMeters(prevLat, prevLon, latitude, longitude)
    return distance >= MapConfig.CAMERA_FOLLOW_MIN_MOVE_METERS
}

fun distanceMeters(
    lat1: Double,
    lon1: Double,
    lat2: Double,
    lon2: Double,
): Double {
    // Mean Earth radius in meters; altitude is ignored.
    val earthRadius = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a =
        sin(dLat / 2).pow(2.0) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2.0)
    return earthRadius * 2 * asin(sqrt(a))
}
