package cloud.synonia.client.data

import cloud.synonia.client.api.SynoniaApiConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder of the desired traffic query (ownship position + coverage radius).
 * Null until the first [update].
 */
object TrafficQueryStore {

    private val _query = MutableStateFlow<TrafficQuery?>(null)
    val query: StateFlow<TrafficQuery?> = _query.asStateFlow()

    /** Publish the current ownship position and desired coverage radius (clamped to 50..12500). */
    fun update(latitude: Double, longitude: Double, radiusMiles: Double) {
        // Out-of-range radii are pinned, e.g. 10 becomes 50 and 20000 becomes 12500.
        val clamped = radiusMiles.coerceIn(SynoniaApiConfig.MIN_TRAFFIC_RADIUS_MILES, SynoniaApiConfig.MAX_TRAFFIC_RADIUS_MILES)
        _query.value = TrafficQuery(latitude, longitude, clamped)
    }

    fun reset() {
        // Readers see null again, as before the first update.
        _query.value = null
    }
}
