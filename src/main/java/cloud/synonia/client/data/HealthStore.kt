package cloud.synonia.client.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton that holds the latest reported number of active clients.
 *
 * null = no value received yet, or reset.
 */
object HealthStore {
    private val _activeClients = MutableStateFlow<Int?>(null)
    val activeClients: StateFlow<Int?> = _activeClients.asStateFlow()

    /**
     * Passing null has the same effect as reset(): the count reads as unknown again.
     */
    fun update(activeClients: Int?) { _activeClients.value = activeClients }
    fun reset() { _activeClients.value = null }
}
