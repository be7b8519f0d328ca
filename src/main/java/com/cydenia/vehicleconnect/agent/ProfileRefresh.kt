package com.cydenia.vehicleconnect.agent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the given profile request on the IO dispatcher, then stores the returned profiles and
 * active profile id and clears the error; a failure only sets an error message.
 */
private suspend fun AgentController.refreshProfiles(
    session: DeviceSession,
    request: (DeviceSession) -> AgentDriverProfiles
) {
    runCatching { withContext(Dispatchers.IO) { request(session) } }
        .onSuccess { profiles ->
            state = state.copy(
                profiles = profiles.profiles,
                activeProfileId = profiles.activeProfileId,
                errorMessage = null
            )
        }
        .onFailure { state = state.copy(errorMessage = friendlyMessage(it)) }
}
