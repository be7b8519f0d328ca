/*
 * Holds one capability's availability state, origin, risk class and optional detail.
 */
package com.cydenia.vehicleconnect.agent

data class OemCapability(
    val name: String,
    val state: String,
    val source: String,
    val riskClass: String,
    val reason: String? = null,
    val firmware: String? = null,
)
