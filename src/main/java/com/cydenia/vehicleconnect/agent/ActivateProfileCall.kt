/*
 * Passes the session and the active profile identifier to controller.api.activateProfile,
 * returning the driver profiles it yields.
 */
package com.cydenia.vehicleconnect.agent

class ActivateProfileCall(
    private val controller: AgentController,
    private val session: DeviceSession,
    private val active: String
) {
    suspend fun invoke(): AgentDriverProfiles = controller.api.activateProfile(session, active)
}
