/*
 * Holds one named value with an optional unit and a capability; static defaults to false.
 */
package com.cydenia.vehicleconnect.agent

data class AndroidCarPublicField(
    val field: String,
    val value: Any,
    val unit: String?,
    val capability: String,
    val static: Boolean = false,
)
