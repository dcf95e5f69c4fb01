/*
 * Runs FsWidgetClient and FsWidgetProbe against TCP servers on the loopback address. A polling
 * helper waits until the global SimulatorPositionStore shows the expected state. One test silences
 * the FSWidget bridge replacement to force a read timeout and then checks that fixes arrive again.
 * The other test serves a reply longer than 100 characters from a plain ServerSocket, and checks
 * that both the probe and the client keep its last field in full.
 */
package cloud.synonia.client.fswidget

import cloud.synonia.client.data.ConnectionState
import cloud.synonia.client.data.SimulatorPositionStore
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.FsWidgetBridge

class FsWidgetClientTest {
    /**
     * Checks every 20 ms for up to 10 s. On timeout, check throws IllegalStateException with the
     * message "timed out".
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test fun silentBridgeFailsThePollAndTheClientReconnects() {
        // The store is global and shared across tests, so it is reset before any wait reads it.
        SimulatorPositionStore.reset()
        val scope = CoroutineScope(Job())
        FsWidgetBridge(10.0, 20.0, 0.0, 0.0, 900.0, 0.0).use { bridge ->
            FsWidgetClient("127.0.0.1", pollIntervalMs = 50, readTimeoutMs = 100).start(scope)
            await { SimulatorPositionStore.connectionState.value == ConnectionState.LIVE }
            bridge.answering = false
            await { SimulatorPositionStore.lastError.value?.startsWith("Timed out") == true }
            // The timed-out session is closed, so further fixes come over a new connection.
            val received = SimulatorPositionStore.messagesReceived.value
            bridge.answering = true
            await { SimulatorPositionStore.messagesReceived.value > received }
        }
        scope.cancel()
        assertEquals(ConnectionState.LIVE, SimulatorPositionStore.connectionState.value)
        // The bridge was built with 900.0, which must come back as altitudeFeet over the new
        // connection.
        assertEquals(900.0, SimulatorPositionStore.position.value!!.altitudeFeet, 0.0)
    }

    @Test fun repliesLongerThanAHundredCharactersAreReadWhole() {
        // Printed with full double precision: 111 characters.
        val reply = "48.35381234567891|11.786112345678912|35000.0|90.12345678901234|88.12345678901234|250.0|251.0|-500.1234567890123\n"
        // Port 0 lets the system choose a free port. A backlog of 0 means the default queue
        // length.
        ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) {
                while (true) {
                    // Closing the server socket when use ends makes accept throw, which ends the
                    // accept loop.
                    val socket = try { server.accept() } catch (e: IOException) { break }
                    thread(isDaemon = true) {
                        val requests = socket.getInputStream().bufferedReader()
                        // Writes the whole reply once for each request line, until the client
                        // closes its side.
                        socket.use { while (requests.readLine() != null) it.getOutputStream().write(reply.toByteArray()) }
                    }
                }
            }
            val probed = runBlocking { FsWidgetProbe.probe("127.0.0.1", server.localPort) }
            assertEquals(-500.1234567890123, probed.position!!.verticalSpeedFpm, 0.0)

            SimulatorPositionStore.reset()
            val scope = CoroutineScope(Job())
            FsWidgetClient("127.0.0.1", server.localPort, pollIntervalMs = 20).start(scope)
            // At least three messages show that the reply was read whole over repeated polls, not
            // only on the first one.
            await { SimulatorPositionStore.messagesReceived.value >= 3 }
            scope.cancel()
            assertEquals(-500.1234567890123, SimulatorPositionStore.position.value!!.verticalSpeedFpm, 0.0)
        }
    }
}
