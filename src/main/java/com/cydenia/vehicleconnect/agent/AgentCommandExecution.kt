/*
 * Result of evaluating a command: outcome, result code and observation time.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

data class AgentCommandExecution(
    val outcome: String,
    val resultCode: String,
    val observedAt: Instant,
)
