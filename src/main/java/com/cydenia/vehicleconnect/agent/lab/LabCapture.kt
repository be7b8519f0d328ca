package com.cydenia.vehicleconnect.agent.lab

interface LabCapture {
    /**
     * Cancels the capture, tagging it with the given camera code.
     */
    fun cancel(code: CameraCode)
}
