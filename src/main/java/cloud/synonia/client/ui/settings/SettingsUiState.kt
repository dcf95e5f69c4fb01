package cloud.synonia.client.ui.settings

import cloud.synonia.client.data.AppSettings
import cloud.synonia.client.data.GpsPosition

/**
 * Immutable settings screen snapshot.
 */
data class SettingsUiState(
    val serverUrl: String = "https://flightserver.example",
    val apiKey: String = "",
    val fswidgetHost: String = AppSettings.DEFAULT_FSWIDGET_HOST,
    val departureAirport: String = "",
    val arrivalAirport: String = "",
    val airplaneModel: String = "",
    val airplaneLivery: String = "",
    val callsign: String = "",
    val cruiseAltitude: String = AppSettings.DEFAULT_CRUISE_ALTITUDE,
    val squawkCode: String = AppSettings.DEFAULT_SQUAWK,
    val flightplanRoute: String = "",
    val probeState: SimulatorProbeState = SimulatorProbeState.IDLE,
    val probeMessage: String = "",
    val probedPosition: GpsPosition? = null,
    val saveMessage: String? = null,
    val saveError: String? = null,
    val isSaving: Boolean = false,
)
