/*
 * Renders a flight-settings form as a controlled view of a SettingsUiState. Each field shows one
 * string read from stateDelegate.value and sends each edit to the matching SettingsViewModel
 * update method, so typed text appears only once the view model writes it back into that state.
 * The three two-field rows, the squawk field and the route field are emitted directly, so how they
 * stack depends on the layout the caller places this call in.
 */
package cloud.synonia.client.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Takes the State object rather than a plain value, so the value is read during this composable's
 * own composition and a state change recomposes these fields.
 */
@Composable
internal fun SettingsScreenContent(
    viewModel: SettingsViewModel,
    stateDelegate: State<SettingsUiState>
) {
    // Both fields carry weight(1f), so they split the width left after the 8dp gap equally; in a
    // 400dp row each gets 196dp.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
    ) {
        // onValueChange passes the whole new text to the view model, and this field applies no
        // filtering or length limit of its own.
        OutlinedTextField(
            value = stateDelegate.value.departureAirport,
            onValueChange = viewModel::updateDepartureAirport,
            modifier = Modifier.weight(1f),
            label = { Text("Departure") },
            singleLine = true
        )
        OutlinedTextField(
            value = stateDelegate.value.arrivalAirport,
            onValueChange = viewModel::updateArrivalAirport,
            modifier = Modifier.weight(1f),
            label = { Text("Arrival") },
            singleLine = true
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
    ) {
        OutlinedTextField(
            value = stateDelegate.value.airplaneModel,
            onValueChange = viewModel::updateAirplaneModel,
            modifier = Modifier.weight(1f),
            label = { Text("Aircraft") },
            singleLine = true
        )
        OutlinedTextField(
            value = stateDelegate.value.airplaneLivery,
            onValueChange = viewModel::updateAirplaneLivery,
            modifier = Modifier.weight(1f),
            label = { Text("Livery") },
            singleLine = true
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
    ) {
        OutlinedTextField(
            value = stateDelegate.value.callsign,
            onValueChange = viewModel::updateCallsign,
            modifier = Modifier.weight(1f),
            label = { Text("Callsign") },
            singleLine = true
        )
        OutlinedTextField(
            value = stateDelegate.value.cruiseAltitude,
            onValueChange = viewModel::updateCruiseAltitude,
            modifier = Modifier.weight(1f),
            label = { Text("Cruise altitude") },
            singleLine = true
        )
    }
    // This field sits outside any Row, so it uses fillMaxWidth instead of weight to span the full
    // width.
    OutlinedTextField(
        value = stateDelegate.value.squawkCode,
        onValueChange = viewModel::updateSquawkCode,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Squawk") },
        supportingText = { Text("Transponder code") },
        singleLine = true
    )
    // Multi-line field for the route, fixed at 140dp high
    OutlinedTextField(
        value = stateDelegate.value.flightplanRoute,
        onValueChange = viewModel::updateFlightplanRoute,
        modifier = Modifier.fillMaxWidth().height(140.dp),
        label = { Text("Route") },
        supportingText = { Text("Flight plan route") },
        maxLines = 8,
        minLines = 4
    )
}
