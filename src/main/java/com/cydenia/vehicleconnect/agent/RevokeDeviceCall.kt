/*
 * Asks controller.api to revoke deviceId under the session and returns its Boolean result
 * unchanged.
 */
package com.cydenia.vehicleconnect.agent

class RevokeDeviceCall(
    private val controller: AgentController,
    private val session: DeviceSession,
    private val deviceId: String
) {
    suspend fun invoke(): Boolean = controller.api.revokeDevice(session, deviceId)
}
