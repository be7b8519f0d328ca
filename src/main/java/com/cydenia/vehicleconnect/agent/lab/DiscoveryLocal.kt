/*
 * Snapshot of local discovery state; every field defaults to null or false, so DiscoveryLocal()
 * stands for a state with nothing recorded.
 */
package com.cydenia.vehicleconnect.agent.lab

import java.time.Instant

data class DiscoveryLocal(
    val version: String? = null,
    val trusted: Boolean = false,
    val lastInventory: Instant? = null,
    val pendingBytes: Long? = null,
)
