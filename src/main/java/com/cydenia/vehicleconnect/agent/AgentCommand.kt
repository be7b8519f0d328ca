/*
 * Describes one command: its id, requested capability and expiry instant.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

data class AgentCommand(
    val commandId: String,
    val capability: String,
    val expiresAt: Instant,
)
