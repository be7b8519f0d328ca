/*
 * Single-method interface, so a lambda can serve as the cancel handler.
 */
package com.cydenia.vehicleconnect.agent.lab

fun interface LabCapture {
    fun cancel(code: CameraCode)
}
