/*
 * Holds the pairing screen's phase, an optional expiry time and the requesting device name, and
 * maps each phase to headline and detail text. at() returns a copy adjusted to the given clock, so
 * a caller that skips it keeps seeing a pending phase after expiry.
 */
package com.cydenia.vehicleconnect.agent

data class AgentPairingUiState(
    val phase: AgentPairingPhase = AgentPairingPhase.READY_FOR_ACTIVATION,
    val expiresAtEpochMillis: Long? = null,
    val requestingDeviceName: String? = null
) {
    /**
     * A device name must be 1 to 80 characters when present, or construction throws
     * IllegalArgumentException; copy() runs this check too.
     */
    init { require(requestingDeviceName == null || requestingDeviceName.length in 1..80) }
    // Pending challenges past their expiry turn into EXPIRED and drop the requesting device.
    fun at(nowEpochMillis: Long): AgentPairingUiState =
        if ((phase == AgentPairingPhase.PENDING_CLAIM || phase == AgentPairingPhase.AWAITING_LOCAL_CONFIRMATION) &&
            expiresAtEpochMillis != null && nowEpochMillis >= expiresAtEpochMillis)
            copy(phase = AgentPairingPhase.EXPIRED, requestingDeviceName = null)
        else this
    fun headline(): String = when (phase) {
        AgentPairingPhase.BACKEND_OFFLINE -> "Backend indisponível"
        AgentPairingPhase.READY_FOR_ACTIVATION -> "Pareie seu celular"
        AgentPairingPhase.ACTIVATING -> "Criando convite seguro"
        AgentPairingPhase.PENDING_CLAIM -> "QR pronto para o proprietário"
        AgentPairingPhase.AWAITING_LOCAL_CONFIRMATION -> "Confirme o celular na central"
        AgentPairingPhase.CONFIRMED -> "Celular pareado"
        AgentPairingPhase.EXPIRED -> "Desafio expirado"
    }
    fun detail(): String = when (phase) {
        AgentPairingPhase.BACKEND_OFFLINE -> "Conecte a central à Internet e tente novamente."
        AgentPairingPhase.READY_FOR_ACTIVATION -> "Toque no botão para criar um QR Code temporário. Nenhum código manual é necessário."
        AgentPairingPhase.ACTIVATING -> "Criando um convite temporário por conexão segura."
        AgentPairingPhase.PENDING_CLAIM -> "O desafio é efêmero e não contém VIN, chave privada ou segredo permanente."
        // A null device name falls back to a generic placeholder label.
        AgentPairingPhase.AWAITING_LOCAL_CONFIRMATION -> "Solicitação de ${requestingDeviceName ?: "dispositivo não identificado"}. Confira antes de autorizar."
        AgentPairingPhase.CONFIRMED -> "O vínculo foi confirmado presencialmente e pode ser revogado."
        AgentPairingPhase.EXPIRED -> "Gere um novo desafio; este nunca poderá ser reutilizado."
    }
    /**
     * An expired copy from at() returns false, because only the awaiting phase allows confirming.
     */
    fun canConfirm(): Boolean = phase == AgentPairingPhase.AWAITING_LOCAL_CONFIRMATION
}
