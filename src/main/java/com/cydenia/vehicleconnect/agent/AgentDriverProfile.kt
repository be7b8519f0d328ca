/*
 * Holds one driver profile's id, name, theme and startup screen.
 */
package com.cydenia.vehicleconnect.agent

data class AgentDriverProfile(
    val profileId: String,
    val name: String,
    val theme: String,
    val startupScreen: String
)
