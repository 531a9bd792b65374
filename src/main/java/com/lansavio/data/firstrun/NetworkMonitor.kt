/*
 * Keeps a StateFlow of NetworkFacts for the default network. It starts from a one-off reading of
 * the active network, then a registered callback replaces that value on each capability change and
 * resets it to NONE when the network is lost. Property initializers run in declaration order, so
 * _facts exists before init registers the callback that writes to it.
 */
package com.lansavio.data.firstrun

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.lansavio.domain.firstrun.NetworkFacts
import com.lansavio.domain.firstrun.NetworkWatch
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches the default network and publishes what it finds: whether it is
 * connected, **validated** by the OS, and metered.
 */
@Singleton
public class NetworkMonitor @Inject constructor(
    @ApplicationContext context: Context,
) : NetworkWatch {
    /**
     * This may be null; every use is null-safe, so without the service facts stays at NONE and no
     * callback is registered.
     */
    private val connectivity: ConnectivityManager? = context.getSystemService(ConnectivityManager::class.java)

    private val _facts = MutableStateFlow(current())
    override val facts: StateFlow<NetworkFacts> = _facts.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            changed(of(capabilities))
        }

        // Losing the default network drops straight to NONE rather than waiting for a new
        // capabilities reading.
        override fun onLost(network: Network) {
            changed(NetworkFacts.NONE)
        }
    }

    init {
        // If registration is refused, the monitor keeps its first reading.
        try {
            connectivity?.registerDefaultNetworkCallback(callback)
        } catch (e: SecurityException) {
            Log.w(TAG, "Network not watched: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Equal readings return early, so repeated callbacks with unchanged capabilities publish
     * nothing and log nothing.
     */
    private fun changed(next: NetworkFacts) {
        if (_facts.value == next) return
        _facts.value = next
        // The facts, and nothing else — never the network's identity.
        Log.i(TAG, "network connected=${next.connected} validated=${next.validated} metered=${next.metered}")
    }

    /**
     * A SecurityException while reading the active network is treated the same as having no
     * network.
     */
    private fun current(): NetworkFacts = try {
        connectivity?.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }?.let { of(it) }
            ?: NetworkFacts.NONE
    } catch (e: SecurityException) {
        NetworkFacts.NONE
    }

    internal companion object {
        private const val TAG = "LansavioFirstRun"

        /**
         * Either not-metered capability counts as unmetered. Example: internet and
         * temporarily-not-metered present without validation gives connected true, validated false
         * and metered false.
         */
        private fun of(capabilities: NetworkCapabilities): NetworkFacts = facts(
            internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            notMetered = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ||
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED),
        )

        /**
         * A link without internet is reported as no network at all, whatever
         * its other capabilities claim.
         */
        internal fun facts(internet: Boolean, validated: Boolean, notMetered: Boolean): NetworkFacts =
            if (!internet) NetworkFacts.NONE else NetworkFacts(connected = true, validated = validated, metered = !notMetered)
    }
}
