/*
 * Reports whether the default network has internet capability, as a one-shot check and as a flow
 * that re-checks on each default-network callback. The flow emits the current state before
 * registering its callback, and unregisters it when collection ends.
 */
package com.evtalio.app.work

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Observes network connectivity.
 *
 * [flow] emits [isOnline]'s state immediately on collection, then again whenever the
 * default network changes, skipping repeated values.
 */
object OnlineMonitor {
    fun isOnline(context: Context): Boolean {
        // With no ConnectivityManager the device counts as online; with no active network or no
        // capabilities it counts as offline.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun flow(context: Context): Flow<Boolean> = callbackFlow {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        if (cm == null) {
            trySend(true)
            // Without a manager the flow emits true once and stays open until the collector
            // cancels.
            awaitClose { }
            return@callbackFlow
        }
        // Each callback ignores its arguments and re-reads the active network.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(isOnline(context)) }
            override fun onLost(network: Network) { trySend(isOnline(context)) }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                trySend(isOnline(context))
            }
        }
        trySend(isOnline(context))
        cm.registerDefaultNetworkCallback(callback)
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
