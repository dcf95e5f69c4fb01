/*
 * Renders a modal bottom sheet with read-only details of the user's own aircraft. It combines
 * identification and flight-plan strings from AppSettings with live values from a GpsPosition. The
 * public composable lays out fixed sections in order, each a SectionTitle heading followed by
 * DetailRow lines, with dividers between them. Blank settings strings fall back to placeholder
 * text, and numeric position values are truncated with toInt rather than rounded. Dismissal is
 * reported only through onDismiss; the only state kept is the sheet state and the scroll state.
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
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cloud.synonia.client.data.AppSettings
import cloud.synonia.client.data.GpsPosition

/**
 * Bottom sheet for the own aircraft. Shows the identification fields, the current
 * position and state from FSWidget, and the flight plan with its route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnAircraftDetailSheet(
    position: GpsPosition,
    settings: AppSettings,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Vertical scrolling lets the sections exceed the sheet height, and the bottom padding
        // keeps the last route line clear of the sheet edge.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // ifBlank treats empty and whitespace-only callsigns alike, so either shows the
            // fallback heading.
            Text(
                text = settings.callsign.ifBlank { "Own aircraft" },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )

            SectionTitle("Aircraft Identification")
            DetailRow("Callsign", settings.callsign.ifBlank { "N/A" })
            // A blank squawk shows as "0000", not "N/A", so it reads the same as a squawk that was
            // actually set to 0000.
            DetailRow("Squawk", settings.squawkCode.ifBlank { "0000" })
            DetailRow("Model", settings.airplaneModel.ifBlank { "N/A" })
            DetailRow("Livery", settings.airplaneLivery.ifBlank { "N/A" })

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            SectionTitle("Current Position (FSWidget)")
            // format uses the default locale, so the decimal separator can be a comma on some
            // devices.
            DetailRow("Latitude", "%.6f°".format(position.latitude))
            DetailRow("Longitude", "%.6f°".format(position.longitude))
            // toInt truncates toward zero, so 35999.9 ft shows as 35999 ft, and -450.7 ft/min
            // further down shows as -450.
            DetailRow("Altitude", "${position.altitudeFeet.toInt()} ft")

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            SectionTitle("Current State (FSWidget)")
            DetailRow("Track true", "${position.trackDegrees.toInt()}°")
            DetailRow("Track magnetic", "${position.magneticTrackDegrees.toInt()}°")
            DetailRow("IAS", "${position.indicatedAirspeedKnots.toInt()} kts")
            DetailRow("Ground Speed", "${position.groundSpeedKnots.toInt()} kts")
            DetailRow("Vertical Speed", "${position.verticalSpeedFpm.toInt()} ft/min")

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            SectionTitle("Flight Plan")
            DetailRow("Departure", settings.departureAirport.ifBlank { "N/A" })
            DetailRow("Arrival", settings.arrivalAirport.ifBlank { "N/A" })
            DetailRow("Cruise alt", settings.cruiseAltitude.ifBlank { "N/A" })

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            SectionTitle("Route")
            // The route is shown whole as free text, not as label and value, and it wraps as
            // needed.
            Text(
                text = settings.flightplanRoute.ifBlank { "NO DATA" },
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
    }
}

/**
 * Shared heading style that marks the start of each section.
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

@Composable
private fun DetailRow(
    label: String,
    value: String,
) {
    // Label and value form one Text, so a long value wraps under its label instead of aligning in
    // a column.
    Text(
        text = "$label: $value",
        style = MaterialTheme.typography.bodyMedium,
    )
}
