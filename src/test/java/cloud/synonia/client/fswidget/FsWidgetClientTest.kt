package cloud.synonia.client.fswidget

import cloud.synonia.client.data.ConnectionState
import cloud.synonia.client.data.SimulatorPositionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.FsWidgetBridge

class FsWidgetClientTest {
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test fun silentBridgeFailsThePollAndTheClientReconnects() {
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
        assertEquals(900.0, SimulatorPositionStore.position.value!!.altitudeFeet, 0.0)
    }
}
