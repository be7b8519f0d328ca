/*
 * Snapshot of GPS state; the defaults describe a search with no satellite counts, accuracy, fix
 * time or error yet.
 */
package com.cydenia.vehicleconnect.agent.lab

data class LabGps(
    val signal: GpsSignal = GpsSignal.SEARCHING,
    val used: Int? = null,
    val visible: Int? = null,
    val accuracy: Float? = null,
    val fixedAt: Long? = null,
    val error: String? = null
)
