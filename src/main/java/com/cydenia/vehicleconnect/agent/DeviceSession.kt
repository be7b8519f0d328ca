/*
 * Immutable value pairing a session id and access token with vehicle, device and expiry.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

data class DeviceSession(
    val sessionId: String,
    val accessToken: String,
    val vehicleId: String,
    val deviceId: String,
    val expiresAt: Instant
)
