/*
 * Bundles the outcome of opening a camera or DVR and turns it into a journal event.
 */
package com.cydenia.vehicleconnect.agent.lab

import android.graphics.Bitmap

data class LabMediaResult(
    val code: CameraCode,
    val opened: Boolean = false,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long = 0,
    val frame: Bitmap? = null,
) {
    /**
     * Stamps the event with the current wall-clock time and marks it not estimated, with
     * interactive and ignition left null. The frame bitmap is not carried into the event.
     */
    fun event(type: LabEventType): LabEvent {
        return LabEvent(
            type = type,
            at = System.currentTimeMillis(),
            estimated = false,
            interactive = null,
            ignition = null,
            code = code,
            opened = opened,
            width = width,
            height = height,
            durationMs = durationMs,
        )
    }
}
