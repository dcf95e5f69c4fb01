// Stand-in for the MapLibre map renderer, whose native code cannot load on this machine. It holds
// only the members that the app calls; markers, labels and trails are drawn by the app's MapScreen.
package org.maplibre.android

import android.content.Context

/** The renderer's process-wide entry point; the stand-in has no native library to initialise. */
object MapLibre {
    @JvmStatic
    fun getInstance(context: Context): MapLibre = this
}
