/*
 * Edits the app settings through a SettingsViewModel built from the given repository. Each text
 * field shows a value from the collected uiState and sends edits back through the matching update
 * method. The probe line, the save button's enabled state and the save outcome all come from that
 * same state. System back and the top-bar arrow both call onBack.
 */
package cloud.synonia.client.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cloud.synonia.client.data.SettingsRepository

/**
 * Server, API key and FSWidget host fields, the simulator probe line, the flight plan fields of
 * [SettingsScreenContent], and Save with its message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settingsRepository: SettingsRepository,
    onBack: () -> Unit,
) {
    // viewModel() keeps one instance for the owning ViewModelStoreOwner, so the factory's
    // repository is used only when that instance is first created.
    val viewModel: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory(settingsRepository))
    // The State object itself is kept so that SettingsScreenContent can read it, while this screen
    // reads one snapshot.
    val stateDelegate = viewModel.uiState.collectAsStateWithLifecycle()
    val state = stateDelegate.value
    // Sends system back to onBack as well, so it leaves the same way as the top-bar arrow.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = state.serverUrl,
                onValueChange = viewModel::updateServerUrl,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Server URL") },
                singleLine = true,
            )
            OutlinedTextField(
                value = state.apiKey,
                onValueChange = viewModel::updateApiKey,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("API key") },
                singleLine = true,
            )
            OutlinedTextField(
                value = state.fswidgetHost,
                onValueChange = viewModel::updateFswidgetHost,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("FSWidget host") },
                singleLine = true,
            )
            Text(state.probeMessage)
            state.probedPosition?.let {
                // Five decimals and whole feet: 48.3538 shows as 48.35380, and 1500.0 ft shows as
                // 1500. toInt drops any fraction.
                Text("Position %.5f, %.5f, %d ft".format(it.latitude, it.longitude, it.altitudeFeet.toInt()))
            }
            OutlinedButton(onClick = viewModel::probeSimulator) { Text("Probe again") }
            SettingsScreenContent(viewModel, stateDelegate)
            // Disabled while a save is running, so a second tap cannot start another one.
            Button(onClick = viewModel::save, enabled = !state.isSaving) { Text("Save") }
            state.saveMessage?.let { Text(it) }
            // An error is shown in the theme's error colour, below any success message.
            state.saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
