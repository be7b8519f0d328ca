/*
 * Cleanup for a DisposableEffect that clears the given window flag on dispose, but only when
 * alreadySecure is false. A flag that was set before the effect therefore stays in place.
 */
package com.cydenia.vehicleconnect.agent.lab

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagRelease(
    private val alreadySecure: Boolean,
    private val activity: ComponentActivity,
    private val flag: Int,
) : DisposableEffectResult {
    override fun dispose() {
        if (!alreadySecure) {
            activity.window.clearFlags(flag)
        }
    }
}
