package com.cydenia.vehicleconnect.agent

import java.time.Instant

/**
 * A paired device, with when it was paired and, if known, when it was last seen.
 */
data class AgentVehicleDevice(
    val deviceId: String,
    val displayName: String,
    val pairedAt: Instant,
    val lastSeenAt: Instant?,
)
