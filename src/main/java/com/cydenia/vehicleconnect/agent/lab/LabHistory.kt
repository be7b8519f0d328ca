/*
 * Keeps lab events plus an optional preparation time; retained prunes both to a 14-day window, and
 * e1Result scans events from preparedAt onward for a sleep followed by a screen-off wake.
 */
package com.cydenia.vehicleconnect.agent.lab

data class LabHistory(
    val events: List<LabEvent> = emptyList(),
    val preparedAt: Long? = null
) {
    fun retained(now: Long): LabHistory {
        // Fourteen days is 1,209,600,000 ms, so with now = 2,000,000,000 the cutoff is
        // 790,400,000; events and preparedAt at or after it survive.
        val minimum = now - 14L * 24 * 60 * 60 * 1000
        return copy(
            events = events
                .filter { it.at >= minimum }
                .sortedBy { it.at }
                .takeLast(500),
            preparedAt = preparedAt?.takeIf { it >= minimum }
        )
    }

    // Looks for a wake with the screen off that follows a sleep, between preparedAt and now.
    fun e1Result(now: Long): E1Result {
        val start = preparedAt ?: return E1Result.Waiting
        var pendingSleep: LabEvent? = null
        events.forEach { event ->
            if (event.at < start || event.at > now) return@forEach
            when (event.type) {
                LabEventType.SLEEP -> pendingSleep = event
                LabEventType.WAKE -> {
                    val sleep = pendingSleep
                    if (sleep != null &&
                        sleep.at < event.at &&
                        event.interactive == false
                    ) {
                        return E1Result.ScreenOffWake(event.at)
                    }
                    // A WAKE that fails the test clears the remembered sleep, so a later wake only
                    // counts after a new SLEEP.
                    pendingSleep = null
                }
                else -> Unit
            }
        }
        return E1Result.NoWake(start, now)
    }
}
