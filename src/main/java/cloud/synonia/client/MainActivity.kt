/*
 * Hosts the app's Compose UI, with a map route and a settings route, and drives the tracking
 * service and Picture-in-Picture (PiP). PiP buttons are broadcast PendingIntents aimed back at
 * this package. A receiver registered in onCreate and unregistered in onDestroy turns them into
 * PipActionBus events. PiP state is mirrored into a StateFlow that the Compose tree collects and
 * hands to MapScreen. Starting tracking can raise a one-time battery-optimization dialog, whose
 * dismissal is persisted through SettingsRepository.
 */
package cloud.synonia.client

import android.Manifest
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import cloud.synonia.client.data.AppSettings
import cloud.synonia.client.data.ConnectionState
import cloud.synonia.client.data.PipAction
import cloud.synonia.client.data.PipActionBus
import cloud.synonia.client.data.SettingsRepository
import cloud.synonia.client.data.SimulatorPositionStore
import cloud.synonia.client.service.FsWidgetService
import cloud.synonia.client.ui.MapScreen
import cloud.synonia.client.ui.settings.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * The route strings must match in three places: startDestination, the composable()
         * registrations and navigate(). A typo makes navigation fail at runtime.
         */
        private const val ROUTE_MAP = "map"
        private const val ROUTE_SETTINGS = "settings"
        /**
         * These action strings are shared by the IntentFilter in onCreate and the PendingIntents
         * in remoteAction. A value changed in only one place means the button's broadcast no
         * longer reaches the receiver.
         */
        const val ACTION_PIP_ZOOM_IN  = "cloud.synonia.client.PIP_ZOOM_IN"
        const val ACTION_PIP_ZOOM_OUT = "cloud.synonia.client.PIP_ZOOM_OUT"
        const val ACTION_PIP_RECENTER = "cloud.synonia.client.PIP_RECENTER"
    }

    /**
     * Starts false and is written only in onPictureInPictureModeChanged. Compose reads it through
     * the read-only isInPipMode.
     */
    private val _isInPipMode = MutableStateFlow(false)
    val isInPipMode: StateFlow<Boolean> = _isInPipMode.asStateFlow()

    /**
     * Handles the PiP remote actions (zoom-in, zoom-out, re-center).
     */
    private val pipActionReceiver = object : BroadcastReceiver() {
        // Any action other than the three constants falls through the when and is ignored. In
        // practice the filter admits only those three.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_PIP_ZOOM_IN  -> PipActionBus.emit(PipAction.ZoomIn)
                ACTION_PIP_ZOOM_OUT -> PipActionBus.emit(PipAction.ZoomOut)
                ACTION_PIP_RECENTER -> PipActionBus.emit(PipAction.Recenter)
            }
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. The result is ignored, so a denial only means the app posts no
     * notifications.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // PiP action intents come only from our own PendingIntents.
        val filter = IntentFilter().apply {
            addAction(ACTION_PIP_ZOOM_IN)
            addAction(ACTION_PIP_ZOOM_OUT)
            addAction(ACTION_PIP_RECENTER)
        }
        // ContextCompat applies the not-exported flag on every API level. The matching
        // unregisterReceiver call is in onDestroy.
        ContextCompat.registerReceiver(
            this, pipActionReceiver, filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        requestNotificationPermissionIfNeeded()
        // One repository instance serves both the battery prompt and the settings screen.
        val settingsRepository = SettingsRepository.get(this)
        setContent {
            val navController = rememberNavController()
            // Until the repository's first emission, settings holds AppSettings() defaults. A
            // tracking tap in that window sees the default batteryPromptDismissed value.
            val settings by settingsRepository.settings.collectAsStateWithLifecycle(
                initialValue = AppSettings(),
            )
            val isInPip by isInPipMode.collectAsStateWithLifecycle()
            MaterialTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize(),
                ) {
                    val context = LocalContext.current
                    // Kept with remember, not rememberSaveable. The visibility survives
                    // recomposition but is lost on a configuration change such as rotation.
                    var showBatteryDialog by remember { mutableStateOf(false) }

                    // The service is started unconditionally first. The dialog is shown only when
                    // all three hold: the prompt was not dismissed before, the API is at least M
                    // (where isIgnoringBatteryOptimizations exists), and the app is not already
                    // exempt.
                    fun onStartTrackingRequested() {
                        FsWidgetService.start(context)
                        if (!settings.batteryPromptDismissed &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ) {
                            val pm = getSystemService(
                                PowerManager::class.java,
                            )
                            if (pm != null &&
                                !pm.isIgnoringBatteryOptimizations(packageName)
                            ) showBatteryDialog = true
                        }
                    }

                    if (showBatteryDialog) {
                        // The request-ignore-optimizations intent expects a package: URI naming
                        // this app.
                        val uri = remember { Uri.parse("package:$packageName") }
                        // Closing the dialog by tapping outside only hides it. It does not set the
                        // persisted flag, so the prompt can appear again on the next tracking
                        // start.
                        AlertDialog(
                            onDismissRequest = { showBatteryDialog = false },
                            title = { Text(stringResource(R.string.battery_prompt_title)) },
                            text = { Text(stringResource(R.string.battery_prompt_body)) },
                            confirmButton = {
                                TextButton(onClick = {
                                    showBatteryDialog = false
                                    CoroutineScope(Dispatchers.IO).launch {
                                        // Runs on a fresh IO scope that is not tied to the
                                        // activity lifecycle. The write therefore continues even
                                        // if the activity is destroyed right after the tap.
                                        settingsRepository.setBatteryPromptDismissed(true)
                                    }
                                    try {
                                        // If no activity handles this intent, startActivity
                                        // throws. The catch swallows it, so the tap simply closes
                                        // the dialog after the flag is saved.
                                        startActivity(
                                            Intent(
                                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                                uri,
                                            ),
                                        )
                                    } catch (_: Exception) { /* ignore */ }
                                }) { Text(stringResource(R.string.battery_prompt_confirm)) }
                            },
                            dismissButton = {
                                TextButton(onClick = {
                                    showBatteryDialog = false
                                    CoroutineScope(Dispatchers.IO).launch {
                                        // The dismiss button persists the flag just as confirm
                                        // does. Either button stops the prompt from returning.
                                        settingsRepository.setBatteryPromptDismissed(true)
                                    }
                                }) { Text(stringResource(R.string.battery_prompt_dismiss)) }
                            },
                        )
                    }
                    // Forward navigation slides content left and back navigation slides it right,
                    // each over 300 ms.
                    NavHost(
                        navController = navController,
                        startDestination = ROUTE_MAP,
                        enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(300)) },
                        exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(300)) },
                        popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(300)) },
                        popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(300)) },
                    ) {
                        composable(ROUTE_MAP) {
                            MapScreen(
                                onStartTrackingRequested = { onStartTrackingRequested() },
                                onStopTrackingRequested = { FsWidgetService.stop(this@MainActivity) },
                                onSettingsRequested = { navController.navigate(ROUTE_SETTINGS) },
                                isInPipMode = isInPip,
                                onEnterPipRequested = { this@MainActivity.enterPipMode() },
                            )
                        }
                        composable(ROUTE_SETTINGS) {
                            SettingsScreen(
                                settingsRepository = settingsRepository,
                                onBack = { navController.popBackStack() },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Balances the registerReceiver in onCreate. Without it the receiver would leak with the
        // destroyed activity.
        unregisterReceiver(pipActionReceiver)
        super.onDestroy()
    }

    // ── Picture-in-Picture ────────────────────────────────────────────

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean, newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Published before the params refresh, so MapScreen recomposes for PiP as soon as the mode
        // changes.
        _isInPipMode.value = isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            // Refresh the RemoteActions on each PiP session start.
            setPictureInPictureParams(buildPipParams())
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Auto-enter PiP when the user leaves while the simulator is not
        // disconnected.
        if (SimulatorPositionStore.connectionState.value !=
            ConnectionState.DISCONNECTED
        ) {
            enterPipMode()
        }
    }

    /** Enters PiP. Safe to call multiple times — it's a no-op if already in PiP. */
    fun enterPipMode() {
        // Prevents a second enterPictureInPictureMode call while a PiP session is already running.
        if (isInPictureInPictureMode) return
        enterPictureInPictureMode(buildPipParams())
    }

    /**
     * The window uses a fixed 16:9 ratio. The actions are rebuilt on every call, so their titles
     * come from the string resources at that moment.
     */
    private fun buildPipParams(): PictureInPictureParams =
        PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(buildPipActions())
            .build()

    private fun buildPipActions(): List<RemoteAction> {
        // The list order sets the button order: re-center, zoom in, zoom out. The system may show
        // fewer actions than supplied, depending on its own per-device limit.
        return listOf(
            remoteAction(
                requestCode = 1,
                action = ACTION_PIP_RECENTER,
                iconRes = R.drawable.ic_pip_recenter,
                title = getString(R.string.pip_action_recenter),
            ),
            remoteAction(
                requestCode = 2,
                action = ACTION_PIP_ZOOM_IN,
                iconRes = R.drawable.ic_pip_zoom_in,
                title = getString(R.string.pip_action_zoom_in),
            ),
            remoteAction(
                requestCode = 3,
                action = ACTION_PIP_ZOOM_OUT,
                iconRes = R.drawable.ic_pip_zoom_out,
                title = getString(R.string.pip_action_zoom_out),
            ),
        )
    }

    private fun remoteAction(
        requestCode: Int,
        action: String,
        iconRes: Int,
        title: String,
    ): RemoteAction {
        // setPackage makes the broadcast explicit to this app, so the not-exported receiver
        // accepts it. FLAG_IMMUTABLE meets the explicit-mutability requirement on newer Android
        // versions. FLAG_UPDATE_CURRENT reuses any matching PendingIntent.
        val pi = PendingIntent.getBroadcast(
            this,
            requestCode,
            Intent(action).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The title string is used both as the visible title and as the content description.
        return RemoteAction(
            Icon.createWithResource(this, iconRes),
            title,
            title,
            pi,
        )
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older devices
        // the method returns at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) return
        // Shows the system permission prompt. The system may decline to show it if the user has
        // already refused permanently.
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
