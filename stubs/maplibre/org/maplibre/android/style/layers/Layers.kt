// Stand-in for the MapLibre map renderer (see org.maplibre.android.MapLibre): style layers and
// their properties, kept by name since nothing is rendered.
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

class Layer internal constructor(val id: String) {
    private val properties = mutableMapOf<String, Any?>()

    fun setProperties(vararg values: PropertyValue<*>) {
        values.forEach { properties[it.name] = it.value }
    }
}

object Property {
    const val NONE = "none"
}

object PropertyFactory {
    @JvmStatic
    fun visibility(value: String) = PropertyValue("visibility", value)
}
