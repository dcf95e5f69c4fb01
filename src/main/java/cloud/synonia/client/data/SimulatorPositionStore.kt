package cloud.synonia.client.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder of the latest received simulator position and the
 * resulting [ConnectionState].
 */
object SimulatorPositionStore {

    private val trailAccumulator = TrailAccumulator(TrailParams())

    private val _position = MutableStateFlow<GpsPosition?>(null)
    val position: StateFlow<GpsPosition?> = _position.asStateFlow()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /** Last human-readable error; cleared on connect and on each received position. */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** Count of position messages received since the last [reset]. */
    private val _messagesReceived = MutableStateFlow(0L)
    val messagesReceived: StateFlow<Long> = _messagesReceived.asStateFlow()

    /**
     * Track of received positions, exposed as segments built by TrailAccumulator.
     * Cleared by [reset].
     */
    private val _trail = MutableStateFlow<List<List<TrailPoint>>>(emptyList())
    val trail: StateFlow<List<List<TrailPoint>>> = _trail.asStateFlow()

    fun setConnecting() {
        _connectionState.value = ConnectionState.CONNECTING
        _lastError.value = null
    }

    fun updatePosition(position: GpsPosition) {
        _position.value = position
        _connectionState.value = ConnectionState.LIVE
        _messagesReceived.value = _messagesReceived.value + 1
        _lastError.value = null
        trailAccumulator.append(
            TrailPoint(
                position.latitude,
                position.longitude,
                position.receivedAtMillis,
            ),
        )
        // Published after append so the new point is already in the segments.
        _trail.value = trailAccumulator.snapshot()
    }

    /** Flag the last position as aging without discarding it. */
    fun markStale() {
        // Only LIVE degrades to STALE, and only updatePosition sets LIVE, so STALE always follows
        // at least one position since the last reset.
        if (_connectionState.value == ConnectionState.LIVE) {
            _connectionState.value = ConnectionState.STALE
        }
    }

    fun setError(message: String) {
        _lastError.value = message
        // Before any position arrives, an error falls back to CONNECTING, even from DISCONNECTED.
        // Once a position exists, LIVE or STALE is kept along with that position.
        if (_position.value == null) {
            _connectionState.value = ConnectionState.CONNECTING
        }
    }

    fun reset() {
        _position.value = null
        _connectionState.value = ConnectionState.DISCONNECTED
        _lastError.value = null
        _messagesReceived.value = 0
        // Cleared alongside the flow so the next update does not reappend old points.
        trailAccumulator.clear()
        _trail.value = emptyList()
    }
}
