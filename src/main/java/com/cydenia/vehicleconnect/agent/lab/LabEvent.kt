/*
 * Records one timestamped lab event; every field after at defaults to false or null, so callers
 * pass only the fields they have.
 */
package com.cydenia.vehicleconnect.agent.lab

data class LabEvent(
    val type: LabEventType,
    val at: Long,
    val estimated: Boolean = false,
    val interactive: Boolean? = null,
    val ignition: LabIgnition? = null,
    val code: CameraCode? = null,
    val opened: Boolean? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null
)
