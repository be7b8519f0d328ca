/*
 * Loads or creates the device fingerprint first, then collects public Android data, returning both
 * as one pair.
 */
package com.cydenia.vehicleconnect.agent

class InitializeCall(
    private val controller: AgentController
) {
    suspend fun invoke(): Pair<String, AndroidPublicSnapshot> =
        DeviceIdentity.loadOrCreateFingerprint() to controller.publicDataCollector.collect()
}
