/*
 * Lists the device's cameras and takes one still JPEG per request, reporting each outcome as a
 * LabMediaResult through a callback posted to the main looper. capture allows only one Attempt at
 * a time through `active`. The Attempt opens the camera, builds a session on an ImageReader
 * surface, sends a single still-capture request and decodes the returned frame. A monitor re-runs
 * checkSafety every 100 ms to enforce a 10-second timeout and the caller's guard. Every failure
 * path ends in finish, which releases resources once and posts exactly one result.
 */
package com.cydenia.vehicleconnect.agent.lab

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size

class LabCamera(private val manager: CameraManager) {
    /**
     * Camera, session, capture and reader callbacks are all delivered on this main-looper handler,
     * so after open returns the Attempt state is only touched from that thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the in-flight attempt. release clears it when no device is held or pending; otherwise
     * onClosed clears it.
     */
    private var active: Attempt? = null

    /**
     * Each camera id becomes a facing label plus its largest output size across JPEG, YUV_420_888
     * and PRIVATE, high-resolution sizes included. Any exception replaces the whole list with an
     * inventory carrying only dvrInstalled and the mapped error code.
     */
    fun inventory(dvrInstalled: Boolean): LabInventory =
        try {
            LabInventory(
                manager.cameraIdList.map { id ->
                    val characteristics = manager.getCameraCharacteristics(id)
                    LabCameraInfo(
                        id = id,
                        direction = when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                            CameraCharacteristics.LENS_FACING_BACK -> "Traseira"
                            CameraCharacteristics.LENS_FACING_FRONT -> "Dianteira"
                            CameraCharacteristics.LENS_FACING_EXTERNAL -> "Externa"
                            else -> "Desconhecida"
                        },
                        resolution = characteristics
                            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                            ?.let { map ->
                                val sizes = listOf(
                                    ImageFormat.JPEG,
                                    ImageFormat.YUV_420_888,
                                    ImageFormat.PRIVATE,
                                ).flatMap { format ->
                                    map.getOutputSizes(format).orEmpty().toList() +
                                        map.getHighResolutionOutputSizes(format).orEmpty().toList()
                                }
                                // Area decides, for example 4000×3000 (12,000,000) beats 1920×1080
                                // (2,073,600). With no stream map or no sizes, resolution stays
                                // null.
                                sizes.maxByOrNull(Size::area)
                            }
                            ?.let { "${it.width} × ${it.height}" }
                    )
                },
                dvrInstalled,
            )
        } catch (error: Exception) {
            LabInventory(dvrInstalled = dvrInstalled, error = cameraCode(error))
        }

    /**
     * The returned LabCapture wraps finish, so the caller can cancel. A call made while another
     * attempt is active posts CAMERA_IN_USE instead of calling back inline, and returns a handle
     * that does nothing.
     */
    fun capture(
        id: String,
        guard: () -> CameraCode?,
        result: (LabMediaResult) -> Unit,
    ): LabCapture {
        if (active != null) {
            handler.post { result(LabMediaResult(CameraCode.CAMERA_IN_USE)) }
            return LabCapture {}
        }
        // active must be set before open. A failure inside open calls release, which only clears
        // active when it is this attempt; otherwise active would stay stuck.
        val attempt = Attempt(guard, result)
        active = attempt
        attempt.open(id)
        return LabCapture(attempt::finish)
    }

    private inner class Attempt(
        private val guard: () -> CameraCode?,
        private val result: (LabMediaResult) -> Unit,
    ) {
        private val startedAt = SystemClock.elapsedRealtime()
        /**
         * finished makes every later finish, readFrame and callback a no-op, and opened is
         * reported in the result.
         */
        private var finished = false
        private var opened = false
        /**
         * While openCamera has not answered, this flag keeps active held, so a new capture cannot
         * start against a device that is still opening.
         */
        private var waitingForDevice = false
        private var device: CameraDevice? = null
        private var session: CameraCaptureSession? = null
        private var reader: ImageReader? = null

        private val monitor = object : Runnable {
            override fun run() {
                // Reschedules itself until checkSafety ends the attempt; release removes any
                // pending run.
                if (checkSafety()) handler.postDelayed(this, 100)
            }
        }
        private val deviceCallbacks = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                waitingForDevice = false
                device = camera
                // The attempt already ended (timeout, guard or cancel) before the device arrived,
                // so the device is closed at once and onClosed frees active.
                if (finished) { camera.close(); return }
                this@Attempt.opened = true
                if (!checkSafety()) return
                try {
                    camera.createCaptureSession(listOf(requireNotNull(reader).surface), sessionCallbacks, handler)
                } catch (error: Exception) {
                    finish(cameraCode(error))
                }
            }
            override fun onDisconnected(camera: CameraDevice) { deviceError(camera, CameraCode.CAMERA_DISCONNECTED) }
            override fun onError(camera: CameraDevice, error: Int) {
                deviceError(camera, when (error) {
                    CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> CameraCode.CAMERA_IN_USE
                    CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> CameraCode.MAX_CAMERAS_IN_USE
                    CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> CameraCode.CAMERA_DISABLED
                    CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> CameraCode.CAMERA_DEVICE
                    CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> CameraCode.CAMERA_SERVICE
                    else -> CameraCode.UNAVAILABLE
                })
            }
            override fun onClosed(camera: CameraDevice) {
                // When release ran while a device was held, this is where active is finally
                // cleared. A close that no finish preceded is reported as a disconnect.
                if (active === this@Attempt) active = null
                if (!finished) finish(CameraCode.CAMERA_DISCONNECTED)
            }
        }
        private val sessionCallbacks = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                // A session configured after the attempt ended is closed and never stored.
                if (finished) { configured.close(); return }
                session = configured
                if (!checkSafety()) return
                try {
                    val request = requireNotNull(device).createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                        addTarget(requireNotNull(reader).surface)
                    }.build()
                    // Only failures are handled here. Success arrives through the reader's image
                    // listener.
                    configured.capture(request, object : CameraCaptureSession.CaptureCallback() {
                        override fun onCaptureFailed(
                            session: CameraCaptureSession,
                            request: CaptureRequest,
                            failure: CaptureFailure,
                        ) { finish(CameraCode.CAPTURE_FAILED) }
                        override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) {
                            finish(CameraCode.CAPTURE_FAILED)
                        }
                    }, handler)
                } catch (error: Exception) {
                    finish(cameraCode(error))
                }
            }
            override fun onConfigureFailed(configured: CameraCaptureSession) {
                // A failed configuration closes only the session; finish then closes the device
                // and reader.
                configured.close(); finish(CameraCode.CONFIGURATION_FAILED)
            }
        }

        fun open(id: String) {
            if (!checkSafety()) return
            handler.post(monitor)
            try {
                val characteristics = manager.getCameraCharacteristics(id)
                // Existing sizes 4032×3024, 1920×1080 and 640×480 pick 1920×1080. With only
                // 4032×3024 offered, that size is used; with none, the attempt ends as
                // UNSUPPORTED_FORMAT.
                val sizes = characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?.getOutputSizes(ImageFormat.JPEG)
                    .orEmpty()
                // Largest JPEG size up to 1080p, otherwise the smallest one offered.
                val target = sizes.filter { it.area() <= 1920 * 1080 }.maxByOrNull(Size::area)
                    ?: sizes.minByOrNull(Size::area)
                    ?: return finish(CameraCode.UNSUPPORTED_FORMAT)
                // With one image slot, the single capture fills the reader and acquireNextImage
                // returns that frame.
                reader = ImageReader.newInstance(target.width, target.height, ImageFormat.JPEG, 1)
                    .apply { setOnImageAvailableListener({ readFrame(it) }, handler) }
                if (checkSafety()) {
                    // Set before openCamera, so an exception from the call itself is undone in the
                    // catch.
                    waitingForDevice = true
                    manager.openCamera(id, deviceCallbacks, handler)
                }
            } catch (error: Exception) {
                waitingForDevice = false
                finish(cameraCode(error))
            }
        }

        /**
         * The device is stored so release closes it, which keeps active held until onClosed
         * arrives.
         */
        private fun deviceError(camera: CameraDevice, code: CameraCode) {
            waitingForDevice = false
            device = camera
            if (finished) camera.close() else finish(code)
        }

        private fun readFrame(source: ImageReader) {
            if (!checkSafety()) return
            try {
                val image = source.acquireNextImage() ?: return
                val (width, height, bytes) = image.use {
                    val buffer = it.planes[0].buffer
                    Triple(it.width, it.height, ByteArray(buffer.remaining()).also(buffer::get))
                }
                if (!checkSafety()) return
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                // Releasing before decoding frees the camera early and marks the attempt finished.
                // The result is therefore posted with dispatch, because finish would now return
                // without doing anything.
                release()
                // Downsample so the decoded frame stays around 1920 pixels on its longer side.
                val sample = Integer.highestOneBit(((maxOf(width, height) + 1919) / 1920).coerceAtLeast(1))
                val bitmap = BitmapFactory.decodeByteArray(
                    bytes,
                    0,
                    bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample },
                )
                // A null bitmap means the JPEG bytes did not decode, so the status becomes
                // CAPTURE_FAILED while the frame size is still reported.
                dispatch(LabMediaResult(
                    if (bitmap == null) CameraCode.CAPTURE_FAILED else CameraCode.OK,
                    opened,
                    width,
                    height,
                    elapsed,
                    bitmap,
                ))
            } catch (error: Exception) {
                // Once release has run, finish would drop the error, so a failure during decoding
                // is dispatched directly.
                if (finished) dispatch(LabMediaResult(CameraCode.CAPTURE_FAILED, opened, durationMs = SystemClock.elapsedRealtime() - startedAt)) else finish(cameraCode(error))
            }
        }

        /**
         * Returns true when the attempt may continue. Elapsed time of 10,000 ms or more takes
         * precedence over the guard, and any non-null code ends the attempt through finish.
         */
        private fun checkSafety(): Boolean {
            if (finished) return false
            val expired = SystemClock.elapsedRealtime() - startedAt >= 10_000
            val status = if (expired) CameraCode.TIMEOUT else guard()
            status?.let(::finish)
            return status == null
        }

        /**
         * Also the cancel entry point of LabCapture. Only the first call produces a result.
         */
        fun finish(status: CameraCode) {
            if (finished) return
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            release()
            dispatch(LabMediaResult(status, opened, durationMs = elapsed))
        }

        private fun release() {
            finished = true
            handler.removeCallbacks(monitor)
            runCatching { session?.close() }
            runCatching { device?.close() }
            runCatching { reader?.close() }
            // Clears active only when no device is open or pending; otherwise onClosed clears it
            // later.
            if (!waitingForDevice && device == null && active === this) active = null
            session = null
            reader = null
        }

        /**
         * Posting keeps the result callback off the camera call stacks and always asynchronous to
         * the caller.
         */
        private fun dispatch(media: LabMediaResult) = handler.post { result(media) }
    }
}

/**
 * SecurityException is treated as a disabled camera. Access-exception reasons map one to one, and
 * anything else becomes UNAVAILABLE.
 */
private fun cameraCode(error: Exception): CameraCode = when (error) {
    is SecurityException -> CameraCode.CAMERA_DISABLED
    is CameraAccessException -> when (error.reason) {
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
 * Widened to Long so that large sensor sizes multiply without Int overflow.
 */
private fun Size.area(): Long = width.toLong() * height.toLong()
