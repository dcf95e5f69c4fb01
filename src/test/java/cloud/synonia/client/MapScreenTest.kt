/*
 * Runs MainActivity under Robolectric, with Device as the outer rule, and checks the map screen.
 * The cases cover the own and traffic labels with their detail sheets, the camera effects of the
 * PiP zoom and recentre broadcasts, entering picture-in-picture, and cycling the status overlay.
 * Positions and traffic are pushed straight into the stores, and the map is reached by walking the
 * activity's view tree.
 */
package cloud.synonia.client

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cloud.synonia.client.data.AppSettings
import cloud.synonia.client.data.GpsPosition
import cloud.synonia.client.data.SimulatorPositionStore
import cloud.synonia.client.data.TrafficAircraft
import cloud.synonia.client.data.TrafficQueryStore
import cloud.synonia.client.data.TrafficStore
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    /**
     * Order 0 makes Device run before the compose rule launches the activity, so the stores and
     * settings are reset first.
     */
    @get:Rule(order = 0) val device = Device()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The 35,000 ft altitude is what appears as FL350 in the label checked below.
     */
    private fun feedOwnPosition() = SimulatorPositionStore.updatePosition(
        GpsPosition(48.3538, 11.7861, 35_000.0, 90.0, 88.0, 250.0, 450.0, 0.0, System.currentTimeMillis(), "raw"),
    )

    /**
     * Searches the view tree depth-first for the first MapView. The final map!! fails the test if
     * the callback has not run by the time getMapAsync returns.
     */
    private fun map(): MapLibreMap {
        fun View.find(): MapView? = this as? MapView ?: (this as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() }
        }
        var map: MapLibreMap? = null
        rule.activity.window.decorView.find()!!.getMapAsync { map = it }
        return map!!
    }

    @Test fun ownAircraftShowsItsLabelAndOpensItsSheet() {
        // Squawk "42" is expected in the label as "0042", together with the callsign, the route
        // and the flight level.
        device.save(AppSettings(callsign = "DLH1", squawkCode = "42", departureAirport = "EDDM", arrivalAirport = "KJFK"))
        feedOwnPosition()
        rule.onNodeWithText("0042 DLH1 EDDM/KJFK FL350").assertIsDisplayed()
        rule.onNodeWithContentDescription("Own aircraft").performClick()
        rule.onNodeWithText("Callsign: DLH1").assertIsDisplayed()
    }

    @Test fun controlTowerShowsAsAtcAndOpensTrafficSheet() {
        feedOwnPosition()
        // An aircraft with an ATC tower callsign, expected to be labelled "ATC_EDDF_TWR" and
        // reachable by its ICAO address.
        TrafficStore.update(listOf(TrafficAircraft("3C6444", 48.40, 11.84, 0.0, 0.0, 0, 0.0, 0.0,
            "EDDF_ATC_TWR", "0000", "N/A", "N/A", "EDDF", "TWR", "NO DATA")))
        rule.onNodeWithText("ATC_EDDF_TWR").assertIsDisplayed()
        rule.onNodeWithContentDescription("Traffic 3C6444").performClick()
        rule.onNodeWithText("ICAO: 3C6444").assertIsDisplayed()
    }

    @Test fun pipZoomInRecentresZoomOutOnlyZoomsAndRecenterOnlyCentres() {
        feedOwnPosition()
        rule.waitForIdle()
        val map = map()
        val own = LatLng(48.3538, 11.7861)
        assertEquals(own, map.cameraPosition.target)
        // Zoom 10 is the zoom the follow effect used for the first centring.
        assertEquals(10.0, map.cameraPosition.zoom, 0.0)
        fun broadcast(action: String) {
            device.app.sendBroadcast(Intent(action).setPackage(device.app.packageName))
            rule.waitForIdle()
        }
        val elsewhere = LatLng(50.0, 8.0)
        // Moves the camera away, so the test can tell whether each action recentres or not.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(elsewhere, 10.0))
        broadcast(MainActivity.ACTION_PIP_ZOOM_IN)
        assertEquals(own, map.cameraPosition.target)
        assertEquals(11.0, map.cameraPosition.zoom, 0.0)
        // The camera-idle listener has published a traffic query centred on the recentred camera.
        val query = TrafficQueryStore.query.value!!
        assertEquals(own, LatLng(query.latitude, query.longitude))
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(elsewhere, 11.0))
        broadcast(MainActivity.ACTION_PIP_ZOOM_OUT)
        // Zoom-out leaves the target where it was and changes only the zoom.
        assertEquals(elsewhere, map.cameraPosition.target)
        assertEquals(10.0, map.cameraPosition.zoom, 0.0)
        broadcast(MainActivity.ACTION_PIP_RECENTER)
        assertEquals(own, map.cameraPosition.target)
        // Recenter moves back to the aircraft and keeps the current zoom.
        assertEquals(10.0, map.cameraPosition.zoom, 0.0)
    }

    @Test fun pipControlEntersPipAndHidesControlsAndOverlay() {
        rule.onNodeWithText("PiP").performClick()
        assertTrue(rule.activity.isInPictureInPictureMode)
        // The system's part: it reports the mode change to the activity.
        rule.runOnUiThread { rule.activity.onPictureInPictureModeChanged(true, rule.activity.resources.configuration) }
        rule.onNodeWithText("PiP").assertDoesNotExist()
        rule.onNodeWithText("FSWidget: DISCONNECTED").assertDoesNotExist()
    }

    /**
     * While disconnected, leaving the app does not enter picture-in-picture; once connecting, it
     * does.
     */
    @Test fun leavingTheAppEntersPipOnlyWhileConnected() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        rule.runOnUiThread { instrumentation.callActivityOnUserLeaving(rule.activity) }
        assertFalse(rule.activity.isInPictureInPictureMode)
        SimulatorPositionStore.setConnecting()
        rule.runOnUiThread { instrumentation.callActivityOnUserLeaving(rule.activity) }
        assertTrue(rule.activity.isInPictureInPictureMode)
    }

    @Test fun tappingTheOverlayCyclesItsModes() {
        // Each tap moves FULL to SINGLE_LINE, then STATUS_ONLY, then back to FULL, whose message
        // counter proves the wrap.
        rule.onNodeWithText("FSWidget: DISCONNECTED").performClick()
        rule.onNodeWithText("DISCONNECTED · traffic 0").performClick()
        rule.onNodeWithText("DISCONNECTED").performClick()
        rule.onNodeWithText("Messages received: 0").assertIsDisplayed()
    }
}
