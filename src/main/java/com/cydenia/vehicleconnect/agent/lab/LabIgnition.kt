/*
 * Ignition switch positions with Portuguese labels, plus UNKNOWN.
 */
package com.cydenia.vehicleconnect.agent.lab

enum class LabIgnition(val label: String) {
    LOCK("travada"),
    OFF("desligada"),
    ACC("acessórios"),
    ON("ligada"),
    START("partida"),
    UNKNOWN("desconhecida")
}
