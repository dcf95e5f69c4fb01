/*
 * One position fix: latitude and longitude in degrees, plus a millisecond timestamp.
 */
package cloud.synonia.client.data

data class TrailPoint(
    val latitude: Double,
    val longitude: Double,
    val timestampMs: Long,
)
