package cloud.synonia.client.ui.settings

import cloud.synonia.client.data.GpsPosition

/**
 * Immutable settings screen snapshot.
 */
public data class SettingsUiState(
    val serverUrl: String = "https://flightserver.example",
    val apiKey: String = "",
    val fswidgetHost: String = "127.0.0.1",
    val departureAirport: String = "",
    val arrivalAirport: String = "",
    val airplaneModel: String = "",
    val airplaneLivery: String = "",
    val callsign: String = "",
    val cruiseAltitude: String = "30000",
    val squawkCode: String = "0000",
    val flightplanRoute: String = "",
    val probeState: SimulatorProbeState = SimulatorProbeState.IDLE,
    val probeMessage: String = "",
    val probedPosition: GpsPosition? = null,
    val saveMessage: String? = null,
    val saveError: String? = null,
    val isSaving: Boolean = false,
)
