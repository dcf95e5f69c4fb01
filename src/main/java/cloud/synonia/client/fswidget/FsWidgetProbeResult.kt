/*
 * Holds one host's probe outcome: any parsed position, whether it answered, and error text.
 */
package cloud.synonia.client.fswidget

import cloud.synonia.client.data.GpsPosition

data class FsWidgetProbeResult(
    val host: String,
    val position: GpsPosition?,
    val reachable: Boolean,
    val errorMessage: String? = null,
)
