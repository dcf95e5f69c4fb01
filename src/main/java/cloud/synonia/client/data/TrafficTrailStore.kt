/*
 * Keeps one trail per non-blank ICAO address and republishes every trail's segments, flattened
 * into a single list, as a StateFlow after each sync or reset. Each sync call appends the current
 * position of every listed aircraft to its own TrailAccumulator, stamped with the sync time. It
 * then drops the trails of aircraft that have stayed absent long enough. The two maps are changed
 * only inside the object's synchronized methods, and the published list is replaced there too.
 */
package cloud.synonia.client.data

import cloud.synonia.client.ui.map.MapConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Traffic-specific trail accumulator. Reuses
 * [TrailAccumulator]'s jump detection + downsampling per ICAO24.
 *
 * Uses coarse thresholds for traffic positions and drops an aircraft's trail
 * once it has not been seen for 60s.
 */
object TrafficTrailStore {
    /**
     * The interval skip applies only to a fix timestamped before the previous one, and a null
     * maxAgeMs makes prune a no-op, so these trails never age out by time.
     */
    private val trafficParams = TrailParams(
        jumpMiles = MapConfig.TRAIL_TRAFFIC_JUMP_MILES,
        recentWindow = MapConfig.TRAIL_JUMP_WINDOW,
        pendingConfirmCount = MapConfig.TRAIL_JUMP_CONFIRM_SAMPLES,
        minIntervalMs = 0L,
        minMoveMeters = 250.0,
        stationarySkipMeters = MapConfig.TRAIL_STATIONARY_SKIP_METERS,
        maxPoints = MapConfig.TRAIL_TRAFFIC_MAX_POINTS,
        maxAgeMs = null,
    )

    private val byIcao = mutableMapOf<String, TrailAccumulator>()
    private val lastSeenMs = mutableMapOf<String, Long>()
    private val _segments = MutableStateFlow<List<List<TrailPoint>>>(emptyList())
    val segments: StateFlow<List<List<TrailPoint>>> = _segments.asStateFlow()

    @Synchronized
    fun sync(aircraft: List<TrafficAircraft>, nowMs: Long = System.currentTimeMillis()) {
        val seen = HashSet<String>(aircraft.size)
        for (ac in aircraft) {
            if (ac.icaoAddress.isBlank()) continue
            seen += ac.icaoAddress
            lastSeenMs[ac.icaoAddress] = nowMs
            // The fix takes nowMs, not any time carried by the aircraft.
            byIcao.getOrPut(ac.icaoAddress) { TrailAccumulator(trafficParams) }
                .append(TrailPoint(ac.latitude, ac.longitude, nowMs))
        }

        // An absent key is removed once nowMs minus its last-seen time reaches
        // TRAIL_TRAFFIC_GONE_MS; a key with no last-seen entry counts as seen at time 0.
        val gone = byIcao.keys.filter { it !in seen }
        for (key in gone) {
            if (nowMs - (lastSeenMs[key] ?: 0L) >= MapConfig.TRAIL_TRAFFIC_GONE_MS) {
                byIcao.remove(key)
                lastSeenMs.remove(key)
            }
        }

        publish()
    }

    @Synchronized
    fun reset() {
        byIcao.clear()
        lastSeenMs.clear()
        _segments.value = emptyList()
    }

    private fun publish() {
        _segments.value = byIcao.values.flatMap { it.snapshot() }
    }
}
