/*
 * Bundles a pairing invitation with a confirmation token and the instant it expires.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

data class AgentPairing(
    val invitation: PairingInvitation,
    val confirmationToken: String,
    val expiresAt: Instant
)
