package org.pelsavan.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

/** Avisa al [handler], en el hilo principal, cuando el celular gana o pierde red. */
class NetworkManager(context: Context, private val handler: NetworkHandler) {

    interface NetworkHandler {
        fun onNetworkUpdate(isOnline: Boolean)
    }

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val principal = Handler(Looper.getMainLooper())
    private var registrado = false

    val isOnline: Boolean
        get() = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            principal.post { handler.onNetworkUpdate(true) }
        }

        override fun onLost(network: Network) {
            principal.post { handler.onNetworkUpdate(false) }
        }
    }

    fun start() {
        if (registrado) return
        cm.registerDefaultNetworkCallback(callback)
        registrado = true
    }

    fun stop() {
        if (!registrado) return
        cm.unregisterNetworkCallback(callback)
        registrado = false
    }
}
