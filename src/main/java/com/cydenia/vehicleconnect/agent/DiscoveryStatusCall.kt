/*
 * Fetches the session's remote discovery status through controller.api in one suspending call.
 */
package com.cydenia.vehicleconnect.agent

class DiscoveryStatusCall(
    private val controller: AgentController,
    private val session: DeviceSession
) {
    suspend fun invoke(): DiscoveryRemoteStatus = controller.api.discoveryStatus(session)
}
