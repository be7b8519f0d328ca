/*
 * Carries a lab scan snapshot: the cameras found, whether a DVR is installed, and an optional
 * error code.
 */
package com.cydenia.vehicleconnect.agent.lab

data class LabInventory(
    val cameras: List<LabCameraInfo> = emptyList(),
    val dvrInstalled: Boolean = false,
    val error: CameraCode? = null,
)
