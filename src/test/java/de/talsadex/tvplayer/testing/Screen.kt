package de.talsadex.tvplayer.testing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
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

    /** All window roots, topmost (dialogs) first; else the activity's decor view. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = runCatching {
        val g = Class.forName("android.view.WindowManagerGlobal")
        (g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<View>).reversed()
    }.getOrDefault(emptyList()).ifEmpty { listOf(activity.window.decorView) }

    /** Measures and lays out each root first: no frame draws here, so lazy lists would not compose rows after a change. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> =
        windows().flatMap(::roots).onEach { it.measureAndLayoutForTest() }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    private fun byText(text: String) = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    private fun has(n: SemanticsNode, text: String) = all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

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
        byText(text).config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    fun longClick(text: String): Screen {
        byText(text).config[SemanticsActions.OnLongClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    fun descriptions(): List<String> = nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    fun clickDesc(desc: String): Screen {
        nodes().first { desc in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    /** Types [value] into the editable field that shows [hint] (placeholder or current text). */
    fun setText(hint: String, value: String): Screen {
        nodes().first { SemanticsActions.SetText in it.config && has(it, hint) }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return this
    }

    /** Types [value] into the [i]-th editable field (topmost window first), for fields without a distinct hint. */
    fun setText(i: Int, value: String): Screen {
        nodes().filter { SemanticsActions.SetText in it.config }[i].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return this
    }
}
