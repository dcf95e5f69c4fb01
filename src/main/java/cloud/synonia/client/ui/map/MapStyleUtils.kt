package cloud.synonia.client.ui.map

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Property.NONE
import org.maplibre.android.style.layers.PropertyFactory.visibility

object MapStyleUtils {
    /**
     * While the raster flag is on, the inline OSM raster style is used and VECTOR_STYLE_URL is
     * never loaded.
     */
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
        // The raster style has no vector layers to hide.
        if (MapConfig.USE_LIGHT_RASTER_MAP) return
        style.layers
            .filter { layer -> shouldHideLayer(layer.id) }
            .forEach { layer -> runCatching { layer.setProperties(visibility(NONE)) } }
    }

    private fun shouldHideLayer(layerId: String): Boolean {
        // Lowercased so matching ignores case; "poi" must start the id, the other terms may appear
        // anywhere.
        val id = layerId.lowercase()
        return id.contains("3d") ||
            id.contains("extrusion") ||
            id.contains("building") ||
            id.startsWith("poi") ||
            id.contains("housenumber")
    }
}
