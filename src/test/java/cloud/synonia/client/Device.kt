package cloud.synonia.client

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cloud.synonia.client.data.AppSettings
import cloud.synonia.client.data.HealthStore
import cloud.synonia.client.data.SettingsRepository
import cloud.synonia.client.data.SimulatorPositionStore
import cloud.synonia.client.data.TrafficQueryStore
import cloud.synonia.client.data.TrafficStore
import cloud.synonia.client.data.UplinkStore
import cloud.synonia.client.service.FsWidgetService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.FakeAndroidKeyStore

/**
 * The phone around the app, for the tests and the start: it registers the keystore stand-in,
 * begins each run as a new process would, and runs started services the way the system does.
 * Declare it before anything that launches the app.
 */
class Device : ExternalResource() {
    val app: Application = ApplicationProvider.getApplicationContext()
    private var service: ServiceController<FsWidgetService>? = null
    private var startId = 0

    init {
        FakeAndroidKeyStore.install()
        forgetSettingsRepository()
        // The DataStore delegate keeps the first context it saw; each run gets its own.
        val delegate = Class.forName("cloud.synonia.client.data.SettingsDataStoreKt")
            .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        SimulatorPositionStore.reset()
        UplinkStore.reset()
        TrafficStore.reset()
        TrafficQueryStore.reset()
        HealthStore.reset()
    }

    /** Drops the repository singleton, as a process restart does; the next get() loads from disk. */
    fun forgetSettingsRepository() {
        SettingsRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Saves [settings] once the repository's first load is done, as the settings screen would. */
    fun save(settings: AppSettings) = runBlocking {
        val repository = SettingsRepository.get(app)
        withTimeout(10_000) { repository.settings.first { it != AppSettings() } }
        repository.save(settings)
    }

    /** Runs the main looper and hands each started service intent to the service. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(FsWidgetService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
    }

    /** Idles until [condition] holds; fails after [seconds]. */
    fun await(seconds: Int = 10, what: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    override fun after() {
        service?.destroy()
        service = null
    }
}
