package com.cydenia.vehicleconnect.agent

/**
 * Holds only the controller; each invoke waits for a new signal.
 */
class WaitRuntimeWakeCall(
    private val controller: AgentController
) {
    // Suspends until a wake signal arrives on the runtime channel; the signal value is discarded.
    suspend fun invoke() {
        controller.runtimeWake.receive()
    }
}
