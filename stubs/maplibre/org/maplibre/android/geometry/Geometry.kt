// Stand-in for the MapLibre map renderer (see org.maplibre.android.MapLibre): geographic types.
package org.maplibre.android.geometry

/** A point on the earth in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)

/** A latitude/longitude rectangle in degrees. */
data class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
)

/** The part of the earth that the map view shows. */
class VisibleRegion(val latLngBounds: LatLngBounds)
