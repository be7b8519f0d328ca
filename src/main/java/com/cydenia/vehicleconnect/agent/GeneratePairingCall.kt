/*
 * Requests a simple pairing from controller.api, always under the fixed label "Central JConnect".
 */
package com.cydenia.vehicleconnect.agent

class GeneratePairingCall(
    private val controller: AgentController
) {
    suspend fun invoke(): AgentPairing = controller.api.createSimplePairing("Central JConnect")
}
