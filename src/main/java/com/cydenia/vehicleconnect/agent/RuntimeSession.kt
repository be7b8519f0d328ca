/*
 * Returns the session, configuration and heartbeat Instant for a vehicle, reusing the values
 * cached in the two Ref holders and writing any renewed one back into them.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant
import kotlin.jvm.internal.Ref

internal suspend fun AgentController.resolveRuntime(
    vehicleId: String,
    runtimeSession: Ref.ObjectRef<DeviceSession?>,
    configuration: Ref.ObjectRef<AgentConfiguration?>
): Triple<DeviceSession, AgentConfiguration, Instant> {
    val now = Instant.now()
    val currentSession = runtimeSession.element
    // Renew the session 15 seconds before it expires
    val session = if (
        currentSession == null ||
        !now.isBefore(currentSession.expiresAt.minusSeconds(15))
    ) {
        api.establishSession(vehicleId).also { runtimeSession.element = it }
    } else {
        currentSession
    }
    val currentConfig = configuration.element
    // Configuration is reused right up to its expiresAt with no early margin, and a renewed
    // session alone does not fetch a new configuration.
    val config = if (currentConfig == null || !now.isBefore(currentConfig.expiresAt)) {
        api.configuration(session).also { configuration.element = it }
    } else {
        currentConfig
    }
    return Triple(session, config, api.heartbeat(session))
}
