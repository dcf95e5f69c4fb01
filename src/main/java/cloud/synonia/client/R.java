package cloud.synonia.client;

/**
 * Resource IDs for the application's drawables, strings and styles.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_aircraft_marker = 0x7f060000;
        public static int ic_control_tower = 0x7f060007;
        public static int ic_launcher = 0x7f060008;
        public static int ic_pip_recenter = 0x7f060009;
        public static int ic_pip_zoom_in = 0x7f06000a;
        public static int ic_pip_zoom_out = 0x7f06000b;
        public static int ic_traffic_marker = 0x7f06000c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int notification_channel_description = 0x7f0a0052;
        public static int notification_channel_name = 0x7f0a0053;
        public static int notification_text_connecting = 0x7f0a0054;
        public static int notification_text_live = 0x7f0a0055;
        public static int notification_text_stale = 0x7f0a0056;
        public static int notification_title = 0x7f0a0057;
        public static int overlay_connected_map_only = 0x7f0a0058;
        public static int overlay_connected_upload_error = 0x7f0a0059;
        public static int overlay_connected_upload_paused = 0x7f0a005a;
        public static int overlay_connected_uploaded = 0x7f0a005b;
        public static int overlay_connected_uploading = 0x7f0a005c;
        public static int pip_action_recenter = 0x7f0a005d;
        public static int pip_action_zoom_in = 0x7f0a005e;
        public static int pip_action_zoom_out = 0x7f0a005f;
        public static int uplink_status_connecting = 0x7f0a006c;
        public static int uplink_status_error = 0x7f0a006d;
        public static int uplink_status_map_only = 0x7f0a006e;
        public static int uplink_status_paused = 0x7f0a006f;
        public static int uplink_status_uploaded = 0x7f0a0070;
    }

    public static final class style {
        private style() {}
        public static int Theme_Synonia = 0x7f0b000a;
    }
}
