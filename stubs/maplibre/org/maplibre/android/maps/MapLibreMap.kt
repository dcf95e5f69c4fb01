// Stand-in for the MapLibre map renderer (see org.maplibre.android.MapLibre): the map object keeps
// the camera and projects with Web Mercator for its view's size.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set
    val projection = Projection()
    private val moveListeners = mutableListOf<OnCameraMoveListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moveListeners += listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }

    /** Moves at once, without animation, then reports the move and the idle camera. */
    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
        notifyCameraChanged()
    }

    internal fun notifyCameraChanged() {
        moveListeners.toList().forEach { it.onCameraMove() }
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    /** The style loads at once: there is nothing to fetch or parse beyond its layer list. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) = callback.onStyleLoaded(builder.build())

    inner class Projection internal constructor() {
        /** World size in pixels at the current zoom: 512 density-independent pixels at zoom 0. */
        private fun worldSize() = 512.0 * view.resources.displayMetrics.density * 2.0.pow(cameraPosition.zoom)

        private fun center() = cameraPosition.target ?: LatLng(0.0, 0.0)

        fun toScreenLocation(latLng: LatLng): PointF {
            val size = worldSize()
            val c = center()
            return PointF(
                (view.width / 2.0 + (mercatorX(latLng.longitude) - mercatorX(c.longitude)) * size).toFloat(),
                (view.height / 2.0 + (mercatorY(latLng.latitude) - mercatorY(c.latitude)) * size).toFloat(),
            )
        }

        fun fromScreenLocation(point: PointF): LatLng {
            val size = worldSize()
            val c = center()
            val x = mercatorX(c.longitude) + (point.x - view.width / 2.0) / size
            val y = mercatorY(c.latitude) + (point.y - view.height / 2.0) / size
            return LatLng(Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y))) - PI / 2), x * 360.0 - 180.0)
        }

        val visibleRegion: VisibleRegion
            get() {
                val topLeft = fromScreenLocation(PointF(0f, 0f))
                val bottomRight = fromScreenLocation(PointF(view.width.toFloat(), view.height.toFloat()))
                return VisibleRegion(
                    LatLngBounds(topLeft.latitude, bottomRight.longitude, bottomRight.latitude, topLeft.longitude),
                )
            }

        // Web Mercator, with both coordinates scaled to 0..1 across the world.
        private fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

        private fun mercatorY(latitude: Double): Double {
            val phi = Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
            return (1 - ln(tan(PI / 4 + phi / 2)) / PI) / 2
        }
    }

    private companion object {
        const val MAX_LATITUDE = 85.05112878
    }
}

/** Gesture and compass switches; the stand-in takes no gestures, so they are only kept. */
class UiSettings {
    var isTiltGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isCompassEnabled = true
}
