/*
 * Cleanup returned from a Compose DisposableEffect. When the effect leaves composition, it marks
 * the disposed state, cancels any running capture with CameraCode.LEFT_TAB and then detaches the
 * lifecycle observer. With no capture held, only the flag and the observer removal take effect.
 */
package com.cydenia.vehicleconnect.agent.lab

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverRelease(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val disposedState: MutableState<Boolean>,
    private val captureState: MutableState<LabCapture?>,
) : DisposableEffectResult {
    override fun dispose() {
        disposedState.value = true
        captureState.value?.cancel(CameraCode.LEFT_TAB)
        lifecycle.removeObserver(observer)
    }
}
