package cloud.synonia.client.data

// State of the client-side position uplink.

enum class UplinkMode {
    /**
     * This is the initial state and the one reset() returns to.
     */
    MAP_ONLY,
    CONNECTING,
    UPLOADING,
    UPLOAD_ERROR,
    UPLOAD_PAUSED,
}
