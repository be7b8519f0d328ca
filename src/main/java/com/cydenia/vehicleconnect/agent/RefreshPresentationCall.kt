/*
 * Fetches the session's vehicle presentation through controller.api.presentation in one suspending
 * call.
 */
package com.cydenia.vehicleconnect.agent

class RefreshPresentationCall(
    private val controller: AgentController,
    private val session: DeviceSession
) {
    suspend fun invoke(): AgentVehiclePresentation = controller.api.presentation(session)
}
