/*
 * Drives the position uplink through one client shared by two IO coroutines. start checks the
 * sanitized key, then launches a one-shot setup that runs the health check and a forced flight
 * plan push, plus a loop that reads simulator position and settings each tick. The loop uploads at
 * most once per interval, re-pushes the flight plan only when its fingerprint changes, and sends
 * one disconnect per stale episode, reporting through UplinkStore. stopAndDisconnect cancels and
 * joins both coroutines, clears the shared fields, then optionally disconnects and resets the
 * store.
 */
package cloud.synonia.client.api

import android.util.Log

import cloud.synonia.client.BuildConfig
import cloud.synonia.client.data.AppSettings
import cloud.synonia.client.data.ConnectionState
import cloud.synonia.client.data.SettingsRepository
import cloud.synonia.client.data.SimulatorPositionStore
import cloud.synonia.client.data.UplinkMode
import cloud.synonia.client.data.UplinkStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Authenticates with the Synonia API and uploads position updates on a timer.
 */
class SynoniaUploader(private val settingsRepository: SettingsRepository) {

    private var job: Job? = null
    private var setupJob: Job? = null

    /**
     * Read afresh by both coroutines on each tick; null means stopped or map-only.
     */
    private var apiClient: SynoniaApiClient? = null
    /**
     * Zero makes the first fresh tick send at once, since now minus 0 exceeds the interval.
     */
    private var lastSendTimeMs = 0L
    /**
     * Set after a stale-GPS disconnect so it goes out once per stale episode; cleared when data is
     * fresh again.
     */
    private var staleDisconnectSent = false
    /**
     * Fingerprint of the last flight plan the server accepted; null makes the next unforced check
     * push.
     */
    private var lastFlightPlanKey: String? = null

    fun start(scope: CoroutineScope) {
        val settings = settingsRepository.current()
        val apiKey = ApiCredentialsUtils.sanitizeApiKey(settings.apiKey)
        // Without a key no client or coroutine is created, and the app runs in map-only mode.
        if (apiKey.isBlank()) {
            UplinkStore.setMode(UplinkMode.MAP_ONLY)
            UplinkStore.setError(null)
            return
        }

        // Jobs from an earlier start are not cancelled here, so stopAndDisconnect must run before
        // start is called again.
        apiClient = SynoniaApiClient(
            settings.serverUrl,
            apiKey,
        )
        UplinkStore.setMode(UplinkMode.CONNECTING)
        UplinkStore.setError(null)
        lastSendTimeMs = 0L
        staleDisconnectSent = false
        lastFlightPlanKey = null

        // Runs alongside the loop, not before it, so the loop may start uploading before the
        // health check returns.
        setupJob = scope.launch(Dispatchers.IO) {
            try {
                val client = apiClient ?: return@launch
                client.healthCheck()
                pushFlightPlanIfNeeded(client, settings, force = true)
            } catch (e: Exception) {
                // Rethrown so cancellation from stopAndDisconnect ends the coroutine instead of
                // being reported as an upload error.
                if (e is CancellationException) throw e
                UplinkStore.setMode(UplinkMode.UPLOAD_ERROR)
                UplinkStore.setError(e.message ?: "Upload setup failed")
            }
        }

        job = scope.launch(Dispatchers.IO) {
            try {
                while (isActive) {
                    val client = apiClient ?: break
                    val current = settingsRepository.current()
                    val position = SimulatorPositionStore.position.value
                    val simulatorState = SimulatorPositionStore.connectionState.value
                    val now = System.currentTimeMillis()
                    // No position yet or the simulator is disconnected: idle without changing the
                    // uplink mode.
                    if (position == null || simulatorState == ConnectionState.DISCONNECTED) {
                        delay(SynoniaApiConfig.LOOP_SLEEP_MS)
                        continue
                    }
                    // Either test alone marks the data stale; the time test catches a position
                    // that stopped updating while the connection state does not yet report STALE.
                    val simulatorStale = now - position.receivedAtMillis > BuildConfig.STALE_GPS_TIMEOUT_MS ||
                        simulatorState == ConnectionState.STALE

                    if (simulatorStale) {
                        if (!staleDisconnectSent) {
                            sendDisconnect(client, DisconnectReason.STALE_GPS)
                            staleDisconnectSent = true
                        }
                        UplinkStore.setMode(UplinkMode.UPLOAD_PAUSED)
                        delay(500)
                        continue
                    }

                    // Fresh data re-arms the stale disconnect so a later stall sends another.
                    staleDisconnectSent = false
                    pushFlightPlanIfNeeded(client, current, force = false)

                    // With a 100 ms tick, uploads land roughly every 1000 to 1100 ms; a failed
                    // upload leaves lastSendTimeMs unchanged, so it is retried on the next tick.
                    if (now - lastSendTimeMs >= SynoniaApiConfig.POSITION_INTERVAL_MS) {
                        val squawk = FlightPlanUtils.validateAndPadSquawkCode(current.squawkCode)
                        when (val result = client.sendPosition(position, squawk)) {
                            SynoniaApiClient.ApiResult.Success -> {
                                UplinkStore.recordUploadSuccess()
                                lastSendTimeMs = now
                            }
                            is SynoniaApiClient.ApiResult.Failure -> {
                                UplinkStore.setMode(UplinkMode.UPLOAD_ERROR)
                                UplinkStore.setError(result.message)
                            }
                        }
                    }

                    delay(SynoniaApiConfig.LOOP_SLEEP_MS)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                UplinkStore.setMode(UplinkMode.UPLOAD_ERROR)
                UplinkStore.setError(e.message ?: "Upload loop failed")
            }
        }
    }

    /**
     * Stops uploads and notifies the server the aircraft has left the network (best-effort).
     */
    suspend fun stopAndDisconnect(
        reason: DisconnectReason,
        sendDisconnect: Boolean = true,
        resetUplinkStore: Boolean = true,
    ) =
        withContext(Dispatchers.IO) {
            // Cancel first, and wait out an upload already in flight, so the loop cannot upload or
            // set the store after the disconnect is sent.
            val running = listOfNotNull(setupJob, job)
            // cancelJobs nulls the fields, so the jobs to join were captured above.
            cancelJobs()
            // NonCancellable lets the join finish even if the caller is cancelled, keeping the
            // disconnect ordered after the last upload.
            withContext(NonCancellable) { running.joinAll() }
            val client = apiClient
            apiClient = null
            lastSendTimeMs = 0L
            staleDisconnectSent = false
            lastFlightPlanKey = null

            if (sendDisconnect && client != null) {
                sendDisconnect(client, reason)
            }

            if (resetUplinkStore) {
                UplinkStore.reset()
            }
        }

    private fun pushFlightPlanIfNeeded(
        client: SynoniaApiClient,
        settings: AppSettings,
        force: Boolean,
    ) {
        val key = flightPlanKey(settings)
        // Forced pushes ignore the fingerprint; a failed push leaves lastFlightPlanKey untouched,
        // so the loop retries it on every tick until it succeeds.
        if (!force && key == lastFlightPlanKey) return
        when (val result = client.registerFlightPlan(settings)) {
            is SynoniaApiClient.ApiResult.Failure -> {
                UplinkStore.setError("Flight plan: ${result.message}")
                Log.w(LOG_TAG, "Flight plan push failed: ${result.message}")
            }
            SynoniaApiClient.ApiResult.Success -> {
                lastFlightPlanKey = key
                Log.d(LOG_TAG, "Flight plan pushed (key changed or force)")
            }
        }
    }

    /** Fingerprint of the flight plan fields; a change triggers a new push. */
    private fun flightPlanKey(settings: AppSettings): String =
        listOf(
            settings.departureAirport.trim().uppercase(),
            settings.arrivalAirport.trim().uppercase(),
            settings.airplaneModel.trim(),
            settings.airplaneLivery.trim().ifEmpty { "N/A" },
            settings.callsign.trim().uppercase(),
            FlightPlanUtils.sanitizeFlightplanRoute(settings.flightplanRoute),
        ).joinToString(separator = "\u0001")

    private fun cancelJobs() {
        setupJob?.cancel()
        setupJob = null
        job?.cancel()
        job = null
    }

    /**
     * A failed disconnect is only logged; it does not change the uplink store or interrupt the
     * caller.
     */
    private fun sendDisconnect(client: SynoniaApiClient, reason: DisconnectReason) {
        val result = client.disconnect(reason)
        if (!result.success) {
            Log.d(LOG_TAG, "Disconnect not acknowledged (${reason.name}); server may time out the aircraft.")
        }
    }

    private companion object {
        const val LOG_TAG = SynoniaApiConfig.LOG_TAG
    }
}
