/*
 * Checks map rules. The marker label shows the squawk, then the route when both airports are
 * usable, otherwise the callsign, then the altitude. A tower needs an ATC callsign and a usable
 * field. The camera moves at most once per second and only after a move of about eight metres.
 */
package cloud.synonia.client.ui

import cloud.synonia.client.data.TrafficAircraft
import cloud.synonia.client.ui.map.CameraFollowState
import cloud.synonia.client.ui.map.MarkerLabelFormatter
import cloud.synonia.client.ui.map.TrafficClassification
import cloud.synonia.client.ui.map.shouldMoveCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MapRulesTest {
    @Test fun labelShowsRouteOnlyWithBothEndsAndFeetBelowOneThousand() {
        // Airports are upper-cased, and 3400 ft becomes FL034.
        assertEquals("1200 EDDM/KJFK FL034", MarkerLabelFormatter.format("1200", "", "eddm", "kjfk", 3_400.0))
        // An arrival of "n/a" hides the route, so the callsign is shown. 32 049 ft gives FL320.
        assertEquals("1200 DLH123 FL320", MarkerLabelFormatter.format("1200", "DLH123", "EDDM", "n/a", 32_049.0))
        // Below 1000 ft feet are shown, and 950.9 is cut to 950'.
        assertEquals("7000 950'", MarkerLabelFormatter.format("7000", null, "", "", 950.9))
    }

    @Test fun controlTowerNeedsAnAtcCallsignAndOneUsableField() {
        fun atc(callsign: String, model: String, livery: String) = TrafficClassification.detectControlTower(
            TrafficAircraft("A", 0.0, 0.0, 0.0, 0.0, 0, 0.0, 0.0, callsign, "", "", "", model, livery, ""))
        assertNull(atc("DLH1", "EDDF", "TWR"))
        assertNull(atc("EDDF_ATC", "N/A", "EDDF"))
        // An empty model shows as "????" in the label, with the livery GND as its last part.
        assertEquals("ATC_????_GND", atc("ATC_1", "", "GND")?.label())
    }

    @Test fun cameraFollowsAtMostOncePerSecondAndOnlyAfterEightMetres() {
        val state = CameraFollowState()
        assertEquals(true, shouldMoveCamera(state, 48.0, 11.0, nowMs = 0))
        state.initialized = true
        state.lastCameraMoveMs = 10_000
        state.lastLatitude = 48.0
        state.lastLongitude = 11.0
        // A move of one degree is refused at 10 999 ms, because only 999 ms have passed since the
        // last move at 10 000.
        assertEquals(false, shouldMoveCamera(state, 49.0, 11.0, nowMs = 10_999))
        // At 11 000 ms a full second has passed. A change of 0.00005° of latitude (about 5.6 m) is
        // still refused, while 0.0001° (about 11 m) moves the camera.
        assertEquals(false, shouldMoveCamera(state, 48.00005, 11.0, nowMs = 11_000))
        assertEquals(true, shouldMoveCamera(state, 48.0001, 11.0, nowMs = 11_000))
    }
}
