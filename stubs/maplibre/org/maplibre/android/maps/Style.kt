// Stand-in for the MapLibre map renderer (see org.maplibre.android.MapLibre): a style is its list
// of layers, read from the style JSON; a style named by URI is not fetched and has none.
package org.maplibre.android.maps

import org.json.JSONObject
import org.maplibre.android.style.layers.Layer

class Style internal constructor(val layers: List<Layer>) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        private var json: String? = null

        fun fromJson(styleJson: String) = apply { json = styleJson }

        fun fromUri(uri: String) = apply { json = null }

        internal fun build(): Style {
            val layers = json?.let { JSONObject(it).optJSONArray("layers") }
            return Style(List(layers?.length() ?: 0) { Layer(layers!!.getJSONObject(it).getString("id")) })
        }
    }
}
