package cloud.synonia.client.ui.map

object MapConfig {
    const val VECTOR_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"
    const val USE_LIGHT_RASTER_MAP = true
    /**
     * Zoom bounds; DEFAULT_ZOOM must stay within MIN_ZOOM..MAX_ZOOM.
     */
    const val MIN_ZOOM = 2.0
    const val MAX_ZOOM = 17.0
    const val ZOOM_STEP = 1.0
    const val DEFAULT_ZOOM = 10.0
    /**
     * With the next value, shouldMoveCamera moves at most once per second, and only after at least
     * 8 m of travel.
     */
    const val CAMERA_FOLLOW_INTERVAL_MS = 1_000L
    const val CAMERA_FOLLOW_MIN_MOVE_METERS = 8.0

    /** Minimum distance (meters) before own trail gets a new point. */
    const val TRAIL_OWN_MIN_MOVE_METERS = 250.0

    /** Minimum interval (ms) between own trail points. */
    const val TRAIL_OWN_MIN_INTERVAL_MS = 2_000L

    /** Max circular buffer size for own trail. */
    const val TRAIL_OWN_MAX_POINTS = 4_000

    /** Stationary traffic aircraft won't get trail updates below this move distance (meters). */
    const val TRAIL_STATIONARY_SKIP_METERS = 15.0

    /** Jump-cut if position jumps more than this (miles). */
    const val TRAIL_JUMP_MILES = 0.2

    /** Window size for jump detection. */
    const val TRAIL_JUMP_WINDOW = 3

    /** How many remaining points must agree after a jump to accept. */
    const val TRAIL_JUMP_CONFIRM_SAMPLES = 3

    /** If traffic aircraft jumps more than this between polls, trail resets. */
    const val TRAIL_TRAFFIC_JUMP_MILES = 1.0

    /** Traffic trails older than this without updates get fully removed. */
    const val TRAIL_TRAFFIC_GONE_MS = 60_000L

    /**
     * Cap on trail points per traffic aircraft, matching TRAIL_OWN_MAX_POINTS.
     */
    const val TRAIL_TRAFFIC_MAX_POINTS = 4_000
}
