package cloud.synonia.client.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Singleton bus that carries [PipAction]s to any collector of [actions].
 */
object PipActionBus {
    /**
     * No replay, so actions emitted with no collector are lost; once 8 are buffered, tryEmit fails
     * and the action is dropped.
     */
    private val _actions = MutableSharedFlow<PipAction>(extraBufferCapacity = 8)
    val actions: SharedFlow<PipAction> = _actions.asSharedFlow()

    /** Emit a PiP action. Safe to call from any thread. */
    fun emit(action: PipAction) { _actions.tryEmit(action) }
}
