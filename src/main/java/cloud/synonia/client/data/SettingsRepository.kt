/*
 * Keeps app settings in two stores and exposes them as one snapshot. The API key lives in
 * encrypted SharedPreferences and every other field lives in a DataStore. The single shared
 * instance launches an IO coroutine on creation that reads both stores into a StateFlow. save()
 * normalizes a snapshot, writes both stores and then publishes it. Until that first load finishes,
 * readers see a default AppSettings(). The encrypted store is opened lazily on first use, and if
 * it cannot be opened it is wiped and rebuilt.
 */
package cloud.synonia.client.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import cloud.synonia.client.api.ApiCredentialsUtils
import cloud.synonia.client.api.FlightPlanUtils
import java.security.KeyStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Repository for app settings persistence.
 *
 * - Protected/API-related settings are stored in encrypted SharedPreferences (AES256-GCM)
 *   so API keys are never written in plaintext to disk.
 * - Aircraft-related settings are stored in DataStore Preferences.
 */
class SettingsRepository private constructor(private val context: Context) {

    companion object {
        private const val LOG_TAG = "SynoniaSettings"
        private const val SECURE_PREFS_NAME = "synonia_secure_prefs"

        /**
         * Volatile makes a fully built instance visible to other threads, so the unlocked first
         * check in get() is sound; the second check inside synchronized stops two threads from
         * both constructing one.
         */
        @Volatile
        private var instance: SettingsRepository? = null

        /**
         * Stores applicationContext, so the singleton never holds the caller's possibly
         * shorter-lived context.
         */
        fun get(context: Context): SettingsRepository =
            instance ?: synchronized(this) {
                instance ?: SettingsRepository(context.applicationContext).also { instance = it }
            }
    }

    /**
     * API_KEY is never written to DataStore; only its name is used, as the string key in encrypted
     * SharedPreferences.
     */
    private object Keys {
        // Non-sensitive settings (DataStore)
        val SERVER_URL = stringPreferencesKey("server_url")
        val FSWIDGET_HOST = stringPreferencesKey("fswidget_host")
        val DEPARTURE_AIRPORT = stringPreferencesKey("departure_airport")
        val ARRIVAL_AIRPORT = stringPreferencesKey("arrival_airport")
        val AIRPLANE_MODEL = stringPreferencesKey("airplane_model")
        val AIRPLANE_LIVERY = stringPreferencesKey("airplane_livery")

        // Flight metadata
        val CALLSIGN = stringPreferencesKey("callsign")
        val CRUISE_ALTITUDE = stringPreferencesKey("cruise_altitude")
        val SQUAWK_CODE = stringPreferencesKey("squawk_code")
        val FLIGHTPLAN_ROUTE = stringPreferencesKey("flightplan_route")

        // Sensitive settings (EncryptedSharedPreferences)
        val API_KEY = stringPreferencesKey("api_key")

        // Per-install dismissal for the background battery prompt.
        val BATTERY_PROMPT_DISMISSED = booleanPreferencesKey("battery_prompt_dismissed")
    }

    /**
     * SupervisorJob keeps the scope usable if one launched job fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * The default lazy is synchronized, so concurrent first accesses build the store once;
     * normally the first access is loadSettings on the IO thread.
     */
    private val encryptedPrefs: SharedPreferences by lazy {
        createEncryptedPrefs()
    }

    init {
        scope.launch {
            _settings.value = loadSettings()
        }
    }

    /**
     * Values are normalized before writing, so disk and the flow hold the same cleaned values;
     * e.g. a fswidgetHost of " host " is stored as "host". If the DataStore edit throws, neither
     * the API key nor the flow is updated.
     */
    suspend fun save(settings: AppSettings) {
        val normalized = settings.copy(
            serverUrl = ApiCredentialsUtils.sanitizeServerUrl(settings.serverUrl),
            apiKey = ApiCredentialsUtils.sanitizeApiKey(settings.apiKey),
            fswidgetHost = settings.fswidgetHost.trim(),
            squawkCode = FlightPlanUtils.validateAndPadSquawkCode(settings.squawkCode),
        )

        // Save non-sensitive values in DataStore.
        context.dataStore.edit { prefs ->
            prefs[Keys.SERVER_URL] = normalized.serverUrl
            prefs[Keys.FSWIDGET_HOST] = normalized.fswidgetHost
            prefs[Keys.DEPARTURE_AIRPORT] = normalized.departureAirport
            prefs[Keys.ARRIVAL_AIRPORT] = normalized.arrivalAirport
            prefs[Keys.AIRPLANE_MODEL] = normalized.airplaneModel
            prefs[Keys.AIRPLANE_LIVERY] = normalized.airplaneLivery
            prefs[Keys.CALLSIGN] = normalized.callsign
            prefs[Keys.CRUISE_ALTITUDE] = normalized.cruiseAltitude
            prefs[Keys.SQUAWK_CODE] = normalized.squawkCode
            prefs[Keys.FLIGHTPLAN_ROUTE] = normalized.flightplanRoute
        }

        // Save sensitive values in encrypted storage.
        encryptedPrefs.edit()
            .putString(Keys.API_KEY.name, normalized.apiKey)
            .apply()

        // The flow is published only after both writes are issued; apply() finishes its disk write
        // asynchronously.
        _settings.value = normalized
    }

    suspend fun setBatteryPromptDismissed(dismissed: Boolean) {
        // Only this one key is written, and copy() keeps every other field of the current
        // snapshot.
        context.dataStore.edit { prefs ->
            prefs[Keys.BATTERY_PROMPT_DISMISSED] = dismissed
        }
        _settings.value = _settings.value.copy(batteryPromptDismissed = dismissed)
    }

    fun current(): AppSettings = _settings.value

    fun isBatteryPromptDismissed(): Boolean = _settings.value.batteryPromptDismissed

    /**
     * A StateFlow always holds a value, so first() returns the current snapshot at once; the call
     * still blocks the calling thread.
     */
    fun currentBlocking(): AppSettings = runBlocking { settings.first() }

    private suspend fun loadSettings(): AppSettings {
        val prefs = context.dataStore.data.first()
        // SharedPreferences.getString is nullable in Kotlin, so a null result also becomes an
        // empty key.
        val rawApiKey = encryptedPrefs.getString(Keys.API_KEY.name, "")
            ?: ""

        // Keep sanitized API key at rest.
        val sanitizedApiKey = ApiCredentialsUtils.sanitizeApiKey(rawApiKey)
        // Writes back only when sanitizing changed the stored key, so a clean key causes no write.
        if (sanitizedApiKey != rawApiKey) {
            encryptedPrefs.edit().putString(Keys.API_KEY.name, sanitizedApiKey).apply()
        }

        // Each missing DataStore key falls back to a default.
        return AppSettings(
            serverUrl = prefs[Keys.SERVER_URL] ?: "https://server.example",
            apiKey = sanitizedApiKey,
            fswidgetHost = prefs[Keys.FSWIDGET_HOST] ?: AppSettings.DEFAULT_FSWIDGET_HOST,
            departureAirport = prefs[Keys.DEPARTURE_AIRPORT] ?: "",
            arrivalAirport = prefs[Keys.ARRIVAL_AIRPORT] ?: "",
            airplaneModel = prefs[Keys.AIRPLANE_MODEL] ?: "",
            airplaneLivery = prefs[Keys.AIRPLANE_LIVERY] ?: "",

            callsign = prefs[Keys.CALLSIGN] ?: "",
            cruiseAltitude = prefs[Keys.CRUISE_ALTITUDE] ?: AppSettings.DEFAULT_CRUISE_ALTITUDE,
            squawkCode = prefs[Keys.SQUAWK_CODE] ?: AppSettings.DEFAULT_SQUAWK,
            flightplanRoute = prefs[Keys.FLIGHTPLAN_ROUTE] ?: "",
            batteryPromptDismissed = prefs[Keys.BATTERY_PROMPT_DISMISSED] ?: false,
        )
    }

    /**
     * Any failure to open is logged, followed by a wipe and a single retry. If the retry also
     * throws, the exception reaches whoever touched encryptedPrefs, and the lazy retries on the
     * next access. After a reset the stored API key is gone and loads as empty.
     */
    private fun createEncryptedPrefs(): SharedPreferences {
        return try {
            buildEncryptedPrefs()
        } catch (error: Exception) {
            Log.w(LOG_TAG, "Secure prefs unreadable; resetting API key storage", error)
            resetSecureStorage()
            buildEncryptedPrefs()
        }
    }

    private fun buildEncryptedPrefs(): SharedPreferences {
        // With no alias given, the builder uses MasterKey.DEFAULT_MASTER_KEY_ALIAS, which is the
        // entry resetSecureStorage deletes.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Pref names use the deterministic AES256_SIV scheme, so a given name always encrypts the
        // same way and lookups by name work. Values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private fun resetSecureStorage() {
        // Remove ciphertext prefs file and its stale MasterKey alias.
        context.deleteSharedPreferences(SECURE_PREFS_NAME)
        // A failure to delete the key is only logged, so createEncryptedPrefs still goes on to its
        // retry.
        try {
            KeyStore.getInstance("AndroidKeyStore").run {
                // The AndroidKeyStore must be loaded before entries can be deleted, and it takes
                // null as its load parameter.
                load(null)
                deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            }
        } catch (error: Exception) {
            Log.w(LOG_TAG, "Could not delete MasterKey alias during reset", error)
        }
    }
}
