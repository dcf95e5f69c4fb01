/*
 * Holds the server, widget-host and flight-plan settings as one immutable value; every field has a
 * default, so the no-argument constructor yields a complete settings object.
 */
package cloud.synonia.client.data

data class AppSettings(
    val serverUrl: String = DEFAULT_SERVER_URL,
    val apiKey: String = "",
    val fswidgetHost: String = DEFAULT_FSWIDGET_HOST,
    val departureAirport: String = "",
    val arrivalAirport: String = "",
    val airplaneModel: String = "",
    val airplaneLivery: String = "",
    val callsign: String = "",
    val cruiseAltitude: String = DEFAULT_CRUISE_ALTITUDE,
    val squawkCode: String = DEFAULT_SQUAWK,
    val flightplanRoute: String = "",
    val batteryPromptDismissed: Boolean = false,
) {
    companion object {
        const val DEFAULT_SERVER_URL = "https://sim-relay.example"
        const val DEFAULT_FSWIDGET_HOST = "127.0.0.1"
        /**
         * Numeric defaults such as altitude and squawk are stored as strings, matching the types
         * of their fields.
         */
        const val DEFAULT_CRUISE_ALTITUDE = "30000"
        const val DEFAULT_SQUAWK = "0000"
    }
}
