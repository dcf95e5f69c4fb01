// Stand-in for the MapLibre map renderer (see org.maplibre.android.MapLibre): the camera.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/** Where the camera looks and how far it is zoomed in (0 shows the whole world in one tile). */
data class CameraPosition(val target: LatLng?, val zoom: Double)

/** A change of the camera; a null part keeps the current value. */
class CameraUpdate internal constructor(val target: LatLng?, val zoom: Double?) {
    internal fun applyTo(position: CameraPosition) =
        CameraPosition(target ?: position.target, zoom ?: position.zoom)
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate(latLng, zoom)

    @JvmStatic
    fun zoomTo(zoom: Double) = CameraUpdate(null, zoom)
}
