/*
 * E1 outcome: still waiting, a screen-off wake at one time, or no wake between from and to.
 */
package com.cydenia.vehicleconnect.agent.lab

sealed interface E1Result {
    data object Waiting : E1Result

    data class ScreenOffWake(val at: Long) : E1Result

    data class NoWake(val from: Long, val to: Long) : E1Result
}
