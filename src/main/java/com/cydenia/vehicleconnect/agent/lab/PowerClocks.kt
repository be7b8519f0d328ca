/*
 * Holds one reading of three clocks; suspensionEvents subtracts two readings to measure suspended
 * time.
 */
package com.cydenia.vehicleconnect.agent.lab

data class PowerClocks(
    val wall: Long,
    val elapsed: Long,
    val uptime: Long,
)
