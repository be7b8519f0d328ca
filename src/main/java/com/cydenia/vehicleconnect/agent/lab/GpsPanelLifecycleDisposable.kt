/*
 * Removes a lifecycle observer when a Compose disposable effect leaves composition, so the
 * observer gets no further lifecycle events.
 */
package com.cydenia.vehicleconnect.agent.lab

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class GpsPanelLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
