/*
 * Sends the entered code to LicenseManager and reports the outcome through the busy and info
 * states.
 */
package de.talsadex.tvplayer.ui

import androidx.compose.runtime.MutableState
import de.talsadex.tvplayer.license.LicenseManager

internal suspend fun activateLicense(
    ctx: android.content.Context,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    info: MutableState<String?>
) {
    val (ok, msg) = LicenseManager.activate(code.value)
    busy.value = false
    // A blank message falls back to a success or failure text chosen by ok.
    info.value = msg.ifBlank { if (ok) "Freigeschaltet!" else "Aktivierung fehlgeschlagen" }
    if (ok) toast(ctx, "DE TV ist freigeschaltet")
}
