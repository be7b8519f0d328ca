/*
 * Groups collected fields and capability states with their sampling time.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

data class OemIntegrationSnapshot(
    val fields: List<OemIntegrationField>,
    val capabilities: List<OemCapability>,
    val sampledAt: Instant,
)
