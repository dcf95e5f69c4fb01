package cloud.synonia.client;

/**
 * Build constants for the application.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "cloud.synonia.client";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.4.0";

    /** True for the debug build type. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** FSWidget sidecar default host. */
    public static final String FSWIDGET_HOST_DEFAULT = "127.0.0.1";
    /** FSWidget sidecar TCP port. */
    public static final int FSWIDGET_PORT = 58585;
    /** FSWidget sidecar poll interval. */
    public static final long FSWIDGET_POLL_INTERVAL_MS = 500L;
    /** TCP connect / read timeouts. */
    public static final int FSWIDGET_CONNECT_TIMEOUT_MS = 8000;
    public static final int FSWIDGET_READ_TIMEOUT_MS = 3000;
    /** Stale GPS timeout in milliseconds. */
    public static final long STALE_GPS_TIMEOUT_MS = 15000L;
}
