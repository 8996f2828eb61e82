/*
 * Builds one fixed dark Material 3 color scheme from a red accent and gray palette, and MsTheme
 * wraps content in MaterialTheme so descendant composables read these colors through
 * MaterialTheme.colorScheme.
 */
package de.talsadex.tvplayer.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Brand palette: red accent on dark neutral surfaces.
val MsRed = Color(0xFFD32F2F)
val MsRedDark = Color(0xFFB71C1C)
val Gray950 = Color(0xFF141414)
val Gray900 = Color(0xFF1C1C1E)
val Gray800 = Color(0xFF2A2A2D)
val Gray700 = Color(0xFF3A3A3E)
val Gray500 = Color(0xFF7C7C82)
val Gray400 = Color(0xFF9E9EA3)
val TextLight = Color(0xFFEDEDED)
val Blue = Color(0xFF4FA3FF)

/**
 * Roles not named here keep darkColorScheme's defaults; surface, surfaceContainer and
 * surfaceContainerHigh all share Gray800, so those levels look identical.
 */
private val scheme: ColorScheme = darkColorScheme(
    primary = MsRed,
    onPrimary = Color.White,
    primaryContainer = MsRedDark,
    onPrimaryContainer = Color.White,
    secondary = Gray700,
    onSecondary = Color.White,
    background = Gray900,
    onBackground = TextLight,
    surface = Gray800,
    onSurface = TextLight,
    surfaceVariant = Gray700,
    onSurfaceVariant = Gray400,
    error = Color(0xFFFF6B6B),
    outline = Gray700,
    surfaceContainer = Gray800,
    surfaceContainerHigh = Gray800,
)

@Composable
fun MsTheme(content: @Composable () -> Unit) {
    // Every call reuses the same top-level scheme instance.
    MaterialTheme(colorScheme = scheme, content = content)
}
