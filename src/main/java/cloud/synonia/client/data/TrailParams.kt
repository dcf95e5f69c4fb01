package cloud.synonia.client.data

/**
 * The defaults are finer than the traffic ones: a jump is 0.2 miles, about 322 m.
 */
data class TrailParams(
    val jumpMiles: Double = 0.20,
    val recentWindow: Int = 3,
    val pendingConfirmCount: Int = 3,
    val minIntervalMs: Long = 2_000L,
    val minMoveMeters: Double = 250.0,
    // Fixes closer than this to the previous accepted one are dropped as jitter.
    val stationarySkipMeters: Double = 15.0,
    val maxPoints: Int = 4_000,
    val maxAgeMs: Long? = null,
)
