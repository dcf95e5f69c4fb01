// Replacement for the FSWidget bridge, the simulator-side TCP server that the app polls. It
// answers each "req_gmap_dat" line with LAT|LON|ALT|TRACK|MAG_TRACK|IAS|GS|VS for a simulated
// aircraft flying a straight line from its start, and it can be told to stop answering.
package stubs

import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.sin

class FsWidgetBridge(
    private val startLatitude: Double,
    private val startLongitude: Double,
    private val groundSpeedKnots: Double,
    private val trackDegrees: Double,
    private val altitudeFeet: Double,
    private val verticalSpeedFpm: Double,
    host: String = "127.0.0.1",
    port: Int = 58585,
) : Closeable {
    /** While false, requests are read and left unanswered, so the open connection goes silent. */
    @Volatile
    var answering = true

    private val startedAtNanos = System.nanoTime()
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(host, port))
    }
    private val connections = CopyOnWriteArrayList<Socket>()

    init {
        thread(isDaemon = true, name = "fswidget-bridge") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                connections += socket
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    private fun serve(socket: Socket) = socket.use {
        val reader = socket.getInputStream().bufferedReader()
        val out = socket.getOutputStream()
        while (true) {
            val line = try { reader.readLine() } catch (e: IOException) { null } ?: break
            if (line.trim() == "req_gmap_dat" && answering) {
                out.write("${frame()}\n".toByteArray())
                out.flush()
            }
        }
    }

    /**
     * The position after the time elapsed since start, on a flat-earth step from the start point
     * (one minute of latitude is one nautical mile). No wind and no magnetic variation are
     * simulated, so IAS equals GS and the magnetic track equals the true track.
     */
    private fun frame(): String {
        val hours = (System.nanoTime() - startedAtNanos) / 3.6e12
        val distanceNm = groundSpeedKnots * hours
        val track = Math.toRadians(trackDegrees)
        val latitude = startLatitude + distanceNm * cos(track) / 60.0
        val longitude = startLongitude + distanceNm * sin(track) / (60.0 * cos(Math.toRadians(startLatitude)))
        val altitude = altitudeFeet + verticalSpeedFpm * hours * 60.0
        return String.format(
            Locale.US, "%.6f|%.6f|%.0f|%.1f|%.1f|%.0f|%.0f|%.0f",
            latitude, longitude, altitude, trackDegrees, trackDegrees, groundSpeedKnots, groundSpeedKnots, verticalSpeedFpm,
        )
    }

    override fun close() {
        server.close()
        connections.forEach { runCatching { it.close() } }
    }
}
