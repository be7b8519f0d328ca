/*
 * Lists the lab tabs, each carrying the Portuguese label shown for it.
 */
package com.cydenia.vehicleconnect.agent.lab

enum class LabTab(val label: String) {
    ENERGY("Energia"),
    GPS("GPS"),
    CAMERAS("Câmeras"),
    DISCOVERY("Descoberta"),
}
