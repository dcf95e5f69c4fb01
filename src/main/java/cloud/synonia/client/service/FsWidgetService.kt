/*
 * Runs a foreground service that keeps a simulator tracking session alive and shows its state in
 * an ongoing notification. Each start intent cancels the current tracking job, waits for it to
 * end, disconnects the old clients and creates a fresh set. A stop intent does the same teardown,
 * then removes the notification and stops the service. The notification is rebuilt whenever the
 * position, connection state or uplink mode held in the shared stores changes. trackingJob is the
 * only thing that orders restarts and stops, so two of them never touch the client fields at the
 * same time.
 */
package cloud.synonia.client.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import cloud.synonia.client.MainActivity
import cloud.synonia.client.R
import cloud.synonia.client.api.SynoniaUploader
import cloud.synonia.client.api.DisconnectReason
import cloud.synonia.client.api.TrafficPoller
import cloud.synonia.client.data.ConnectionState
import cloud.synonia.client.data.GpsPosition
import cloud.synonia.client.data.SettingsRepository
import cloud.synonia.client.data.SimulatorPositionStore
import cloud.synonia.client.data.TrafficQueryStore
import cloud.synonia.client.data.TrafficStore
import cloud.synonia.client.data.UplinkMode
import cloud.synonia.client.data.UplinkStore
import cloud.synonia.client.fswidget.FsWidgetClient
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine

class FsWidgetService : LifecycleService() {
  private var fsWidgetClient: FsWidgetClient? = null
  private var synoniaUploader: SynoniaUploader? = null
  private var trafficPoller: TrafficPoller? = null
  /**
   * Holds the most recent start or stop job; each new command cancels it and joins it before
   * touching the three client fields.
   */
  private var trackingJob: Job? = null

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
    // startForeground is called at once in onCreate because start() launches the service with
    // startForegroundService. With a null position, the first notification shows the connecting
    // text.
    startForeground(NOTIFICATION_ID, buildNotification(null, ConnectionState.CONNECTING, UplinkMode.CONNECTING))
    lifecycleScope.launch {
      // combine emits once all three flows have a value, and again on any later change. Each
      // emission replaces the notification under the same id, and it stays silent because of
      // setOnlyAlertOnce. The collector runs in lifecycleScope, so it ends with the service.
      combine(
        SimulatorPositionStore.position,
        SimulatorPositionStore.connectionState,
        UplinkStore.mode,
      ) { position, connectionState, uplinkMode ->
        Triple(position, connectionState, uplinkMode)
      }.collect { (position, connectionState, uplinkMode) ->
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(position, connectionState, uplinkMode))
      }
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    super.onStartCommand(intent, flags, startId)
    when (intent?.action) {
      ACTION_STOP -> {
        // Cancelling first means a pending restart job can't call startClients after the stop has
        // begun; one already creating clients is waited out, so the disconnect reaches them.
        val previousJob = trackingJob
        previousJob?.cancel()
        // The stores are cleared on the main thread before the stop job runs, so observers see the
        // reset even while the disconnect is still in progress.
        resetTrackingState()
        trackingJob = lifecycleScope.launch(Dispatchers.IO) {
          previousJob?.join()
          disconnectClients(DisconnectReason.USER_STOP)
          // stopForeground and stopSelf run on the main thread, and only after the disconnect has
          // finished.
          withContext(Dispatchers.Main) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
          }
        }
        // NOT_STICKY keeps the system from recreating the service after the user has stopped it.
        return START_NOT_STICKY
      }
    }
    // Any intent other than ACTION_STOP, including the null intent a START_STICKY restart
    // delivers, tears down the current clients and starts a fresh set, once the previous job has
    // ended.
    val previousJob = trackingJob
    previousJob?.cancel()
    trackingJob = lifecycleScope.launch(Dispatchers.IO) {
      previousJob?.join()
      disconnectClients(DisconnectReason.SESSION_RESTART)
      startClients()
    }
    // If the process is killed, STICKY makes the system recreate the service with a null intent,
    // which comes back through this restart path.
    return START_STICKY
  }

  override fun onDestroy() {
    // The local clients are stopped directly, while the uploader is captured and cleared first,
    // then handed to the executor so its blocking disconnect runs off the main thread.
    fsWidgetClient?.stop()
    fsWidgetClient = null
    val uploader = synoniaUploader
    synoniaUploader = null
    if (uploader != null) {
      // onDestroy can't suspend, so the uploader's disconnect runs blocking on the
      // dedicated disconnect thread instead of the main thread.
      disconnectExecutor.execute {
        runBlocking(Dispatchers.IO + NonCancellable) {
          uploader.stopAndDisconnect(DisconnectReason.SERVICE_DESTROY)
        }
      }
    }
    trafficPoller?.stop()
    trafficPoller = null
    super.onDestroy()
    // An update posted after stopForeground would outlive the service; the scope is cancelled now,
    // so nothing can post it again.
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
  }

  override fun onBind(intent: Intent): IBinder? {
    super.onBind(intent)
    return null
  }

  /**
   * This runs inside the IO jobs started from onStartCommand. Each field is cleared before or as
   * its client is stopped. The uploader suspends while it disconnects, and the poller is stopped
   * only after that.
   */
  private suspend fun disconnectClients(reason: DisconnectReason) {
    fsWidgetClient?.stop()
    fsWidgetClient = null
    val uploader = synoniaUploader
    synoniaUploader = null
    if (uploader != null) {
      uploader.stopAndDisconnect(reason)
    }
    trafficPoller?.stop()
    trafficPoller = null
  }

  /**
   * These are the same four stores the companion stop() resets.
   */
  private fun resetTrackingState() {
    SimulatorPositionStore.reset()
    UplinkStore.reset()
    TrafficStore.reset()
    TrafficQueryStore.reset()
  }

  /**
   * Only the FsWidget host is read once from the current settings; the uploader and poller get the
   * repository itself. All three run in lifecycleScope, so destroying the service cancels them.
   */
  private fun startClients() {
    val settings = SettingsRepository.get(this).current()
    fsWidgetClient = FsWidgetClient(settings.fswidgetHost).also { client ->
      client.start(lifecycleScope)
    }
    synoniaUploader = SynoniaUploader(SettingsRepository.get(this)).also { uploader ->
      uploader.start(lifecycleScope)
    }
    trafficPoller = TrafficPoller(SettingsRepository.get(this)).also { poller ->
      poller.start(lifecycleScope)
    }
  }

  /**
   * IMPORTANCE_LOW keeps the persistent notification from making a sound.
   */
  private fun createNotificationChannel() {
    val channel =
      NotificationChannel(
        CHANNEL_ID,
        getString(R.string.notification_channel_name),
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = getString(R.string.notification_channel_description)
      }
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(channel)
  }

  private fun buildNotification(
    position: GpsPosition?,
    connectionState: ConnectionState,
    uplinkMode: UplinkMode,
  ): Notification {
    // The request codes 0 and 1 keep the open-app and stop PendingIntents distinct. UPDATE_CURRENT
    // refreshes their extras if a matching intent already exists.
    val openAppIntent =
      PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    val stopIntent =
      PendingIntent.getService(
        this,
        1,
        Intent(this, FsWidgetService::class.java).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    // DISCONNECTED, CONNECTING and a LIVE state with no position all show the connecting text. For
    // example, LIVE with a position and UPLOADING gives the live text with the latitude and
    // longitude, then " · ", then the uploaded tag.
    val text =
      when (connectionState) {
        ConnectionState.DISCONNECTED, ConnectionState.CONNECTING ->
          getString(R.string.notification_text_connecting)
        ConnectionState.STALE -> getString(R.string.notification_text_stale)
        ConnectionState.LIVE -> {
          if (position == null) {
            getString(R.string.notification_text_connecting)
          } else {
            val base = getString(R.string.notification_text_live, position.latitude, position.longitude)
            val uplinkTag =
              when (uplinkMode) {
                UplinkMode.UPLOADING -> getString(R.string.uplink_status_uploaded)
                UplinkMode.MAP_ONLY -> getString(R.string.uplink_status_map_only)
                UplinkMode.UPLOAD_PAUSED -> getString(R.string.uplink_status_paused)
                UplinkMode.UPLOAD_ERROR -> getString(R.string.uplink_status_error)
                UplinkMode.CONNECTING -> getString(R.string.uplink_status_connecting)
              }
            "$base · $uplinkTag"
          }
        }
      }
    // The Stop action has icon id 0 and sends ACTION_STOP back to this service.
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_launcher)
      .setContentTitle(getString(R.string.notification_title))
      .setContentText(text)
      .setContentIntent(openAppIntent)
      .addAction(0, "Stop", stopIntent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .build()
  }

  companion object {
    /**
     * It is public so callers and the notification's stop action can use the same action string.
     */
    const val ACTION_STOP = "cloud.synonia.client.action.STOP_TRACKING"
    private const val CHANNEL_ID = "synonia_simulator_tracking"
    private const val NOTIFICATION_ID = 1001

    // Single thread shared across instances so the disconnect on destroy runs off the main thread.
    private val disconnectExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * startForegroundService matches the immediate startForeground call in onCreate.
     */
    fun start(context: Context) {
      context.startForegroundService(Intent(context, FsWidgetService::class.java))
    }

    /**
     * The stores are reset in the caller before the intent is delivered, so the UI clears at once.
     * onStartCommand resets them again when it handles ACTION_STOP.
     */
    fun stop(context: Context) {
      SimulatorPositionStore.reset()
      UplinkStore.reset()
      TrafficStore.reset()
      TrafficQueryStore.reset()
      context.startService(
        Intent(context, FsWidgetService::class.java).setAction(ACTION_STOP),
      )
    }
  }
}
