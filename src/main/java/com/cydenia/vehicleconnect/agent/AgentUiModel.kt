package com.cydenia.vehicleconnect.agent

/** All renderable agent/link state. */
data class AgentUiModel(
    val agentState: AgentState = AgentState(ConnectionState.CONNECTING),
    val pairingState: AgentPairingUiState =
        AgentPairingUiState(AgentPairingPhase.READY_FOR_ACTIVATION),
    val pairing: AgentPairing? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val identityFingerprint: String = "preparando…",
    val vehicleId: String? = null,
    val androidSnapshot: AndroidPublicSnapshot? = null,
    val vehicleSnapshot: AndroidCarPublicSnapshot? = null,
    val oemSnapshot: OemIntegrationSnapshot? = null,
    val androidCarReadsEnabled: Boolean = false,
    val oemBinderReadsEnabled: Boolean = false,
    val profiles: List<AgentDriverProfile> = emptyList(),
    val activeProfileId: String? = null,
    val devices: List<AgentVehicleDevice> = emptyList(),
    val devicesLoading: Boolean = false,
    val devicesError: String? = null,
    val additionalPairing: Boolean = false,
    /** Vehicle presentation settings. */
    val presentation: com.cydenia.vehicleconnect.agent.AgentVehiclePresentation =
        com.cydenia.vehicleconnect.agent.AgentVehiclePresentation.DEFAULT,
)
