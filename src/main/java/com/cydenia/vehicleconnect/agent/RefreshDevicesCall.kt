/*
 * Fetches the session's vehicle device list through controller.api.devices in one suspending call.
 */
package com.cydenia.vehicleconnect.agent

class RefreshDevicesCall(
    private val controller: AgentController,
    private val session: DeviceSession
) {
    suspend fun invoke(): List<AgentVehicleDevice> = controller.api.devices(session)
}
