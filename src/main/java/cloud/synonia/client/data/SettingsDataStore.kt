package cloud.synonia.client.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore, read and written by [SettingsRepository]. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "synonia_settings")
