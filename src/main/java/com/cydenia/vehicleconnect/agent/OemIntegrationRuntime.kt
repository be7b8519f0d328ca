/*
 * Rate-limits and circuit-breaks OEM collection, with one mutex guarding the cached snapshot,
 * attempt time, failure count and circuit deadline. A call returns the cache inside the minimum
 * interval, and a cached or placeholder snapshot while the circuit is open. Otherwise it collects
 * afresh and updates the failure count from binder availability.
 */
package com.cydenia.vehicleconnect.agent

import android.content.Context
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object OemIntegrationRuntime {
    private val mutex = Mutex()
    private var cached: OemIntegrationSnapshot? = null
    private var lastAttempt: Instant? = null
    private var consecutiveFailures = 0
    private var circuitOpenUntil: Instant? = null

    private val CIRCUIT_BREAK_SECONDS = 900L
    private val BINDER_CAPABILITIES = setOf(
        "vehicle.oem.carinfo",
        "vehicle.oem.carlan",
        "vehicle.oem.tsp",
    )

    suspend fun collect(
        context: Context,
        now: Instant,
        minimumIntervalSeconds: Int,
    ): OemIntegrationSnapshot = mutex.withLock {
        val current = cached
        // Example: interval 60, last attempt 10:00:00; at 10:00:30 the cache is returned, at
        // 10:01:00 a new collection runs.
        if (current != null && lastAttempt?.plusSeconds(minimumIntervalSeconds.toLong())?.isAfter(now) == true) {
            return@withLock current
        }
        // While the circuit is open, skip collection and serve the last snapshot.
        if (circuitOpenUntil?.isAfter(now) == true) {
            return@withLock cached ?: unavailableSnapshot(now, "circuit_open")
        }
        // Set before collecting, so the interval runs from each attempt, failed or not.
        lastAttempt = now
        val newSnapshot = OemIntegrationCollector(context.applicationContext).collect(now)
        val binderState = newSnapshot.capabilities
            .filter { it.name in BINDER_CAPABILITIES }
        // A snapshot that lists none of the three binder capabilities counts as a failure.
        val binderAvailable = binderState.any { it.state == "available" }
        if (binderAvailable) {
            consecutiveFailures = 0
            circuitOpenUntil = null
        } else {
            consecutiveFailures += 1
            // The counter is not reset when the circuit expires, so after three failures each
            // further one reopens the circuit for 900 seconds.
            if (consecutiveFailures >= 3) {
                circuitOpenUntil = now.plusSeconds(CIRCUIT_BREAK_SECONDS)
            }
        }
        cached = newSnapshot
        newSnapshot
    }

    private fun unavailableSnapshot(now: Instant, reason: String): OemIntegrationSnapshot =
        OemIntegrationSnapshot(
            fields = emptyList(),
            capabilities = BINDER_CAPABILITIES.map { name ->
                OemCapability(name, "temporarily_unavailable", "oem", "R1", reason)
            },
            sampledAt = now,
        )
}
