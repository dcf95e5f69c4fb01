package cloud.synonia.client.ui.map

import cloud.synonia.client.api.SynoniaApiConfig
import cloud.synonia.client.data.TrafficQueryStore
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.geometry.LatLng

private const val METERS_PER_MILE = 1_609.344

/**
 * Derives the traffic query from the map's viewport and publishes it to
 * [TrafficQueryStore]: the camera center plus a radius in miles reaching the
 * farthest visible corner. The factor of 1.15 adds a small margin so the
 * edges of the view are not clipped.
 */
fun publishTrafficQueryFromMap(map: MapLibreMap) {
    // Without a camera target, nothing is published.
    val center = map.cameraPosition.target ?: return
    val bounds = map.projection.visibleRegion.latLngBounds
    // Takes the farthest corner, since the center need not be equidistant from all four corners.
    val workingRadiusM = listOf(
        LatLng(bounds.latitudeNorth, bounds.longitudeWest),
        LatLng(bounds.latitudeNorth, bounds.longitudeEast),
        LatLng(bounds.latitudeSouth, bounds.longitudeWest),
        LatLng(bounds.latitudeSouth, bounds.longitudeEast),
    ).maxOf { corner ->
        distanceMeters(center.latitude, center.longitude, corner.latitude, corner.longitude)
    }
    // For 10,000 m: 10,000 / 1,609.344 ≈ 6.21 mi, times 1.15 ≈ 7.15 mi.
    val radiusMiles = workingRadiusM / METERS_PER_MILE * SynoniaApiConfig.TRAFFIC_VIEWPORT_PAD
    TrafficQueryStore.update(center.latitude, center.longitude, radiusMiles)
}
