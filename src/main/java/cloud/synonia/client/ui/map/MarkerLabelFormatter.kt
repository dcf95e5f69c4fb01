package cloud.synonia.client.ui.map

import cloud.synonia.client.api.FlightPlanUtils
import cloud.synonia.client.data.TrafficAircraft

import kotlin.math.round

object MarkerLabelFormatter {
    /**
     * Format a flight label.
     * Examples:
     * - With route: "1200 DLH123 EDDM/KJFK FL034"
     * - No flight plan: "1200 DLH123 FL034"
     * - Pure VFR: "1200 FL034"
     *
     * @param squawkCode The squawk code (4 digits, padded with leading zeros if needed)
     * @param callsign The callsign/flight number (may be empty)
     * @param departureAirport The departure airport ICAO code
     * @param arrivalAirport The arrival airport ICAO code
     * @param altitudeFeet The altitude in feet
     * @return Formatted label string
     */
    fun format(
        squawkCode: String?,
        callsign: String?,
        departureAirport: String?,
        arrivalAirport: String?,
        altitudeFeet: Double,
    ): String {
        val squawk = FlightPlanUtils.validateAndPadSquawkCode(squawkCode)
        val cs = callsign.orEmpty().trim()
        val dep = departureAirport.orEmpty().trim().uppercase()
        val arr = arrivalAirport.orEmpty().trim().uppercase()
        val altitudeText = formatAltitude(altitudeFeet)

        // Uppercased first, so "n/a" also counts; a route shows only when both ends are real
        // codes.
        val hasRoute = dep.isNotEmpty() && arr.isNotEmpty() &&
            dep != "N/A" && arr != "N/A" &&
            dep != "N/C" && arr != "N/C" &&
            dep != "N/B" && arr != "N/B"

        // Branch order sets precedence: route with callsign, route alone, callsign alone, then
        // squawk and altitude.
        return when {
            hasRoute && cs.isNotEmpty() -> "$squawk $cs $dep/$arr $altitudeText"
            hasRoute -> "$squawk $dep/$arr $altitudeText"
            cs.isNotEmpty() -> "$squawk $cs $altitudeText"
            else -> "$squawk $altitudeText"
        }
    }

    /**
     * Format a label for a traffic aircraft, including special handling for control towers.
     * Control towers get a special "ATC_..." label instead of the regular format.
     */
    fun formatTraffic(aircraft: TrafficAircraft): String {
        // Check if this is a control tower and return special label
        val towerInfo = TrafficClassification.detectControlTower(aircraft)
        // Towers skip squawk and altitude; the ATC label replaces the whole format.
        if (towerInfo != null) {
            return towerInfo.label()
        }
        return format(
            squawkCode = aircraft.squawkCode,
            callsign = aircraft.callsign,
            departureAirport = aircraft.departureAirport,
            arrivalAirport = aircraft.arrivalAirport,
            altitudeFeet = aircraft.altitudeFt,
        )
    }

    /**
     * Format altitude with FL for >= 1000' and rounded hundreds:
     * e.g. 32000 -> FL320, 950 -> 950'
     */
    private fun formatAltitude(altitudeFeet: Double): String {
        // Negative altitudes display as 0'.
        val altFt = altitudeFeet.coerceAtLeast(0.0)
        // Below 1000 ft, feet are truncated, not rounded: 999.9 gives 999'.
        return if (altFt >= 1000) {
            // kotlin.math.round rounds half to even: 32050 ft gives FL320, 32150 ft gives FL322,
            // 3400 ft gives FL034.
            val fl = round(altFt / 100.0).toInt()
            "FL%03d".format(fl)
        } else {
            "${altFt.toInt()}'"
        }
    }
}
