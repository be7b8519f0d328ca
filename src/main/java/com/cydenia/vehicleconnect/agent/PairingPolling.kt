/*
 * Polls the pairing status every 1.5 seconds until the pairing's expiresAt passes or the coroutine
 * is cancelled, and folds each snapshot into the controller state. A remote "expired" status and
 * running past expiresAt both end in finishExpiredPairing, and any other status string leaves the
 * state unchanged.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun AgentController.pollPairing(pairing: AgentPairing) {
    while (currentCoroutineContext().isActive && Instant.now().isBefore(pairing.expiresAt)) {
        delay(1_500)
        // A failed request is caught rather than thrown, so it only sets an error message and the
        // next tick tries again.
        val status = runCatching { withContext(Dispatchers.IO) { api.pairingStatus(pairing.invitation.pairingId) } }
        if (!currentCoroutineContext().isActive) return
        // While state.busy is true, each result is discarded and the loop simply waits for the
        // next tick.
        if (state.busy) continue
        status.onSuccess { snapshot ->
            when (snapshot.status) {
                "expired" -> {
                    finishExpiredPairing(); return
                }

                "pending_claim" -> state = state.copy(errorMessage = null)

                "awaiting_local_confirmation" -> state = state.copy(
                    pairingState = AgentPairingUiState(
                        phase = AgentPairingPhase.AWAITING_LOCAL_CONFIRMATION,
                        expiresAtEpochMillis = snapshot.expiresAt.toEpochMilli(),
                        requestingDeviceName = snapshot.requestingDeviceName
                    ),
                    errorMessage = null
                )
            }
        }.onFailure {
            state = state.copy(errorMessage = friendlyMessage(it))
        }
    }
    // Cancellation skips this, so a stopped poll never marks the pairing expired.
    if (currentCoroutineContext().isActive) finishExpiredPairing()
}
