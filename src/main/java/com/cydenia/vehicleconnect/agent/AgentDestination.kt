/*
 * Lists the agent's screens, each with a label, an icon and a separate icon for its active state.
 */
package com.cydenia.vehicleconnect.agent

internal enum class AgentDestination(val label: String, val icon: Int, val activeIcon: Int) {
    STATUS("Status", R.drawable.ms_directions_car, R.drawable.ms_directions_car_fill),
    PHONES("Celulares", R.drawable.ms_smartphone, R.drawable.ms_smartphone_fill),
    SETTINGS("Ajustes", R.drawable.ms_settings, R.drawable.ms_settings_fill)
}
