/*
 * Starts a SynoniaUploader on a test-owned coroutine scope, with saved settings that point at the
 * server replacement. Fixes are fed through SimulatorPositionStore, and UplinkStore.mode is
 * watched. A stale fix must produce a single disconnect and a pause that ends when a fresh fix
 * arrives. An upload to a closed server must show UPLOAD_ERROR with a message.
 */
package cloud.synonia.client.api

import cloud.synonia.client.Device
import cloud.synonia.client.data.AppSettings
import cloud.synonia.client.data.GpsPosition
import cloud.synonia.client.data.SettingsRepository
import cloud.synonia.client.data.SimulatorPositionStore
import cloud.synonia.client.data.UplinkMode
import cloud.synonia.client.data.UplinkStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class SynoniaUploaderTest {
    @get:Rule val device = Device()
    private val server = ApiServer()
    /**
     * Cancelled in close, so the uploader's coroutines do not outlive the test.
     */
    private val scope = CoroutineScope(Job())

    @After fun close() {
        scope.cancel()
        server.close()
    }

    private fun fix(ageMs: Long) =
        GpsPosition(48.0, 11.0, 3000.0, 45.0, 44.0, 150.0, 160.0, 0.0, System.currentTimeMillis() - ageMs, "")

    private fun startUploader() {
        // Saved before start so that the uploader, built from SettingsRepository, finds the server
        // URL and the key.
        device.save(AppSettings(serverUrl = server.url, apiKey = "key"))
        SynoniaUploader(SettingsRepository.get(device.app)).start(scope)
    }

    @Test fun stalePositionSendsOneDisconnectAndPausesUntilFreshFixes() {
        SimulatorPositionStore.updatePosition(fix(ageMs = 20_000))
        startUploader()
        device.await(what = "paused") { UplinkStore.mode.value == UplinkMode.UPLOAD_PAUSED }
        // Waits more than a second after the pause so that a repeated DELETE or an upload of the
        // stale fix would show up in the filtered list.
        Thread.sleep(1_200)
        assertEquals(listOf("DELETE /api/position"), server.requests.filter { "position" in it })

        SimulatorPositionStore.updatePosition(fix(ageMs = 0))
        device.await(what = "uploading") { UplinkStore.mode.value == UplinkMode.UPLOADING }
    }

    @Test fun failedUploadShowsTheErrorState() {
        SimulatorPositionStore.updatePosition(fix(ageMs = 0))
        // Closing the server first makes the upload fail, because nothing is listening on its
        // port.
        server.close()
        startUploader()
        device.await(what = "error") { UplinkStore.mode.value == UplinkMode.UPLOAD_ERROR && UplinkStore.lastError.value != null }
    }
}
