package cloud.synonia.client.ui

private enum class OverlayMode {
    FULL,
    SINGLE_LINE,
    STATUS_ONLY,
    ;

    /**
     * Cycles FULL, SINGLE_LINE, STATUS_ONLY, then wraps back to FULL.
     */
    fun next(): OverlayMode =
        when (this) {
            FULL -> SINGLE_LINE
            SINGLE_LINE -> STATUS_ONLY
            STATUS_ONLY -> FULL
        }
}
