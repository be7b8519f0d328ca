/*
 * Pairs the active profile ID with the full list of driver profiles.
 */
package com.cydenia.vehicleconnect.agent

data class AgentDriverProfiles(
    val activeProfileId: String,
    val profiles: List<AgentDriverProfile>
)
