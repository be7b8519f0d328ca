/*
 * Three GPS signal states, from off through searching to fixed, each with a Portuguese display
 * label.
 */
package com.cydenia.vehicleconnect.agent.lab

enum class GpsSignal(val label: String) {
    OFF("Desligado"),
    SEARCHING("Procurando"),
    FIXED("Fixado")
}
