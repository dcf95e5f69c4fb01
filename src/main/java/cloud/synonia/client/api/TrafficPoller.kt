/*
 * Runs a background polling loop that, while a simulator position exists and the connection is not
 * disconnected, fetches nearby traffic on every pass and server health on a slower timer,
 * publishing results into shared stores. start snapshots the current settings, builds a client and
 * the own identifier derived from the API key, then launches the loop on the IO dispatcher. stop
 * cancels the job and drops that state, optionally resetting the stores. Because start calls stop
 * first, a restart replaces the previous job instead of adding another.
 */
package cloud.synonia.client.api

import android.util.Log
import cloud.synonia.client.data.ConnectionState
import cloud.synonia.client.data.SettingsRepository
import cloud.synonia.client.data.SimulatorPositionStore
import cloud.synonia.client.data.TrafficQueryStore
import cloud.synonia.client.data.TrafficStore
import cloud.synonia.client.data.HealthStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TrafficPoller(
    private val settingsRepository: SettingsRepository,
) {
    private var job: Job? = null
    private var apiClient: SynoniaApiClient? = null
    private var ownIcao: String? = null

    fun start(scope: CoroutineScope) {
        // Keeps published data so a restart does not blank the display before new results arrive.
        stop(clearStore = false)
        val settings = settingsRepository.current()
        val apiKey = ApiCredentialsUtils.sanitizeApiKey(settings.apiKey)
        // Without a usable key no loop starts and the stores are cleared.
        if (apiKey.isBlank()) {
            TrafficStore.reset()
            HealthStore.reset()
            return
        }

        ownIcao = OwnIcaoUtils.icaoFromApiKey(apiKey)
        apiClient = SynoniaApiClient(
            serverUrl = settings.serverUrl,
            apiKey = apiKey,
        )

        job = scope.launch(Dispatchers.IO) {
            // Zero makes the first eligible pass fetch health immediately.
            var lastHealthPollMs = 0L
            try {
                while (isActive) {
                    // Reading the field on each pass means stop's nulling ends the loop even if
                    // cancellation has not yet been seen.
                    val client = apiClient ?: break
                    val position = SimulatorPositionStore.position.value
                    if (position != null &&
                        SimulatorPositionStore.connectionState.value != ConnectionState.DISCONNECTED
                    ) {
                        // Health every 10s, alongside the traffic poll.
                        val now = System.currentTimeMillis()
                        // This is checked only on eligible passes, so health requests are at least
                        // the health interval apart.
                        if (now - lastHealthPollMs >= SynoniaApiConfig.HEALTH_POLL_INTERVAL_MS) {
                            lastHealthPollMs = now
                            when (val health = client.fetchHealth()) {
                                is SynoniaApiClient.HealthResult.Success -> {
                                    HealthStore.update(health.activeClients)
                                    Log.d(SynoniaApiConfig.LOG_TAG, "Health poll: active_clients=${health.activeClients}")
                                }
                                is SynoniaApiClient.HealthResult.Failure -> {
                                    Log.w(SynoniaApiConfig.LOG_TAG, "Health poll failed: ${health.message}")
                                }
                            }
                        }
                        val queryLat = position.latitude
                        val queryLon = position.longitude
                        val radiusMiles = SynoniaApiConfig.DEFAULT_TRAFFIC_RADIUS_MILES
                        when (val result = client.fetchTraffic(queryLat, queryLon, radiusMiles)) {
                            is SynoniaApiClient.TrafficResult.Success -> {
                                val filtered = result.aircraft.filter { aircraft ->
                                    val own = ownIcao
                                    // With no own identifier every aircraft is kept; case is
                                    // ignored because the derived value is uppercase.
                                    own == null || !aircraft.icaoAddress.equals(own, ignoreCase = true)
                                }
                                TrafficStore.update(filtered)
                                Log.d(
                                    SynoniaApiConfig.LOG_TAG,
                                    "Traffic poll: ${filtered.size} aircraft (r=${"%.0f".format(radiusMiles)} mi @ " +
                                        "${"%.3f".format(queryLat)},${"%.3f".format(queryLon)}; " +
                                        "own ICAO $ownIcao filtered)",
                                )
                            }
                            is SynoniaApiClient.TrafficResult.Failure -> {
                                // The loop continues and retries after the normal delay.
                                TrafficStore.setError(result.message)
                                Log.w(SynoniaApiConfig.LOG_TAG, "Traffic poll failed: ${result.message}")
                            }
                        }
                    }
                    // The delay also runs when no position exists, so the loop waits instead of
                    // spinning.
                    delay(SynoniaApiConfig.TRAFFIC_POLL_INTERVAL_MS)
                }
            } catch (error: Exception) {
                // Rethrowing lets cancellation from stop end the coroutine normally; any other
                // exception ends the loop after recording its message.
                if (error is CancellationException) throw error
                TrafficStore.setError(error.message ?: "Traffic poll failed")
            }
        }
    }

    /**
     * start passes false so that only the job and client state are dropped.
     */
    fun stop(clearStore: Boolean = true) {
        job?.cancel()
        job = null
        apiClient = null
        ownIcao = null
        if (clearStore) {
            TrafficStore.reset()
            TrafficQueryStore.reset()
            HealthStore.reset()
        }
    }
}
