package cloud.synonia.client.fswidget

/**
 * Fallback hosts used when no client host is configured.
 *
 * In the Android emulator the host PC is reachable at [EMULATOR_HOST];
 * [SAME_DEVICE] points back to the device itself.
 */
object AppSettingsFallbackHost {

    /** 127.0.0.1 loops back to the device itself. */
    const val SAME_DEVICE = "127.0.0.1"

    /** Android emulator virtual loopback to the host PC. */
    const val EMULATOR_HOST = "10.0.2.2"
}
