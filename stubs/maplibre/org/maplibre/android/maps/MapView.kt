// Stand-in for the MapLibre map renderer (see org.maplibre.android.MapLibre): the map view is a
// plain View with a flat background; it draws no tiles.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : View(context) {
    private val map = MapLibreMap(this)

    init {
        setBackgroundColor(Color.rgb(0xDD, 0xE6, 0xEE))
    }

    /** The map is ready at once, since no renderer has to start. */
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    /** A new size shows another region, so the camera listeners hear of it. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        map.notifyCameraChanged()
    }

    // The renderer's lifecycle; the stand-in holds no surface or thread to start or free.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun setMaximumFps(fps: Int) {}
}
