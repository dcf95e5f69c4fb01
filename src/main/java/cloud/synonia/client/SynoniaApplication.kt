/*
 * Initializes the MapLibre singleton with the application context at process start.
 */
package cloud.synonia.client

import android.app.Application

import org.maplibre.android.MapLibre

class SynoniaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // MapLibre.getInstance is called after super.onCreate so the application context is ready.
        MapLibre.getInstance(this)
    }
}
