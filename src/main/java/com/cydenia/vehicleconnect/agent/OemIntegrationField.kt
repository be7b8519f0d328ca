/*
 * Holds one collected value tagged with its capability, origin and static flag.
 */
package com.cydenia.vehicleconnect.agent

data class OemIntegrationField(
    val field: String,
    val value: Any,
    val capability: String,
    val source: String,
    val static: Boolean,
)
