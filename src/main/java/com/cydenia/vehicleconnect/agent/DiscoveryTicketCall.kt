/*
 * Requests a discovery ticket for the session through controller.api in one suspending call.
 */
package com.cydenia.vehicleconnect.agent

class DiscoveryTicketCall(
    private val controller: AgentController,
    private val session: DeviceSession
) {
    suspend fun invoke(): DiscoveryTicket = controller.api.discoveryTicket(session)
}
