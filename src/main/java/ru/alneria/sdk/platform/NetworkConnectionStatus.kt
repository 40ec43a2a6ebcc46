/*
 * Builds a status from either the newer NetworkCapabilities or the deprecated NetworkInfo; both
 * map a missing or offline network to 0 and drop the cellular generation in that case.
 */
package ru.alneria.sdk.platform

import android.net.NetworkCapabilities
import android.net.NetworkInfo

/**
 * Connection status: 0 not connected, 1 connected, 2 connected through a metered network,
 * 3 unknown (no ACCESS_NETWORK_STATE permission); cellularGeneration is 2..5 or null.
 */
data class NetworkConnectionStatus(val value: Int, val cellularGeneration: Int? = null) {
    companion object {
        fun fromNetworkCapabilities(capabilities: NetworkCapabilities?, cellularGeneration: Int?) = when {
            capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ->
                NetworkConnectionStatus(0)
            // Internet plus not-metered gives 1; any other internet network, such as one lacking
            // NOT_METERED, gives 2.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ->
                NetworkConnectionStatus(1, cellularGeneration)
            else -> NetworkConnectionStatus(2, cellularGeneration)
        }

        @Suppress("DEPRECATION")
        fun fromNetworkInfo(info: NetworkInfo?, metered: Boolean, cellularGeneration: Int?) = when {
            info == null || !info.isConnected -> NetworkConnectionStatus(0)
            // Meteredness is the caller's argument here; connected and metered gives 2, otherwise
            // 1.
            metered -> NetworkConnectionStatus(2, cellularGeneration)
            else -> NetworkConnectionStatus(1, cellularGeneration)
        }
    }
}
