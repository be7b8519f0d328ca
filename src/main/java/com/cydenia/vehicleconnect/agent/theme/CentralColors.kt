/*
 * Defines a dark palette of fully opaque ARGB colors. CentralTheme maps them onto the Material
 * color scheme and uses warning for the error role.
 */
package com.cydenia.vehicleconnect.agent.theme

import androidx.compose.ui.graphics.Color

object CentralColors {
    val canvas = Color(0xFF0F1113)
    val surface = Color(0xFF191C1F)
    val surfaceMuted = Color(0xFF22262A)
    val text = Color(0xFFF1F2F3)
    val muted = Color(0xFF9DA3AA)
    val subtle = Color(0xFF6C727A)
    val line = Color(0xFF272B30)
    val accent = Color(0xFF7DBBA8)
    val warning = Color(0xFFD9A85A)
}
