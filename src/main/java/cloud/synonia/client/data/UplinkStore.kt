/*
 * Holds the uplink mode, the last error message and the count of successful uploads as StateFlows
 * that observers read. Callers replace these values directly.
 */
package cloud.synonia.client.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-memory uplink state. */
object UplinkStore {
    private val _mode = MutableStateFlow(UplinkMode.MAP_ONLY)
    val mode: StateFlow<UplinkMode> = _mode.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val _uploadsSent = MutableStateFlow(0L)
    val uploadsSent: StateFlow<Long> = _uploadsSent.asStateFlow()

    fun setMode(mode: UplinkMode) {
        _mode.value = mode
    }

    fun setError(message: String?) {
        _lastError.value = message
    }

    /**
     * A success counts up, clears any error and forces UPLOADING, whatever the previous mode was.
     */
    fun recordUploadSuccess() {
        _uploadsSent.value += 1
        _lastError.value = null
        _mode.value = UplinkMode.UPLOADING
    }

    /**
     * Restores the initial values: MAP_ONLY, no error and a zero count.
     */
    fun reset() {
        _mode.value = UplinkMode.MAP_ONLY
        _lastError.value = null
        _uploadsSent.value = 0
    }
}
