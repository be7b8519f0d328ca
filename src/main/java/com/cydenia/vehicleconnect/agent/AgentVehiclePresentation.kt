/*
 * Holds the text and asset key used to present one vehicle. The companion DEFAULT is a single
 * instance built only from fixed literals, and copy() can override single fields of it.
 */
package com.cydenia.vehicleconnect.agent

data class AgentVehiclePresentation(
    val displayName: String,
    val make: String,
    val model: String,
    val variant: String,
    val color: String,
    val assetKey: String,
) {
    companion object {
        val DEFAULT = AgentVehiclePresentation(
            displayName = "Meu J7",
            make = "JAECOO",
            model = "J7",
            variant = "SHS_PHEV",
            color = "WHITE",
            assetKey = "jaecoo_j7_shs_white",
        )
    }
}
