/*
 * Lists the simulator probe states held in SettingsUiState, which starts at IDLE.
 */
package cloud.synonia.client.ui.settings

enum class SimulatorProbeState {
    IDLE,
    PROBING,
    DETECTED,
    NOT_FOUND,
}
