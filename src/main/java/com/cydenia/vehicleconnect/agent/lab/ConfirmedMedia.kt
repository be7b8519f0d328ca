/*
 * Pairs a media target with the manualPark flag that GearFlowCollector passes to the gear's abort
 * check.
 */
package com.cydenia.vehicleconnect.agent.lab

internal data class ConfirmedMedia(val target: MediaTarget, val manualPark: Boolean)
