package cloud.synonia.client.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder of the latest parsed traffic plus poll-health counters.
 */
object TrafficStore {

    private val _aircraft = MutableStateFlow<List<TrafficAircraft>>(emptyList())
    val aircraft: StateFlow<List<TrafficAircraft>> = _aircraft.asStateFlow()

    /** Last human-readable fetch/parse error; cleared on each successful [update]. */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** Count of successful polls since the last [reset]. */
    private val _pollCount = MutableStateFlow(0L)
    val pollCount: StateFlow<Long> = _pollCount.asStateFlow()

    fun update(aircraft: List<TrafficAircraft>) {
        _aircraft.value = aircraft
        _lastError.value = null
        _pollCount.value = _pollCount.value + 1
        // Keep the per-aircraft trails in step with the current traffic set.
        TrafficTrailStore.sync(aircraft)
    }

    /**
     * Leaves the aircraft list and poll count untouched, so the last good traffic stays visible.
     * Passing null clears the error.
     */
    fun setError(message: String?) {
        _lastError.value = message
    }

    fun reset() {
        _aircraft.value = emptyList()
        _lastError.value = null
        _pollCount.value = 0
        // Also clears the trail store so no trails outlive the emptied traffic list.
        TrafficTrailStore.reset()
    }
}
