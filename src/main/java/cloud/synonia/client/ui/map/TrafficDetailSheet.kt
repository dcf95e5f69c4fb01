/*
 * Shows the full details of one traffic aircraft in a modal bottom sheet that scrolls. The sheet
 * groups its rows under section headings split by dividers. Most text fields fall back to a
 * placeholder when blank. The numbers are formatted or truncated before they go into plain
 * label-value text rows.
 */
package cloud.synonia.client.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cloud.synonia.client.data.TrafficAircraft

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrafficDetailSheet(
    aircraft: TrafficAircraft,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded set, the sheet opens straight to full height and skips the
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissal only calls onDismiss, so the caller has to stop composing this sheet for it to go
    // away.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // Padding comes after verticalScroll, so the bottom 32dp of space sits inside the scrolled
        // content and shows only at the end.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header
            Text(
                text = aircraft.callsign.ifBlank { "Traffic" },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )

            // Aircraft Identification
            SectionTitle("Aircraft Identification")
            DetailRow("Callsign", aircraft.callsign.ifBlank { "N/A" })
            // The ICAO address has no blank fallback, so an empty value shows as "ICAO: ".
            DetailRow("ICAO", aircraft.icaoAddress)
            // A blank squawk shows as "0000", not "N/A".
            DetailRow("Squawk", aircraft.squawkCode.ifBlank { "0000" })

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // Current Position
            SectionTitle("Current Position")
            // String.format uses the default locale, so the decimal separator may be a comma;
            // 47.4502 becomes "47.450200°".
            DetailRow("Latitude", "%.6f°".format(aircraft.latitude))
            DetailRow("Longitude", "%.6f°".format(aircraft.longitude))
            // toInt truncates toward zero, so 35999.9 ft shows as "35999 ft".
            DetailRow("Altitude", "${aircraft.altitudeFt.toInt()} ft")
            // The distance row is left out when the distance is zero or negative.
            if (aircraft.distanceMiles > 0.0) {
                DetailRow("Distance", "%.1f mi".format(aircraft.distanceMiles))
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // Current State
            SectionTitle("Current State")
            DetailRow("Heading", "${aircraft.headingTrue.toInt()}°")
            DetailRow("Ground Speed", "${aircraft.velocityKnots.toInt()} kts")
            DetailRow("Vertical Speed", "${aircraft.verticalSpeedFtMin.toInt()} ft/min")
            // Any nonzero flag value counts as airborne.
            DetailRow("Airborne", if (aircraft.airborneFlag != 0) "Yes" else "No")

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // Flight Plan
            SectionTitle("Flight Plan")
            DetailRow("Departure", aircraft.departureAirport.ifBlank { "N/A" })
            DetailRow("Arrival", aircraft.arrivalAirport.ifBlank { "N/A" })
            DetailRow("Model", aircraft.airplaneModel.ifBlank { "N/A" })
            DetailRow("Livery", aircraft.airplaneLivery.ifBlank { "N/A" })

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // SimBrief Route
            SectionTitle("SimBrief Route")
            // The route is plain Text, not a DetailRow, so a long route wraps in full width below
            // its heading.
            Text(
                text = aircraft.flightplanRoute.ifBlank { "NO DATA" },
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
    }
}

/**
 * Its top padding adds to the column's 4dp spacing, which sets each section apart a little more.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * The label and value are joined into one Text as "label: value", so long values wrap onto the
 * label's line.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Text(
        text = "$label: $value",
        style = MaterialTheme.typography.bodyMedium,
    )
}
