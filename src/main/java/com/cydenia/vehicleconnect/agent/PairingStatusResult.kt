/*
 * Reports a pairing's status, the requesting device name if any, and its expiry.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

data class PairingStatusResult(
    val status: String,
    val requestingDeviceName: String?,
    val expiresAt: Instant,
)
