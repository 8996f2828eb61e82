package de.talsadex.tvplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import de.talsadex.tvplayer.testing.Screen
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.license.LicenseServerStub

/**
 * The start: runs MainActivity under Robolectric as the device would, with the licence server's
 * stand-in on 127.0.0.1. Prints what the screen shows and writes target/screenshot.png.
 * Run with `mvn -q test -Dtest=Launch` (a plain test run skips it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class Launch {
    @Test fun start() {
        LicenseServerStub().use { server ->
            System.setProperty("detv.license.url", server.url)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = Screen(activity).waitFor("Erneut versuchen")
            println("=== Screen ===\n" + screen.texts().joinToString("\n"))
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screenshot.png")
        }
    }
}
