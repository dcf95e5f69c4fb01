package cloud.synonia.client.ui.settings

/**
 * Simulator probe progress on the settings screen; IDLE is the default in SettingsUiState.
 */
public enum class SimulatorProbeState {
    IDLE,
    PROBING,
    DETECTED,
    NOT_FOUND,
}
