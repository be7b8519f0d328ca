/*
 * Hands a pairing to controller.api.confirm and returns the resulting string.
 */
package com.cydenia.vehicleconnect.agent

class ConfirmPairingCall(
    private val controller: AgentController,
    private val pairing: AgentPairing
) {
    suspend fun invoke(): String = controller.api.confirm(pairing)
}
