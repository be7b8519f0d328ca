/*
 * Kinds of lab event, each with a Portuguese display label; LabHistory.e1Result reacts only to
 * SLEEP and WAKE.
 */
package com.cydenia.vehicleconnect.agent.lab

enum class LabEventType(val label: String) {
    APP_STARTED("App iniciado"),
    SERVICE_STARTED("Serviço iniciado"),
    BOOT("Inicialização do Android"),
    SHUTDOWN("Desligamento do Android"),
    SCREEN_ON("Tela ligada"),
    SCREEN_OFF("Tela desligada"),
    SLEEP("Dormiu"),
    WAKE("Acordou"),
    CAMERA("Teste de câmera"),
    DVR("Abertura do DVR")
}
