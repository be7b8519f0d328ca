package com.cydenia.vehicleconnect.agent.lab

import android.hardware.camera2.CameraAccessException
import android.util.Size

/**
 * SecurityException counts as disabled; unlisted access reasons and any other exception become
 * UNAVAILABLE.
 */
private fun Exception.cameraCode(): CameraCode = when (this) {
    is SecurityException -> CameraCode.CAMERA_DISABLED
    is CameraAccessException -> when (reason) {
        CameraAccessException.CAMERA_DISABLED -> CameraCode.CAMERA_DISABLED
        CameraAccessException.CAMERA_IN_USE -> CameraCode.CAMERA_IN_USE
        CameraAccessException.MAX_CAMERAS_IN_USE -> CameraCode.MAX_CAMERAS_IN_USE
        CameraAccessException.CAMERA_ERROR -> CameraCode.CAMERA_DEVICE
        CameraAccessException.CAMERA_DISCONNECTED -> CameraCode.CAMERA_DISCONNECTED
        else -> CameraCode.UNAVAILABLE
    }
    else -> CameraCode.UNAVAILABLE
}

/**
 * Widens to Long before multiplying so large sizes cannot overflow Int.
 */
private fun Size.area(): Long = width.toLong() * height.toLong()
