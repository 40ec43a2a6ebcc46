/*
 * Receives each new network connection status through one callback.
 */
package ru.alneria.sdk.platform

interface NetworkConnectionStatusListener {
    fun onStatusChanged(status: NetworkConnectionStatus)
}
