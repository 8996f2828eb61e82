/*
 * Refreshes the license, clears the busy flag, and shows a connection error only when the refresh
 * fails.
 */
package de.talsadex.tvplayer.ui

import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.license.LicenseManager

internal suspend fun refreshLicense(
    busy: MutableState<Boolean>,
    info: MutableState<String?>
) {
    val ok = LicenseManager.refresh()
    busy.value = false
    info.value = if (ok) null else "Keine Verbindung zum Server"
}
