/*
 * Keeps longitude at 11.0 so that only latitude changes. TrailAccumulator must hold back a far
 * jump until more nearby fixes confirm it, then open a new segment. TrafficTrailStore must keep a
 * vanished aircraft's trail for 60 s.
 */
package cloud.synonia.client.data

import org.junit.Assert.assertEquals
import org.junit.Test

class TrailRulesTest {
    private fun point(latitude: Double, t: Long) = TrailPoint(latitude, 11.0, t)

    @Test fun farFixesWaitForConfirmationThenOpenANewSegment() {
        val trail = TrailAccumulator()
        trail.append(point(48.000, 0))
        trail.append(point(48.002, 3_000))
        trail.append(point(48.0021, 6_000))
        assertEquals(listOf(2), trail.snapshot().map { it.size })
        // A jump of one degree of latitude (about 111 km) is held back. After two far fixes the
        // snapshot is unchanged, and the third opens a second segment of three points.
        trail.append(point(49.000, 9_000))
        trail.append(point(49.001, 12_000))
        assertEquals(listOf(2), trail.snapshot().map { it.size })
        trail.append(point(49.002, 15_000))
        assertEquals(listOf(2, 3), trail.snapshot().map { it.size })
    }

    @Test fun trafficTrailOutlivesItsAircraftForSixtySeconds() {
        TrafficTrailStore.reset()
        val aircraft = TrafficAircraft("ABC123", 48.0, 11.0, 0.0, 0.0, 1, 0.0, 0.0, "", "", "", "", "", "", "")
        TrafficTrailStore.sync(listOf(aircraft), nowMs = 0L)
        TrafficTrailStore.sync(emptyList(), nowMs = 59_999L)
        assertEquals(1, TrafficTrailStore.segments.value.size)
        // The trail survives at 59 999 ms and is gone at 60 000 ms, so it is removed once exactly
        // 60 s have passed.
        TrafficTrailStore.sync(emptyList(), nowMs = 60_000L)
        assertEquals(0, TrafficTrailStore.segments.value.size)
    }
}
