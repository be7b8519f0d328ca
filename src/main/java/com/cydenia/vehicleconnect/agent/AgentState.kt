/*
 * Immutable snapshot of the agent's connection status with helpers that turn it into Portuguese
 * display text.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

data class AgentState(
    val connection: ConnectionState = ConnectionState.NOT_CONFIGURED,
    val lastConnectedAtEpochMillis: Long? = null,
    val vehicleAdaptersEnabled: Boolean = false,
) {
    /**
     * Exhaustive over ConnectionState, so adding a state requires a label here.
     */
    fun connectionLabel(): String = when (connection) {
        ConnectionState.NOT_CONFIGURED -> "Aguardando pareamento"
        ConnectionState.CONNECTING -> "Conectando"
        ConnectionState.ONLINE -> "Online"
        ConnectionState.OFFLINE -> "Offline"
    }

    /**
     * The timestamp is rendered in UTC regardless of device time zone; a null value yields the
     * never-synced text.
     */
    fun syncLabel(): String = lastConnectedAtEpochMillis?.let {
        "Última sincronização: ${TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(it))}"
    } ?: "Nenhuma sincronização realizada"

    private companion object {
        val TIMESTAMP_FORMAT: DateTimeFormatter = DateTimeFormatter
            .ofPattern("dd/MM/yyyy HH:mm:ss 'UTC'")
            .withZone(ZoneOffset.UTC)
    }
}
