/*
 * Builds the app's Material 3 theme from three parts: a dark color scheme taken from
 * CentralColors, Inter font faces in four weights placed over the default type styles, and rounded
 * medium and large shapes. CentralTheme wraps content so that its descendants read these values
 * through MaterialTheme.
 */
package com.cydenia.vehicleconnect.agent.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydenia.vehicleconnect.agent.R

/**
 * Maps each bundled font resource to one weight, so styles from Normal to Bold pick the matching
 * file.
 */
val Inter = FontFamily(
    Font(R.font.inter_400, FontWeight.Normal),
    Font(R.font.inter_500, FontWeight.Medium),
    Font(R.font.inter_600, FontWeight.SemiBold),
    Font(R.font.inter_700, FontWeight.Bold),
)

/**
 * Roles not named here keep the darkColorScheme defaults.
 */
private val colors = darkColorScheme(
    primary = CentralColors.text,
    onPrimary = CentralColors.canvas,
    background = CentralColors.canvas,
    onBackground = CentralColors.text,
    surface = CentralColors.surface,
    onSurface = CentralColors.text,
    surfaceVariant = CentralColors.surfaceMuted,
    onSurfaceVariant = CentralColors.muted,
    outline = CentralColors.subtle,
    outlineVariant = CentralColors.line,
    error = CentralColors.warning,
)

/**
 * Copying the default styles changes only the font family, so sizes, weights and line heights stay
 * as Material defines them.
 */
private val defaults = Typography()

/**
 * Styles not listed, such as the display styles, keep the default font family.
 */
private val typography = Typography(
    headlineSmall = defaults.headlineSmall.copy(fontFamily = Inter),
    titleLarge = defaults.titleLarge.copy(fontFamily = Inter),
    bodyLarge = defaults.bodyLarge.copy(fontFamily = Inter),
    bodyMedium = defaults.bodyMedium.copy(fontFamily = Inter),
    bodySmall = defaults.bodySmall.copy(fontFamily = Inter),
    labelLarge = defaults.labelLarge.copy(fontFamily = Inter),
    labelMedium = defaults.labelMedium.copy(fontFamily = Inter),
    labelSmall = defaults.labelSmall.copy(fontFamily = Inter),
)

@Composable
fun CentralTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = colors,
        shapes = Shapes(
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(20.dp),
        ),
        typography = typography,
        content = content,
    )
}
