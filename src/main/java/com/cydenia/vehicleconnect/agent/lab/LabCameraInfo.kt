/*
 * Holds a camera's id, facing direction and a resolution string that may be null.
 */
package com.cydenia.vehicleconnect.agent.lab

data class LabCameraInfo(
    val id: String,
    val direction: String,
    val resolution: String?
)
