/*
 * Builds the map style, sets gesture and frame-rate options, and decides when a followed camera
 * should move. With USE_LIGHT_RASTER_MAP on, the style is the inline single-layer raster JSON and
 * stripHeavyVectorLayers returns at once. Otherwise the remote vector style is loaded, and layers
 * whose ids match are hidden. shouldMoveCamera only reads CameraFollowState, so the caller must
 * store the move time and position after moving.
 */
package cloud.synonia.client.ui.map

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Property.NONE
import org.maplibre.android.style.layers.PropertyFactory.visibility

object MapStyleUtils {
    fun styleBuilder(): Style.Builder =
        if (MapConfig.USE_LIGHT_RASTER_MAP) {
            Style.Builder().fromJson(LIGHT_RASTER_STYLE_JSON)
        } else {
            Style.Builder().fromUri(MapConfig.VECTOR_STYLE_URL)
        }

    fun configureMapForTracking(map: MapLibreMap) {
        map.uiSettings.apply {
            isTiltGesturesEnabled = false
            isRotateGesturesEnabled = true
            isZoomGesturesEnabled = true
            isCompassEnabled = false
        }
    }

    fun configureMapViewPerformance(mapView: MapView) {
        mapView.setMaximumFps(30)
    }

    fun stripHeavyVectorLayers(style: Style) {
        // The inline raster style has no vector layers to hide.
        if (MapConfig.USE_LIGHT_RASTER_MAP) return
        style.layers
            .filter { layer -> shouldHideLayer(layer.id) }
            .forEach { layer -> runCatching { layer.setProperties(visibility(NONE)) } }
    }

    private fun shouldHideLayer(layerId: String): Boolean {
        // Matching ignores case and uses substrings, except poi, which must be a prefix. For
        // example, "Building-3D" matches.
        val id = layerId.lowercase()
        return id.contains("3d") ||
            id.contains("extrusion") ||
            id.contains("building") ||
            id.startsWith("poi") ||
            id.contains("housenumber")
    }
}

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
    // Before the first move, always move so the camera jumps to the first fix.
    if (!state.initialized) return true
    // A call 600 ms after the last move returns false whatever the distance, because the interval
    // is 1000 ms.
    if (nowMs - state.lastCameraMoveMs < MapConfig.CAMERA_FOLLOW_INTERVAL_MS) return false
    val prevLat = state.lastLatitude
    val prevLon = state.lastLongitude
    if (prevLat == null || prevLon == null) return true
    val distance = distanceMeters(prevLat, prevLon, latitude, longitude)
    // A move of 5 m gives false, and 8 m or more gives true.
    return distance >= MapConfig.CAMERA_FOLLOW_MIN_MOVE_METERS
}

fun distanceMeters(
    lat1: Double,
    lon1: Double,
    lat2: Double,
    lon2: Double,
): Double {
    // Haversine distance on a sphere of mean Earth radius, in meters.
    val earthRadius = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a =
        sin(dLat / 2).pow(2.0) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2.0)
    // Points 0.001° of latitude apart give about 111 m.
    return earthRadius * 2 * asin(sqrt(a))
}
