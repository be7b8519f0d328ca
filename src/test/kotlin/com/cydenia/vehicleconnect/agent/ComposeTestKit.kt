/*
 * Drives Compose screens under Robolectric without the Compose test rule. roots() scans every
 * window registered with WindowManagerGlobal for Compose roots, nodes() flattens each root's
 * semantics tree, and texts() gives the strings a node can be found by. node() picks the first
 * match across roots, and tap, click and typeInto act on that match and then call idle(), so
 * recomposition settles before the next lookup. Roots are rescanned on each call, so windows
 * opened by an earlier action are found too.
 */
package com.cydenia.vehicleconnect.agent

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Minimal stand-in for androidx.compose.ui:ui-test-junit4 (not served by Maven Central):
 * finds Compose semantics nodes in every window and drives them.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
object ComposeTestKit {
    /** Lets the main looper run frames (recomposition, layout, animations) for [ms] of fake time. */
    fun idle(ms: Long = 500) {
        val looper = shadowOf(Looper.getMainLooper())
        var t = 0L
        // 500 ms runs 32 frames of 16 ms, with t reaching 512, so the fake clock can move a little
        // past ms.
        while (t < ms) { looper.idleFor(Duration.ofMillis(16)); t += 16 }
        // Lazy lists compose their items while measuring: lay out what recomposed.
        roots().forEach { it.measureAndLayoutForTest() }
        // Drains messages posted during layout without moving the clock further.
        looper.idle()
    }

    fun roots(): List<ViewRootForTest> {
        val wmg = WindowManagerGlobal.getInstance()
        return wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }.flatMap { find(it) }
    }

    /**
     * Keeps descending into a Compose root's children, so nested roots are found as well.
     */
    private fun find(v: View): List<ViewRootForTest> = buildList {
        if (v is ViewRootForTest) add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) addAll(find(v.getChildAt(i)))
    }

    fun nodes(root: ViewRootForTest): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        // Pre-order: a parent comes before its children, so node() matches the outermost node
        // carrying the text.
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }

    fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun allTexts(): List<String> = roots().flatMap { r -> nodes(r).flatMap { it.texts() } }

    fun node(text: String): Pair<ViewRootForTest, SemanticsNode> =
        roots().firstNotNullOfOrNull { r -> nodes(r).firstOrNull { text in it.texts() }?.let { r to it } }
            ?: throw AssertionError("no node with text '$text'; have ${allTexts()}")

    /** A real tap: touch events dispatched to the Compose view at the node's centre. */
    fun tap(text: String) {
        val (root, n) = node(text)
        val c = n.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        // Down and up use the same point, 50 ms apart, so the pair forms a tap with no movement.
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle()
    }

    /** A semantics click (like performSemanticsAction(OnClick)). */
    fun click(text: String) {
        val (_, n) = node(text)
        val action = n.config.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("'$text' has no OnClick")
        action()
        idle()
    }

    fun typeInto(label: String, value: String) {
        val (_, n) = node(label)
        // Throws if the node has no SetText action.
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
