/*
 * Holds one network and OS sample and maps its transport to a display label.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

data class AndroidPublicSnapshot(
    val apiLevel: Int,
    val release: String,
    val connected: Boolean,
    val transport: String,
    val sampledAt: Instant,
) {
    /**
     * Being disconnected wins over any transport, and "other" gets the generic label.
     */
    fun connectionLabel(): String = when {
        !connected -> "Sem conexão"
        transport == "ethernet" -> "Ethernet"
        transport == "wifi" -> "Wi-Fi"
        transport == "cellular" -> "Celular"
        transport == "vpn" -> "VPN"
        else -> "Conectado"
    }
}
