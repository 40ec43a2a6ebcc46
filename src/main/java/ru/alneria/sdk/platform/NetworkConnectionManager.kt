/*
 * Tracks the device's network connection and reports a NetworkConnectionStatus to one listener.
 * activate stores the listener, subscribes a network callback and reports the current status at
 * once. Every callback event posts a fresh status computation to the main thread. There the
 * listener is read at run time, so events that arrive after deactivate reach nobody. The status
 * combines capabilities or legacy network info with a cellular generation worked out from the
 * transport, the service-state text and the telephony network type.
 */
package ru.alneria.sdk.platform

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat

class NetworkConnectionManager(private val applicationContext: Context) {
    companion object {
        private const val LOG_TAG = "NetworkConnMgr"

        /**
         * Chooses, across the whole class, between the default-network callback with
         * NetworkCapabilities and the legacy NetworkInfo path.
         */
        private val hasDefaultNetworkCallbackAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }

    private val connectivityManager =
        applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val telephonyManager =
        applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /**
     * Keeps the same callback from being registered twice or unregistered when it was never
     * registered.
     */
    private var networkCallbackRegistered: Boolean = false
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            postNetworkUpdate(network)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            postNetworkUpdate(network)
        }

        override fun onLost(network: Network) {
            postNetworkUpdate(network)
        }

        // Reports a status with no network, then calls subscribe. subscribe does nothing while the
        // callback is still marked as registered.
        override fun onUnavailable() {
            postNetworkUpdate(null)
            subscribe()
        }
    }

    private var listener: NetworkConnectionStatusListener? = null

    private fun activate(listener: NetworkConnectionStatusListener) {
        // Only one listener is held, so a second activate first unregisters the callback and then
        // registers it again.
        if (this.listener != null) {
            deactivate()
        }

        this.listener = listener
        subscribe()

        // Before Android N the network stays null, so getCellularGeneration returns null for this
        // first report.
        val network = if (hasDefaultNetworkCallbackAPI && hasAccessNetworkStatePermission()) {
            connectivityManager.activeNetwork
        } else null

        listener.onStatusChanged(getStatus(network))
    }

    private fun deactivate() {
        if (networkCallbackRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            networkCallbackRegistered = false
        }

        listener = null
    }

    /**
     * Returns 5, 4, 3 or 2 for a cellular network. It returns null for no network, a non-cellular
     * network, a missing permission or an unlisted network type. 5G is checked first because it is
     * detected from the service state, not from the network type mapping.
     */
    @SuppressLint("MissingPermission")
    private fun getCellularGeneration(network: Network?): Int? {
        network ?: return null

        if (!isUsingCellularNetwork(network)) {
            return null
        }

        if (is5GConnected()) {
            return 5
        }

        // Without READ_PHONE_STATE the network type cannot be read, so the generation is left
        // unknown.
        if (ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }

        // dataNetworkType is used from Android N on. Earlier versions use the deprecated
        // networkType.
        val networkType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            telephonyManager.dataNetworkType
        } else {
            @Suppress("DEPRECATION")
            telephonyManager.networkType
        }

        return when (networkType) {
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GSM,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GPRS -> 2

            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 3

            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN -> 4

            else -> null
        }
    }

    /**
     * Without ACCESS_NETWORK_STATE a fixed status is returned without querying the system.
     * Otherwise newer versions build the status from the given network's capabilities. Older ones
     * ignore that network and use the active network info and its metered flag.
     */
    private fun getStatus(network: Network?): NetworkConnectionStatus {
        if (!hasAccessNetworkStatePermission()) {
            return NetworkConnectionStatus(3)
        }
        return if (hasDefaultNetworkCallbackAPI) {
            @SuppressLint("MissingPermission")
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            NetworkConnectionStatus.fromNetworkCapabilities(
                networkCapabilities,
                getCellularGeneration(network)
            )
        } else {
            @Suppress("DEPRECATION")
            NetworkConnectionStatus.fromNetworkInfo(
                connectivityManager.activeNetworkInfo,
                connectivityManager.isActiveNetworkMetered,
                getCellularGeneration(network)
            )
        }
    }

    private fun hasAccessNetworkStatePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Needs Android O plus both the coarse location and phone state permissions. If any is missing
     * it returns false instead of reading the service state.
     */
    private fun is5GConnected(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false
        }

        if (ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        if (ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        // 5G is detected from markers in the service state's text form.
        @SuppressLint("MissingPermission")
        val state = telephonyManager.serviceState

        return if (state != null) {
            val stateRepr = state.toString()
            stateRepr.contains("nrState=CONNECTED") ||
                    stateRepr.contains("nsaState=5") ||
                    (stateRepr.contains("EnDc=true") && stateRepr.contains("5G Allocated=true"))
        } else {
            false
        }
    }

    private fun isUsingCellularNetwork(network: Network): Boolean {
        return if (hasDefaultNetworkCallbackAPI) {
            val transport =
                connectivityManager.getNetworkCapabilities(network) ?: return false

            // Ethernet and Wi-Fi are checked before cellular, so a network that lists both Wi-Fi
            // and cellular transports counts as not cellular.
            when {
                transport.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> false
                transport.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> false
                transport.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true

                else -> false
            }
        } else {
            // The legacy path looks at the active network, not the one passed in.
            val transport = connectivityManager.activeNetworkInfo ?: return false
            @Suppress("DEPRECATION")
            transport.type == ConnectivityManager.TYPE_MOBILE
        }
    }

    private fun postNetworkUpdate(network: Network?) {
        // Posting to the main looper makes getStatus and the listener run on the main thread,
        // whichever thread delivered the callback.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                listener?.onStatusChanged(getStatus(network))
            }
        })
    }

    private fun subscribe() {
        // Without the permission nothing is registered and the flag stays false, so a later
        // subscribe call can try again.
        if (!hasAccessNetworkStatePermission()) {
            Log.w(
                LOG_TAG,
                "Cannot subscribe to network connection status: no access network state " + "permission"
            )
            return
        }

        if (networkCallbackRegistered) {
            return
        }

        if (hasDefaultNetworkCallbackAPI) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            // Before Android N the callback follows any network with the internet capability, not
            // only the default one.
            val request =
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
            connectivityManager.registerNetworkCallback(request, networkCallback)
        }

        networkCallbackRegistered = true
    }
}
