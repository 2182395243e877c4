/*
 * Reports internet connectivity on Android, both as on-demand checks and as a stream of changes.
 * While monitoring is on, a broadcast receiver registered for connectivity-change broadcasts feeds
 * updateListener. updateListener updates the cached isConnected flag and pushes false on loss, or
 * true on regaining, to a PublishSubject exposed by getConnectionListener. Monitoring starts in
 * init from the constructor argument. It can be toggled later through isMonitoringEnabled, which
 * registers or unregisters the receiver only when the value actually changes.
 */
package fi.selbenix.common.networking

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NetworkStateProvider(private val context: Context, private var monitorConnectionState: Boolean = false) {

    private val connectivityBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let { updateListener(it) }
        }
    }

    private val connectionListenerSubject = PublishSubject.create<Boolean>()

    /**
     * This is set before init runs, so the first broadcast is compared against the state at
     * construction.
     */
    private var isConnected = isInternetConnectionAvailable()

    var isMonitoringEnabled = false
        set(value) {
            // The equality check keeps register and unregister calls paired, so setting false
            // while already off never unregisters a receiver that was not registered.
            if (value != field) {
                field = value
                if (value) {
                    Log.debug { "Monitoring internet connection state" }
                    context.registerReceiver(connectivityBroadcastReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
                } else {
                    Log.debug { "Stopping monitoring of internet connection state" }
                    context.unregisterReceiver(connectivityBroadcastReceiver)
                }
            }
        }

    init {
        isMonitoringEnabled = monitorConnectionState
    }

    private fun updateListener(intent: Intent) {
        if (intent.extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) == true) {
            Log.debug { "Internet connection lost" }
            isConnected = false
            connectionListenerSubject.onNext(false)
        } else if (!isConnected) {
            Log.debug { "Regained internet connection" }
            isConnected = true
            connectionListenerSubject.onNext(true)
        }
    }

    fun getConnectionListener(): Observable<Boolean> = connectionListenerSubject

    @SuppressLint("MissingPermission")
    fun isInternetConnectionAvailable(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.getActiveNetworkInfo()?.isConnectedOrConnecting ?: false
        } catch (throwable: Throwable) {
            Log.warn(throwable)
            // Any failure in the lookup, such as a missing permission, is treated as being
            // connected.
            true
        }
    }

    fun isWifiAvailable(): Boolean {
        val wifiManager = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A networkId of -1 means Wi-Fi is enabled but not associated with any network.
        return wifiManager.isWifiEnabled && wifiManager.getConnectionInfo().networkId != -1
    }

    companion object {
        @SuppressLint("MissingPermission")
        fun isInternetConnectionAvailable(context: Context): Boolean =
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.activeNetworkInfo?.isConnectedOrConnecting() ?: false
            } catch (throwable: Throwable) {
                Log.warn(throwable)
                true
            }
    }
}
