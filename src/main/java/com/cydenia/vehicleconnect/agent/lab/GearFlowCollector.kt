/*
 * Receives each gear reading from a flow and writes it to Compose state. While a confirmation is
 * active, it asks the reading whether the running capture must stop and cancels that capture with
 * the returned code. With no confirmation or no capture held, only the gear state changes.
 */
package com.cydenia.vehicleconnect.agent.lab

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class GearFlowCollector(
    private val gearState: MutableState<LabGear>,
    private val activeConfirmationState: MutableState<ConfirmedMedia?>,
    private val captureState: MutableState<LabCapture?>,
) : FlowCollector<LabGear> {
    override suspend fun emit(value: LabGear) {
        // The gear is written before the abort check, so the new gear is shown even when the
        // capture is cancelled.
        gearState.value = value
        // Cancels the running capture when the new gear reading requires it.
        activeConfirmationState.value?.let { confirmation ->
            value.captureAbort(confirmation.manualPark)?.let { code ->
                captureState.value?.cancel(code)
            }
        }
    }
}
