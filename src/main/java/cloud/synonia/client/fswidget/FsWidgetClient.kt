/*
 * Keeps a TCP session open to the bridge, repeatedly writing the request from FsWidgetParser,
 * reading one newline-terminated reply and publishing each parsed fix to SimulatorPositionStore.
 * start launches two coroutines in the caller's scope: one runs sessions and reconnects after
 * failures with a growing delay, and the other checks once a second whether the newest fix is
 * older than staleTimeoutMs. stop cancels both and clears their fields, which also ends the
 * polling loop in runSession, since that loop checks the job field.
 */
package cloud.synonia.client.fswidget

import cloud.synonia.client.BuildConfig
import cloud.synonia.client.data.GpsPosition
import cloud.synonia.client.data.SimulatorPositionStore
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polls the FlightSimWidget PLUS Client Bridge TCP endpoint (default port 58585)
 * for position data and updates [SimulatorPositionStore].
 *
 * Poll cycle: send "req_gmap_dat\n", read one "\n"-terminated line, pause, repeat.
 * Retries per poll: up to 3 attempts before treating as error.
 * Stale detection: if the last position is older than [staleTimeoutMs], store is marked Stale.
 */
class FsWidgetClient(
    private val host: String = BuildConfig.FSWIDGET_HOST_DEFAULT,
    private val port: Int = BuildConfig.FSWIDGET_PORT,
    private val pollIntervalMs: Long = BuildConfig.FSWIDGET_POLL_INTERVAL_MS,
    private val staleTimeoutMs: Long = BuildConfig.STALE_GPS_TIMEOUT_MS,
    private val connectTimeoutMs: Int = BuildConfig.FSWIDGET_CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = BuildConfig.FSWIDGET_READ_TIMEOUT_MS,
) {

    private var job: Job? = null
    private var staleWatchJob: Job? = null

    fun start(scope: CoroutineScope) {
        // A second call while the session coroutine is active returns without launching anything.
        if (job != null && job?.isActive == true) return
        SimulatorPositionStore.setConnecting()

        // Separate coroutine watches for stale position
        staleWatchJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(1_000)
                val lastFix = SimulatorPositionStore.position.value?.receivedAtMillis
                // Example: with a staleTimeoutMs of 3000, a fix received 3500 ms ago marks the
                // store stale on the next one-second tick. When there is no fix yet, lastFix is
                // null and the check is skipped.
                if (lastFix != null && System.currentTimeMillis() - lastFix > staleTimeoutMs) {
                    SimulatorPositionStore.markStale()
                }
            }
        }

        job = scope.launch(Dispatchers.IO) {
            // Delays after consecutive failures run 500, 1000, 2000, 4000 ms and are then capped
            // at 5000 ms. The delay resets only when runSession returns without throwing.
            var reconnectDelayMs = RECONNECT_INITIAL_MS
            while (isActive) {
                try {
                    runSession()
                    reconnectDelayMs = RECONNECT_INITIAL_MS // reset on clean disconnect
                } catch (c: CancellationException) {
                    throw CancellationException()
                } catch (e: Exception) {
                    // Falls back to the exception's class name when it has no message.
                    SimulatorPositionStore.setError(e.message ?: e.javaClass.simpleName)
                    delay(reconnectDelayMs)
                    reconnectDelayMs = minOf(reconnectDelayMs * 2, RECONNECT_MAX_MS)
                }
            }
        }
    }

    fun stop() {
        staleWatchJob?.cancel()
        staleWatchJob = null
        job?.cancel()
        job = null
    }

    private suspend fun runSession() {
        Socket().use { socket ->
            socket.keepAlive = true
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            // This is set after connecting, so each blocking read fails with
            // SocketTimeoutException after readTimeoutMs, and pollOnceWithRetries counts that as
            // one failed attempt.
            socket.soTimeout = readTimeoutMs
            val out = socket.getOutputStream()
            val inp = socket.getInputStream()

            while (job?.isActive == true) {
                val position = pollOnceWithRetries(out, inp)
                // A null result (a malformed or all-zero reply) leaves the store unchanged, so
                // only the stale watcher reacts to a run of bad replies.
                if (position != null) {
                    SimulatorPositionStore.updatePosition(position)
                }
                delay(pollIntervalMs)
            }
        }
    }

    private fun pollOnceWithRetries(
        out: OutputStream,
        inp: InputStream,
    ): GpsPosition? {
        var lastError: Exception? = null
        // Only socket timeouts are retried, each with a fresh request. Any other exception ends
        // the session, and three timeouts in a row raise an IOException with the last timeout as
        // its cause.
        repeat(POLL_MAX_RETRIES) {
            try {
                out.write(FsWidgetParser.requestBytes)
                out.flush()
                val line = readUntilNewline(inp)
                return FsWidgetParser.parse(line, System.currentTimeMillis())
            } catch (e: SocketTimeoutException) {
                lastError = e
            }
        }
        throw IOException(
            "Timed out waiting for FSWidget response (${POLL_MAX_RETRIES} attempts)",
            lastError
        )
    }

    private fun readUntilNewline(inp: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            // Each byte becomes one char with the same code point (0–255), so no multi-byte
            // decoding happens. A "\r" before the newline is kept here and removed later by the
            // parser.
            val byte = inp.read()
            if (byte == -1) throw IOException("FSWidget connection closed")
            val c = byte.toChar()
            if (c == '\n') break
            sb.append(c)
            // Safety cap on line length, far above a reply in full double precision; a longer line
            // ends the session, so its unread rest is never taken for the next reply.
            if (sb.length > 1_000) throw IOException("FSWidget reply too long")
        }
        return sb.toString()
    }

    companion object {
        private const val POLL_MAX_RETRIES = 3
        private const val RECONNECT_INITIAL_MS = 500L
        private const val RECONNECT_MAX_MS = 5_000L
    }
}
