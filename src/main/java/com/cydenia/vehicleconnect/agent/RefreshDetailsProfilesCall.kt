/*
 * Reloads the session's driver profiles through controller.api.profiles in one suspending call.
 */
package com.cydenia.vehicleconnect.agent

class RefreshDetailsProfilesCall(
    private val controller: AgentController,
    private val session: DeviceSession
) {
    suspend fun invoke(): AgentDriverProfiles = controller.api.profiles(session)
}
