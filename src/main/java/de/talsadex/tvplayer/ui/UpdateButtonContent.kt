/*
 * Button label that reads "Installieren" once the file state holds a file, and "Jetzt
 * aktualisieren" while it is null.
 */
package de.talsadex.tvplayer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

internal class UpdateButtonContent(
    private val file: MutableState<File?>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text(if (file.value != null) "Installieren" else "Jetzt aktualisieren")
    }
}
