/*
 * Carries pairing identifiers and secret, and renders them as a jconnect pairing URI.
 */
package com.cydenia.vehicleconnect.agent

data class PairingInvitation(
    val pairingId: String,
    val vehicleId: String,
    val secret: String,
) {
    fun encode(): String =
        "jconnect://pair?v=1&id=$pairingId&vehicle=$vehicleId&secret=$secret"
}
