/*
 * Side-rail entries: declaration order is the rail order, AppRoot places dividers before indexes 1
 * and 3, and label is the visible German text on each button.
 */
package de.talsadex.tvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

enum class Section(val label: String, val icon: ImageVector) {
    PLAYLISTS("Playlists", Icons.Filled.Home),
    FAVORITES("Favoriten", Icons.Filled.Star),
    RECENT("Zuletzt", Icons.Filled.DateRange),
    PARENTAL("Kindersicherung", Icons.Filled.Lock),
    SETTINGS("Einstellungen", Icons.Filled.Settings),
    INFO("Info", Icons.Filled.Info),
}
