/*
 * Agent settings: enabled read sources, telemetry and OEM poll intervals in seconds, and expiry.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

data class AgentConfiguration(
    val androidCarPublicReadsEnabled: Boolean,
    val oemBinderReadsEnabled: Boolean,
    val telemetryIntervalSeconds: Int,
    val oemPollIntervalSeconds: Int,
    val expiresAt: Instant,
)
