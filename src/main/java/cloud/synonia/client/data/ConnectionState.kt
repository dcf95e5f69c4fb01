/*
 * Lists the four states a connection can report, from disconnected through live to stale.
 */
package cloud.synonia.client.data

enum class ConnectionState {
    DISCONNECTED,

    CONNECTING,

    LIVE,

    STALE,
}
