package com.cydenia.vehicleconnect.agent

/** All renderable agent/link state. */
data class AgentUiModel(
    val agentState: AgentState = AgentState(ConnectionState.CONNECTING),
    val pairingState: AgentPairingUiState =
        AgentPairingUiState(AgentPairingPhase.READY_FOR_ACTIVATION),
    val pairing: AgentPairing? = null,
    val busy: Boolean = false,
    val statusMessage: String? = null,
    val fingerprint: String = "preparando…",
    val vehicleId: String? = null,
    val androidSnapshot: AndroidPublicSnapshot? = null,
    val carSnapshot: AndroidCarPublicSnapshot? = null,
    val oemSnapshot: OemIntegrationSnapshot? = null,
    val androidCarPublicReadsEnabled: Boolean = false,
    val oemBinderReadsEnabled: Boolean = false,
    val profiles: List<AgentDriverProfile> = emptyList(),
    val activeProfileId: String? = null,
    val devices: List<AgentVehicleDevice> = emptyList(),
    val devicesLoading: Boolean = false,
    val errorMessage: String? = null,
    val additionalPairing: Boolean = false,
    /** Vehicle presentation settings. */
    val vehiclePresentation: AgentVehiclePresentation = AgentVehiclePresentation.DEFAULT,
)
