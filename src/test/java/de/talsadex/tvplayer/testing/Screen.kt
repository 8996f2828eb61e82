package de.talsadex.tvplayer.testing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Reads and drives an activity's Compose content as the device runs it (real dispatchers, the
 * main looper advanced by Robolectric's clock), for flows that pass the app's own coroutines.
 */
class Screen(private val activity: Activity) {
    private fun roots(v: View): List<RootForTest> = when {
        v is RootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)

    private fun nodes(): List<SemanticsNode> = roots(activity.window.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Runs the main looper until [text] shows (real threads may be working meanwhile). */
    fun waitFor(text: String, timeoutMs: Long = 20_000): Screen {
        val end = System.currentTimeMillis() + timeoutMs
        while (texts().none { text in it }) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown; screen: ${texts()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        return this
    }

    fun click(text: String): Screen {
        val node = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }
}
