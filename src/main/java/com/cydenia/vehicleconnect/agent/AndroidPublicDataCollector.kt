/*
 * Samples the active network and the OS version into an AndroidPublicSnapshot. Each collect call
 * queries the connectivity service once, derives a connected flag and a transport label from the
 * active network's capabilities, and stamps the result with the given instant.
 */
package com.cydenia.vehicleconnect.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.time.Instant

class AndroidPublicDataCollector(context: Context) {
    private val connectivityManager =
        context.getSystemService(ConnectivityManager::class.java)

    fun collect(now: Instant = Instant.now()): AndroidPublicSnapshot {
        val network = connectivityManager.activeNetwork
        val capabilities = network?.let(connectivityManager::getNetworkCapabilities)
        // False when there is no active network or no capabilities, because a null result never
        // equals true.
        val connected = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        // VPN takes precedence over the underlying transport
        val transport = when {
            !connected -> "none"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "vpn"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
            // Checks run top to bottom, so a network with both Ethernet and Wi-Fi reports
            // "ethernet".
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
            else -> "other"
        }

        return AndroidPublicSnapshot(
            apiLevel = Build.VERSION.SDK_INT,
            release = Build.VERSION.RELEASE.take(32).ifBlank { "unknown" },
            connected = connected,
            transport = transport,
            sampledAt = now,
        )
    }
}
