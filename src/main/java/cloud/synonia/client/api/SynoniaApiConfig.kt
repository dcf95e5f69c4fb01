package cloud.synonia.client.api

/**
 * Central uplink tuning — upload interval, traffic polling, and traffic query limits.
 */
object SynoniaApiConfig {

    // --- Public API paths (relative to server URL) ---
    const val HEALTH_PATH = "/api/health"
    /**
     * Paths begin with '/' because sanitizeServerUrl strips trailing slashes from the server URL.
     */
    const val POSITION_PATH = "/api/position"
    const val FLIGHTPLAN_PATH = "/api/flightplan"
    const val TRAFFIC_PATH = "/api/traffic"

    // --- Upload & polling intervals (ms) ---
    const val POSITION_INTERVAL_MS = 1000L
    const val TRAFFIC_POLL_INTERVAL_MS = 2000L
    const val HEALTH_POLL_INTERVAL_MS = 10_000L

    /** Main loop tick. */
    const val LOOP_SLEEP_MS = 100L

    /** How long to wait for a disconnect response. */
    const val DISCONNECT_WAIT_MS = 6_000L

    const val HTTP_TIMEOUT_SEC = 5L
    const val LOG_TAG = "SynoniaUplink"

    // --- Map viewport / traffic query ---
    const val DEFAULT_TRAFFIC_RADIUS_MILES = 12_500.0
    /**
     * The default equals the maximum, so traffic queries start at the widest allowed radius.
     */
    const val MAX_TRAFFIC_RADIUS_MILES = 12_500.0
    const val MIN_TRAFFIC_RADIUS_MILES = 50.0

    /** Padding factor applied to the viewport for traffic queries. */
    const val TRAFFIC_VIEWPORT_PAD = 1.15
}
