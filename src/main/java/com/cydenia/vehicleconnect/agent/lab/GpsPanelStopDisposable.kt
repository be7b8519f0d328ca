/*
 * Runs an optional stop callback when a Compose effect is disposed; a null callback makes disposal
 * do nothing.
 */
package com.cydenia.vehicleconnect.agent.lab

import androidx.compose.runtime.DisposableEffectResult

class GpsPanelStopDisposable(
    private val stop: (() -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        stop?.invoke()
    }
}
