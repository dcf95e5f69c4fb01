/*
 * Drives tracking end to end under Robolectric. MainActivity comes from the Compose rule, beside
 * an FSWidget bridge replacement and an HTTP server replacement that records every request as
 * "METHOD /path". Each test starts tracking from the screen or through FsWidgetService. It then
 * waits on the app's global stores (SimulatorPositionStore, UplinkStore, TrafficStore,
 * TrafficTrailStore, HealthStore) and on the posted notification, and checks what reached the
 * server. A new bridge and server are built for each test instance and closed after each test, so
 * request counts start at zero in every test.
 */
package cloud.synonia.client

import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cloud.synonia.client.api.OwnIcaoUtils
import cloud.synonia.client.api.SynoniaApiClient
import cloud.synonia.client.data.AppSettings
import cloud.synonia.client.data.ConnectionState
import cloud.synonia.client.data.GpsPosition
import cloud.synonia.client.data.HealthStore
import cloud.synonia.client.data.SettingsRepository
import cloud.synonia.client.data.SimulatorPositionStore
import cloud.synonia.client.data.TrafficStore
import cloud.synonia.client.data.TrafficTrailStore
import cloud.synonia.client.data.UplinkMode
import cloud.synonia.client.data.UplinkStore
import cloud.synonia.client.service.FsWidgetService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.ApiServer
import stubs.FsWidgetBridge

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @get:Rule(order = 0) val device = Device()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val bridge = FsWidgetBridge(48.3538, 11.7861, 250.0, 90.0, 35_000.0, 0.0)
    private val server = ApiServer()
    /**
     * Counts rather than checks presence, so a test can require that each stop sent exactly one
     * disconnect.
     */
    private val deletes get() = server.requests.count { it == "DELETE /api/position" }
    /**
     * Read before and after a fixed pause to bound how many uploads were made in that time.
     */
    private val positionPuts get() = server.requests.count { it == "PUT /api/position" }

    @After fun closeReplacements() {
        bridge.close()
        server.close()
    }

    /**
     * singleOrNull gives null both when no notification is posted and when more than one is. The
     * tests read null as tracking having stopped.
     */
    private fun notification(): Notification? =
        shadowOf(device.app.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()

    /**
     * Null when there is no single notification or it carries no EXTRA_TEXT.
     */
    private fun notificationText() = notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun startTracking() {
        // Calls device.idle after the click before returning. The double-start test uses a bare
        // click for its first press so that the two starts come close together.
        rule.onNodeWithText("Start tracking").performClick()
        device.idle()
    }

    /**
     * batteryPromptDismissed = true keeps the battery prompt away, since these tests do not click
     * through it.
     */
    private fun saveWithKey(apiKey: String) =
        device.save(AppSettings(serverUrl = server.url, apiKey = apiKey, batteryPromptDismissed = true))

    /**
     * These default settings have no API key, so the live text must end in "Map only". The prompt
     * must appear on the first start and, once dismissed and stored, not on the later start.
     */
    @Test fun trackingGoesLiveThenStaleAndPromptsForBatteryOnce() {
        startTracking()
        rule.onNodeWithText("Not now").performClick()
        device.await(what = "dismissal stored") { SettingsRepository.get(device.app).current().batteryPromptDismissed }
        // The pattern fixes only the leading digits of latitude and longitude, so small changes in
        // the reported fix still match.
        device.await(what = "live notification") { notificationText()?.matches(Regex("Live 48\\.35\\d\\d, 11\\.\\d{4} · Map only")) == true }
        assertEquals(ConnectionState.LIVE, SimulatorPositionStore.connectionState.value)
        // savedIntent is Robolectric's record of the PendingIntent's intent. Tapping the
        // notification must reopen MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification()!!.contentIntent).savedIntent.component!!.className)

        bridge.answering = false
        // Once the bridge stops answering no new fixes arrive. This wait passes 25 as its first
        // argument, a longer limit than the other waits use by default.
        device.await(25, "stale") { SimulatorPositionStore.connectionState.value == ConnectionState.STALE }
        device.await(what = "stale notification") { notificationText() == "Position stale, waiting for FSWidget" }
        rule.onNodeWithText("Stop tracking").performClick()
        device.await(what = "stopped") { notification() == null }
        startTracking()
        rule.onNodeWithText("Not now").assertDoesNotExist()
    }

    /**
     * Allow must both open the system request to ignore battery optimisations for this package and
     * store the dismissal.
     */
    @Test fun confirmingTheBatteryPromptOpensTheSystemScreenAndStoresIt() {
        startTracking()
        rule.onNodeWithText("Allow").performClick()
        // generateSequence ends at the first null from nextStartedActivity. If the settings
        // request was never started, first throws NoSuchElementException.
        val opened = generateSequence { shadowOf(rule.activity).nextStartedActivity }
            .first { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        assertEquals("package:${device.app.packageName}", opened.dataString)
        device.await(what = "dismissal stored") { SettingsRepository.get(device.app).current().batteryPromptDismissed }
    }

    /**
     * Squawk "42" must reach the server padded as "0042", and departure, arrival and callsign must
     * be uploaded as the flight plan under the same key.
     */
    @Test fun uplinkSendsFlightPlanAndPositionsWithThePaddedSquawk() {
        device.save(AppSettings(serverUrl = server.url, apiKey = "own-key", callsign = "DLH1", squawkCode = "42",
            departureAirport = "EDDM", arrivalAirport = "KJFK", batteryPromptDismissed = true))
        startTracking()
        device.await(what = "position upload") { UplinkStore.mode.value == UplinkMode.UPLOADING }
        assertEquals("0042", server.positionOf("own-key")!!.getString("squawk_code"))
        val plan = server.flightPlanOf("own-key")!!
        assertEquals(listOf("EDDM", "KJFK", "DLH1"), listOf("departure_airport", "arrival_airport", "callsign").map(plan::getString))

        // copy keeps every other field, so only the arrival changes. The wait shows that a running
        // tracker re-uploads the plan after settings are saved.
        device.save(SettingsRepository.get(device.app).current().copy(arrivalAirport = "LOWW"))
        device.await(what = "changed plan") { server.flightPlanOf("own-key")!!.getString("arrival_airport") == "LOWW" }
    }

    @Test fun withoutAKeyTheMapRunsAndNothingIsSent() {
        device.save(AppSettings(serverUrl = server.url, batteryPromptDismissed = true))
        startTracking()
        device.await(what = "live") { SimulatorPositionStore.connectionState.value == ConnectionState.LIVE }
        // A fixed pause of 1.5 s is longer than the one-second upload interval. This gives a wrong
        // upload time to happen before the empty request list is checked.
        Thread.sleep(1_500)
        device.idle()
        assertEquals(UplinkMode.MAP_ONLY, UplinkStore.mode.value)
        assertEquals(emptyList<String>(), server.requests)
    }

    /**
     * other-key is registered directly through SynoniaApiClient. After a poll, traffic must hold
     * only that aircraft, named by OwnIcaoUtils.icaoFromApiKey, so the own key's aircraft is left
     * out. It also gets one trail segment, and health must count two active clients: own and
     * other.
     */
    @Test fun trafficDropsOwnAircraftKeepsTrailsAndCountsActiveClients() {
        saveWithKey("own-key")
        val other = GpsPosition(48.40, 11.90, 12_000.0, 270.0, 268.0, 220.0, 230.0, -500.0, 0L, "")
        SynoniaApiClient(server.url, "other-key").sendPosition(other, "7000")
        startTracking()
        device.await(what = "own upload") { server.positionOf("own-key") != null }
        // Reading the count first and waiting for it to rise makes the check see a poll made after
        // the own upload, not an earlier one.
        val polls = TrafficStore.pollCount.value
        device.await(what = "traffic poll") { TrafficStore.pollCount.value > polls }
        assertEquals(listOf(OwnIcaoUtils.icaoFromApiKey("other-key")), TrafficStore.aircraft.value.map { it.icaoAddress })
        assertEquals(1, TrafficTrailStore.segments.value.size)
        device.await(15, "health") { HealthStore.activeClients.value == 2 }
    }

    /**
     * Stops once from the screen and once from the notification's Stop action. Each stop must send
     * exactly one DELETE and remove the notification. The first stop must also clear the position,
     * set DISCONNECTED and MAP_ONLY, and empty the traffic list.
     */
    @Test fun stopFromTheScreenOrTheNotificationDisconnectsOnceAndClears() {
        saveWithKey("own-key")
        startTracking()
        device.await(what = "upload") { server.positionOf("own-key") != null }
        rule.onNodeWithText("Stop tracking").performClick()
        device.await(what = "stopped") { deletes == 1 && notification() == null }
        assertNull(SimulatorPositionStore.position.value)
        assertEquals(ConnectionState.DISCONNECTED, SimulatorPositionStore.connectionState.value)
        assertEquals(UplinkMode.MAP_ONLY, UplinkStore.mode.value)
        assertTrue(TrafficStore.aircraft.value.isEmpty())

        startTracking()
        device.await(what = "upload again") { server.positionOf("own-key") != null }
        // Sends the Stop action's PendingIntent directly, as a tap on the notification would,
        // without going through the screen.
        notification()!!.actions.single { it.title == "Stop" }.actionIntent.send()
        device.await(what = "stopped from notification") { deletes == 2 && notification() == null }
        // The pause and extra idle give a late second disconnect time to arrive. The count must
        // still be exactly 2.
        Thread.sleep(500)
        device.idle()
        assertEquals(2, deletes)
    }

    /**
     * Two start presses in quick succession must leave one set of clients. With one uploader, a 3
     * s window can hold about 3 uploads plus one at the edge, hence the limit of 4; two uploaders
     * would give about 6.
     */
    @Test fun startCommandsCloseTogetherLeaveOneSetOfClientsThatAStopRightAfterEnds() {
        saveWithKey("own-key")
        rule.onNodeWithText("Start tracking").performClick()
        startTracking()
        device.await(what = "upload") { server.positionOf("own-key") != null }
        val puts = positionPuts
        Thread.sleep(3_000)
        // One uploader sends at most once a second.
        assertTrue("${positionPuts - puts} uploads in 3 s", positionPuts - puts <= 4)
        rule.onNodeWithText("Stop tracking").performClick()
        device.await(what = "stopped") { notification() == null }

        // A start followed at once by a stop, with no wait between them. No SERVICE_DESTROY
        // message may then appear under the SynoniaUplink log tag.
        FsWidgetService.start(device.app)
        FsWidgetService.stop(device.app)
        device.await(what = "stopped again") { notification() == null }
        Thread.sleep(500)
        // The stop disconnects what the start began, leaving nothing for the service's destroy.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("SynoniaUplink").map { it.msg }.filter { "SERVICE_DESTROY" in it })
    }
}
