package de.talsadex.tvplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.talsadex.tvplayer.data.Repo
import de.talsadex.tvplayer.license.LicenseManager
import de.talsadex.tvplayer.ui.MsTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both singletons are set up before setContent, so the first composition runs after they
        // are initialised.
        Repo.init(applicationContext)
        LicenseManager.init(applicationContext)
        setContent {
            MsTheme {
                LicenseGate {
                    // finish() is passed in so the root can close this activity.
                    AppRoot({ finish() })
                }
            }
        }
    }
}
