/*
 * Requests an additional pairing for an existing session, unlike GeneratePairingCall, which takes
 * no session.
 */
package com.cydenia.vehicleconnect.agent

class GenerateAdditionalPairingCall(
    private val controller: AgentController,
    private val session: DeviceSession
) {
    suspend fun invoke(): AgentPairing = controller.api.createAdditionalPairing(session)
}
