package cloud.synonia.client.ui.map

import cloud.synonia.client.data.TrafficAircraft

object TrafficClassification {

    fun detectControlTower(aircraft: TrafficAircraft): ControlTowerInfo? {
        // Uppercasing lets the skip list and the uppercase-only code pattern match any input case.
        val callsign = aircraft.callsign.trim().uppercase()
        val model = aircraft.airplaneModel.trim().uppercase()
        val livery = aircraft.airplaneLivery.trim().uppercase()

        val hasAtcCallsign = callsign.isNotBlank() &&
            callsign !in skipValues &&
            ("ATC_" in callsign || "_ATC_" in callsign || callsign.startsWith("ATC_"))
        if (!hasAtcCallsign) return null

        // For controllers the model field carries the airport code and the livery field the function
        val airp = if (model.isNotBlank() && model !in skipValues && model.matches(icaoRegex)) model else null
        // A livery shaped like a 4-character ICAO code is rejected, so an airport code never shows
        // up as the function.
        val func = if (livery.isNotBlank() && livery !in skipValues && !livery.matches(icaoRegex)) livery else null
        // An ATC callsign alone is not enough; one usable field is required.
        if (airp == null && func == null) return null
        return ControlTowerInfo(airp, func)
    }

    private val skipValues = setOf("N/A", "N/C", "NO DATA", "")
    private val icaoRegex = Regex("^[A-Z0-9]{4}$")
}
