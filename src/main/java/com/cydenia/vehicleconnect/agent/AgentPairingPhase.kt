/*
 * Lists the pairing states, from backend offline through to confirmed or expired.
 */
package com.cydenia.vehicleconnect.agent

enum class AgentPairingPhase { BACKEND_OFFLINE, READY_FOR_ACTIVATION, ACTIVATING, PENDING_CLAIM, AWAITING_LOCAL_CONFIRMATION, CONFIRMED, EXPIRED }
