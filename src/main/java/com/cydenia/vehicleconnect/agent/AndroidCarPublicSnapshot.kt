/*
 * Holds a timestamped list of fields, an availability flag and optional error text.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

data class AndroidCarPublicSnapshot(
    val available: Boolean,
    val fields: List<AndroidCarPublicField>,
    val sampledAt: Instant,
    val error: String? = null,
)
