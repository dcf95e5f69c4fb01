package cloud.synonia.client.api

/** Why the uplink is notifying the server that the aircraft is disconnecting. */
enum class DisconnectReason {
    /**
     * Passed to disconnect; its name is logged when not acknowledged.
     */
    USER_STOP,
    /** Simulator position stopped updating. */
    STALE_GPS,
    SERVICE_DESTROY,
    SESSION_RESTART,
}
