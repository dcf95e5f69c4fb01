/*
 * Turns a stream of position fixes into a trail made of line segments. On append, a fix first
 * triggers age pruning. It is then accepted if it lies within jumpMiles of at least one of the
 * newest recentWindow accepted points. Otherwise it waits in pending, and once pendingConfirmCount
 * pending fixes lie within jumpMiles of the newest one, they start a new segment. Accepted points
 * pass a jitter and interval skip, then a cap on total points that thins segment interiors. Public
 * methods are synchronized, and the private helpers run only from them under that lock.
 */
package cloud.synonia.client.data

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * In-memory aircraft trail with client-side jump detection:
 * - Hold back new fixes that lie more than [TrailParams.jumpMiles] from all
 *   *recent accepted* positions until enough of them agree with each other
 * - When confirmed, split the line instead of drawing an impossible jump
 * - Downsample dense fixes to keep the line clean and costs bounded
 */
class TrailAccumulator(
    private val params: TrailParams = TrailParams(),
) {
    /**
     * Each inner list is drawn as one line, and a confirmed jump opens a new one.
     */
    private val segments = mutableListOf<MutableList<TrailPoint>>()
    /**
     * Candidate jump fixes; snapshot never includes them.
     */
    private val pending = mutableListOf<TrailPoint>()

    @Synchronized
    fun append(point: TrailPoint) {
        prune(point.timestampMs)

        // The very first fix skips the jitter checks and the cap.
        if (segments.isEmpty() && pending.isEmpty()) {
            segments += mutableListOf(point)
            return
        }

        // Pending is cleared only by an accepted fix, so confirming fixes must arrive with no
        // accepted fix between them.
        if (!isJump(point)) {
            pending.clear()
            appendAccepted(point)
            return
        }

        pending += point
        val anchor = pending.last()
        // The newest fix always survives at distance 0; with pending A, B, C where C is near B but
        // far from A, only B and C remain.
        pending.removeAll { distanceMiles(it, anchor) > params.jumpMiles }

        // With a count of 3, the third agreeing fix moves all three into a fresh segment, each
        // still subject to the skip checks.
        if (pending.size >= params.pendingConfirmCount) {
            val cluster = pending.toList()
            pending.clear()
            segments += mutableListOf<TrailPoint>()
            for (confirmed in cluster) {
                appendAccepted(confirmed)
            }
        }
    }

    @Synchronized
    fun prune(nowMs: Long = System.currentTimeMillis()) {
        // No age window when [TrailParams.maxAgeMs] is null (traffic session trails).
        val maxAge = params.maxAgeMs ?: return
        val cutoff = nowMs - maxAge
        pending.removeAll { it.timestampMs < cutoff }
        // Segments left empty by the cutoff are removed, and the surviving points keep their
        // order.
        val pruned = segments.mapNotNull { segment ->
            val kept = segment.filter { it.timestampMs >= cutoff }
            if (kept.isEmpty()) null else kept.toMutableList()
        }
        segments.clear()
        segments.addAll(pruned)
    }

    @Synchronized
    fun clear() {
        segments.clear()
        pending.clear()
    }

    @Synchronized
    fun isBlank(): Boolean = segments.isEmpty() && pending.isEmpty()

    @Synchronized
    fun snapshot(): List<List<TrailPoint>> = segments.map { it.toList() }

    private fun isJump(point: TrailPoint): Boolean {
        val recent = recentAccepted()
        // With no accepted points left, for example after pruning, any fix is accepted.
        if (recent.isEmpty()) return false
        return recent.all { distanceMiles(it, point) > params.jumpMiles }
    }

    private fun recentAccepted(): List<TrailPoint> {
        val recent = mutableListOf<TrailPoint>()
        // Points are gathered newest first and may cross segment boundaries.
        outer@ for (segment in segments.asReversed()) {
            for (pt in segment.asReversed()) {
                recent += pt
                if (recent.size >= params.recentWindow) break@outer
            }
        }
        return recent
    }

    private fun appendAccepted(point: TrailPoint) {
        // Prune can leave no segments, so one is created on demand.
        val current = segments.lastOrNull() ?: mutableListOf<TrailPoint>().also { segments += it }
        val last = current.lastOrNull()
        if (last != null && shouldSkip(last, point)) return
        current += point
        enforceMaxPoints()
    }

    private fun shouldSkip(last: TrailPoint, point: TrailPoint): Boolean {
        val distanceMeters = distanceMeters(last, point)
        // A fix this close is dropped however much time has passed.
        if (distanceMeters < params.stationarySkipMeters) return true
        val dt = point.timestampMs - last.timestampMs
        return dt < params.minIntervalMs && distanceMeters < params.minMoveMeters
    }

    private fun enforceMaxPoints() {
        var total = segments.sumOf { it.size }
        if (total <= params.maxPoints) return

        // Keep endpoints, thin the middle (simple decimation is enough here).
        for (segment in segments) {
            if (total <= params.maxPoints) break
            if (segment.size <= 2) continue
            val thinned = mutableListOf<TrailPoint>()
            thinned += segment.first()
            var i = 1
            while (i < segment.lastIndex) {
                if (i % 2 == 1 && total > params.maxPoints) {
                    total--
                    i++
                    continue
                }
                thinned += segment[i]
                i++
            }
            thinned += segment.last()
            segment.clear()
            segment += thinned
        }
    }

    companion object {
        private const val EARTH_RADIUS_METERS = 6_371_000.0
        private const val METERS_PER_MILE = 1_609.344

        fun distanceMeters(a: TrailPoint, b: TrailPoint): Double =
            distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude)

        fun distanceMiles(a: TrailPoint, b: TrailPoint): Double = distanceMeters(a, b) / METERS_PER_MILE

        fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val sinLat = sin(dLat / 2)
            val sinLon = sin(dLon / 2)
            val h = sinLat.pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sinLon.pow(2)
            // Haversine distance on a sphere of EARTH_RADIUS_METERS, with inputs in degrees.
            return 2 * EARTH_RADIUS_METERS * asin(sqrt(h))
        }
    }
}
