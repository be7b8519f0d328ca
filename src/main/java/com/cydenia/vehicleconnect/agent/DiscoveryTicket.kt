/*
 * Holds a ticket string with its expiry and vehicle; equality is by identity.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

class DiscoveryTicket(
    val value: String,
    val expiresAt: Instant,
    val vehicleId: String
)
