package cloud.synonia.client.data

import cloud.synonia.client.ui.map.MapConfig

/**
 * The defaults are finer than the traffic ones: a jump is 0.2 miles, about 322 m.
 */
data class TrailParams(
    val jumpMiles: Double = MapConfig.TRAIL_JUMP_MILES,
    val recentWindow: Int = MapConfig.TRAIL_JUMP_WINDOW,
    val pendingConfirmCount: Int = MapConfig.TRAIL_JUMP_CONFIRM_SAMPLES,
    val minIntervalMs: Long = MapConfig.TRAIL_OWN_MIN_INTERVAL_MS,
    val minMoveMeters: Double = MapConfig.TRAIL_OWN_MIN_MOVE_METERS,
    // Fixes closer than this to the previous accepted one are dropped as jitter.
    val stationarySkipMeters: Double = MapConfig.TRAIL_STATIONARY_SKIP_METERS,
    val maxPoints: Int = MapConfig.TRAIL_OWN_MAX_POINTS,
    val maxAgeMs: Long? = null,
)
