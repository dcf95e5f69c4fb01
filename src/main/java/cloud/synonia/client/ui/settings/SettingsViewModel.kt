/*
 * Holds the editable settings form for one screen, fills it from persisted settings, scans for a
 * reachable FSWidget host, and writes normalized values back on save. The init block starts a
 * collector that copies each AppSettings emitted by the repository into the state, then starts a
 * probe. The field setters change only the in-memory state, and nothing is persisted until save
 * runs. Probe and save each work in their own coroutine and report through fields of the same
 * SettingsUiState.
 */
package cloud.synonia.client.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import cloud.synonia.client.api.ApiCredentialsUtils
import cloud.synonia.client.api.FlightPlanUtils
import cloud.synonia.client.data.AppSettings
import cloud.synonia.client.data.SettingsRepository
import cloud.synonia.client.fswidget.FsWidgetProbe
import cloud.synonia.client.fswidget.FsWidgetProbeResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: SettingsRepository
) : ViewModel() {

    /**
     * Only this class writes the mutable flow, and the UI observes it through the read-only
     * uiState.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Each emission replaces all eleven settings fields, including any unsaved edits.
            // Because copy is used, the probe and save fields are kept.
            repository.settings.collect { settings ->
                _uiState.update {
                    it.copy(
                        serverUrl = settings.serverUrl,
                        apiKey = settings.apiKey,
                        fswidgetHost = settings.fswidgetHost,
                        departureAirport = settings.departureAirport,
                        arrivalAirport = settings.arrivalAirport,
                        airplaneModel = settings.airplaneModel,
                        airplaneLivery = settings.airplaneLivery,
                        callsign = settings.callsign,
                        cruiseAltitude = settings.cruiseAltitude,
                        squawkCode = settings.squawkCode,
                        flightplanRoute = settings.flightplanRoute
                    )
                }
            }
        }
        // The probe reads fswidgetHost from whatever the state holds at that moment. It starts
        // from the saved host only if the collector has already delivered it.
        probeSimulator()
    }

    fun updateServerUrl(value: String) {
        // Clearing saveMessage and saveError makes old save feedback disappear as soon as the user
        // edits any field. The other setters follow the same pattern.
        _uiState.update { it.copy(serverUrl = value, saveMessage = null, saveError = null) }
    }

    fun updateApiKey(value: String) {
        _uiState.update { it.copy(apiKey = value, saveMessage = null, saveError = null) }
    }

    fun updateFswidgetHost(value: String) {
        _uiState.update { it.copy(fswidgetHost = value, saveMessage = null, saveError = null) }
    }

    fun updateDepartureAirport(value: String) {
        // Uppercasing happens as the user types, so "egll" becomes "EGLL". Trimming is left to
        // save.
        _uiState.update { it.copy(departureAirport = value.uppercase(), saveMessage = null, saveError = null) }
    }

    fun updateArrivalAirport(value: String) {
        _uiState.update { it.copy(arrivalAirport = value.uppercase(), saveMessage = null, saveError = null) }
    }

    fun updateAirplaneModel(value: String) {
        _uiState.update { it.copy(airplaneModel = value, saveMessage = null, saveError = null) }
    }

    fun updateAirplaneLivery(value: String) {
        _uiState.update { it.copy(airplaneLivery = value, saveMessage = null, saveError = null) }
    }

    fun updateCallsign(value: String) {
        _uiState.update { it.copy(callsign = value.uppercase(), saveMessage = null, saveError = null) }
    }

    fun updateCruiseAltitude(value: String) {
        _uiState.update {
            it.copy(
                cruiseAltitude = value.filter { c -> c.isDigit() },
                saveMessage = null,
                saveError = null
            )
        }
    }

    fun updateSquawkCode(value: String) {
        _uiState.update {
            it.copy(
                squawkCode = value.filter { c -> c.isDigit() }.take(4),
                saveMessage = null,
                saveError = null
            )
        }
    }

    fun updateFlightplanRoute(value: String) {
        _uiState.update { it.copy(flightplanRoute = value, saveMessage = null, saveError = null) }
    }

    fun probeSimulator() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    probeState = SimulatorProbeState.PROBING,
                    probeMessage = "Scanning for FSWidget…"
                )
            }
            val savedHost = _uiState.value.fswidgetHost.trim()
            // Try the saved host first, then the remaining default probe hosts
            val hostsToTry = buildList {
                if (savedHost.isNotEmpty()) add(savedHost)
                // Removing the saved host from the default list means it is not probed a second
                // time.
                addAll(FsWidgetProbe.probeHosts.filter { it != savedHost })
            }

            var detected: FsWidgetProbeResult? = null
            // Hosts are probed one after another in list order. The loop stops at the first
            // reachable one, so later hosts are never contacted once one answers.
            for (host in hostsToTry) {
                val result = FsWidgetProbe.probe(host)
                if (result.reachable) {
                    detected = result
                    break
                }
            }

            if (detected != null) {
                val position = detected.position
                // Coordinates are shown with five decimals, so 47.123456 becomes "47.12346". The
                // format follows the default locale. Without a position the label falls back to
                // "connected".
                val positionLabel = position?.let {
                    "%.5f, %.5f".format(it.latitude, it.longitude)
                } ?: "connected"
                _uiState.update {
                    it.copy(
                        fswidgetHost = detected.host,
                        probeState = SimulatorProbeState.DETECTED,
                        probeMessage = "FSWidget detected at ${detected.host} ($positionLabel)",
                        probedPosition = position
                    )
                }
            } else {
                // probedPosition is not touched here, so a position from an earlier successful
                // probe stays in the state.
                _uiState.update {
                    it.copy(
                        probeState = SimulatorProbeState.NOT_FOUND,
                        probeMessage = "FSWidget not found. Start Aerofly with FSWidget enabled, or enter host manually."
                    )
                }
            }
        }
    }

    fun save() {
        viewModelScope.launch {
            _uiState.update { it.copy(saveMessage = null, saveError = null, isSaving = true) }
            // This snapshot is taken after the flags are set. Edits made after this point are not
            // part of this save.
            val state = _uiState.value
            val rawApiKey = state.apiKey
            val sanitizedApiKey = ApiCredentialsUtils.sanitizeApiKey(rawApiKey)
            val callsign = state.callsign.trim().uppercase()
            // Either test rejects the callsign. "atc123" uppercases to "ATC123" and fails
            // startsWith, while "DLH_ATC_1" fails contains. Nothing is persisted when a callsign
            // is rejected.
            if (callsign.contains("ATC_") || callsign.startsWith("ATC")) {
                _uiState.update {
                    it.copy(
                        saveError = "ATC callsigns are not allowed on Android. Use the desktop ATC client instead.",
                        isSaving = false
                    )
                }
                return@launch
            }
            // Airports, model, livery and callsign are trimmed and normalized, while serverUrl,
            // fswidgetHost and flightplanRoute are stored exactly as entered.
            val settings = AppSettings(
                serverUrl = state.serverUrl,
                apiKey = sanitizedApiKey,
                fswidgetHost = state.fswidgetHost,
                departureAirport = state.departureAirport.trim().uppercase(),
                arrivalAirport = state.arrivalAirport.trim().uppercase(),
                airplaneModel = state.airplaneModel.trim(),
                airplaneLivery = state.airplaneLivery.trim(),
                callsign = callsign,
                cruiseAltitude = state.cruiseAltitude.ifBlank { AppSettings.DEFAULT_CRUISE_ALTITUDE },
                squawkCode = FlightPlanUtils.validateAndPadSquawkCode(state.squawkCode),
                flightplanRoute = state.flightplanRoute
            )
            repository.save(settings)
            // The raw key is compared with the sanitized one so the message can tell the user that
            // their input was changed.
            val trimmed = ApiCredentialsUtils.apiKeyWasTrimmed(rawApiKey, sanitizedApiKey)
            // The sanitized key and padded squawk are written back so the form shows exactly what
            // was stored.
            _uiState.update {
                it.copy(
                    apiKey = sanitizedApiKey,
                    squawkCode = settings.squawkCode,
                    saveMessage = when {
                        trimmed -> "Settings saved (API key trimmed — use single line only)"
                        else -> "Settings saved — will sync to server if tracking"
                    },
                    saveError = null,
                    isSaving = false
                )
            }
        }
    }

    /**
     * create ignores modelClass and always builds a SettingsViewModel, so the unchecked cast holds
     * only when the caller asks for this class.
     */
    class Factory(
        private val repository: SettingsRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SettingsViewModel(repository) as T
        }
    }
}
