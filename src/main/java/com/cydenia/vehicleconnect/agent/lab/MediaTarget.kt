package com.cydenia.vehicleconnect.agent.lab

/**
 * What a laboratory media test opens: one camera by id, or the factory DVR app.
 */
sealed interface MediaTarget {
    data class Camera(val id: String) : MediaTarget

    data object Dvr : MediaTarget
}
