/*
 * Supplies two header actions for the channel list: a search toggle and a refresh button. Both act
 * only on the state holders passed in. The toggle flips searchOpen and may clear query, and the
 * refresh button bumps the reload counter, which whatever observes that counter must react to. The
 * running state is only read from refreshing, which this class never writes.
 */
package de.talsadex.tvplayer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ChannelsHeaderActions(
    private val searchOpen: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val refreshing: MutableState<Boolean>,
    private val reload: MutableIntState
) {
  @Composable
  operator fun invoke(scope: RowScope) {
      // Closing search also empties query, so reopening starts from an empty query. Opening search
      // leaves query as it was.
      IconButton(
          onClick = { searchOpen.value = !searchOpen.value; if (!searchOpen.value) query.value = "" },
          content = searchToggleIcon
      )
      // A new reload is only requested while no refresh is running.
      IconButton(
          onClick = { if (!refreshing.value) reload.intValue = reload.intValue + 1 },
          content = {
            if(refreshing.value) {
              // While refreshing is true, a small spinner replaces the icon and clicks are
              // ignored. Otherwise each click raises reload by one, for example from 3 to 4.
              CircularProgressIndicator(
                  modifier = Modifier.size(22.dp),
                  color = MsRed,
                  strokeWidth = 2.dp
              )
            } else {
              Icon(Icons.Filled.Refresh, contentDescription = "Aktualisieren", tint = Color.White)
            }
          }
      )
  }
}
