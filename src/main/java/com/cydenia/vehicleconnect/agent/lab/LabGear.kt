/*
 * Four gear states: park, reverse, any other gear, or unknown.
 */
package com.cydenia.vehicleconnect.agent.lab

enum class LabGear {
    PARK,
    REVERSE,
    OTHER,
    UNKNOWN
}
