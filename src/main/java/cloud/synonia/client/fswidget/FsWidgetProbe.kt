package cloud.synonia.client.fswidget

import cloud.synonia.client.BuildConfig
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FsWidgetProbe {

    /**
     * The system property synonia.probeHosts (a comma-separated list) replaces the list, so that
     * runs off the device probe only the hosts it names.
     */
    val probeHosts = System.getProperty("synonia.probeHosts")?.split(',')?.map { it.trim() }
        ?: listOf(AppSettingsFallbackHost.SAME_DEVICE, AppSettingsFallbackHost.EMULATOR_HOST)

    /**
     * Probe a single host and port for FSWidget.
     *
     * This opens a short TCP connection, sends the FSWidget request, and parses the first
     * newline-terminated response.
     */
    suspend fun probe(
        host: String,
        port: Int = BuildConfig.FSWIDGET_PORT,
        connectTimeoutMs: Int = 2_000,
        readTimeoutMs: Int = 2_000,
    ): FsWidgetProbeResult = withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
                // Applies after connect: each read waits at most readTimeoutMs, then
                // readUntilNewline throws IOException.
                socket.soTimeout = readTimeoutMs
                socket.getOutputStream().write(FsWidgetParser.requestBytes)
                socket.getOutputStream().flush()
                val response = readUntilNewline(socket.getInputStream())
                val position = FsWidgetParser.parse(response, System.currentTimeMillis())
                // A host that answers but whose reply does not parse is reported unreachable with
                // no errorMessage.
                FsWidgetProbeResult(
                    host = host,
                    position = position,
                    reachable = position != null,
                )
            }
        } catch (e: Exception) {
            // Every failure, timeouts included, becomes a result rather than escaping to the
            // caller.
            FsWidgetProbeResult(
                host = host,
                position = null,
                reachable = false,
                errorMessage = e.message ?: e.javaClass.simpleName,
            )
        }
    }

    /** Try multiple hosts and return the first reachable one. */
    suspend fun detectFirstAvailable(
        hosts: List<String> = probeHosts,
        port: Int = BuildConfig.FSWIDGET_PORT,
    ): FsWidgetProbeResult? {
        // Probed sequentially in list order; each unresponsive host can take up to about 4 s with
        // defaults.
        for (host in hosts) {
            val result = probe(host, port)
            if (result.reachable) return result
        }
        return null
    }

    private fun readUntilNewline(input: InputStream): String {
        val out = StringBuilder()
        while (true) {
            val byte = try {
                input.read()
            } catch (e: SocketTimeoutException) {
                throw IOException("Timed out waiting for FSWidget response")
            }
            if (byte == -1) throw IOException("FSWidget connection closed")
            val ch = byte.toChar()
            if (ch == '\n') break
            out.append(ch)
            // Caps the line far above a reply in full double precision; a longer line is a failure,
            // not cut off and parsed.
            if (out.length > 1_000) throw IOException("FSWidget reply too long")
        }
        return out.toString()
    }
}
