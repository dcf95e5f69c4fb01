/*
 * Runs SynoniaApiClient against the HTTP server replacement. Traffic from a client without a
 * flight plan must get default fields, an HTTP error must become TrafficResult.Failure, and a
 * blank key must fail each call without any request reaching the server.
 */
package cloud.synonia.client.api

import cloud.synonia.client.data.GpsPosition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class SynoniaApiClientTest {
    private val server = ApiServer()
    /**
     * The fix sits at 48.0, 11.0. The traffic query below is made from 48.1, 11.0.
     */
    private val fix = GpsPosition(48.0, 11.0, 3000.0, 45.0, 44.0, 150.0, 160.0, 700.0, 0L, "")

    @After fun close() = server.close()

    @Test fun trafficWithoutFlightPlanGetsTheDefaults() {
        SynoniaApiClient(server.url, "other").sendPosition(fix, "1200")
        val result = SynoniaApiClient(server.url, "mine").fetchTraffic(48.1, 11.0, 50.0)
        val aircraft = (result as SynoniaApiClient.TrafficResult.Success).aircraft.single()
        assertEquals(listOf("N/A", "N/A", "N/A", "N/A", "NO DATA", "", "1200"),
            with(aircraft) { listOf(departureAirport, arrivalAirport, airplaneModel, airplaneLivery, flightplanRoute, callsign, squawkCode) })
        // 0.1 degree of latitude is about 6.9 statute miles (2π × 3958.8 / 360 × 0.1 ≈ 6.91). The
        // delta of 0.1 allows small differences in the distance formula.
        assertEquals(6.9, aircraft.distanceMiles, 0.1)
        assertEquals(3000.0, aircraft.altitudeFt, 0.0)
    }

    @Test fun httpErrorIsAFailure() {
        // With "/missing" prefixed, request paths no longer start with "/api/", so the server has
        // no handler for them and answers 404.
        val result = SynoniaApiClient("${server.url}/missing", "mine").fetchTraffic(48.0, 11.0)
        assertTrue((result as SynoniaApiClient.TrafficResult.Failure).message.startsWith("HTTP 404"))
    }

    @Test fun blankKeySendsNothing() {
        // Space and tab alone must count as an empty key.
        val client = SynoniaApiClient(server.url, " \t")
        assertEquals(SynoniaApiClient.HealthResult.Failure("API key is empty"), client.fetchHealth())
        assertFalse(client.disconnect().success)
        assertEquals(SynoniaApiClient.ApiResult.Failure("API key is empty"), client.sendPosition(fix, "1200"))
        assertEquals(emptyList<String>(), server.requests)
    }
}
