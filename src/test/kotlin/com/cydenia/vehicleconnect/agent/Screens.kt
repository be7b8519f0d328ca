package com.cydenia.vehicleconnect.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import com.cydenia.vehicleconnect.agent.ComposeTestKit.allTexts
import com.cydenia.vehicleconnect.agent.ComposeTestKit.idle
import com.cydenia.vehicleconnect.agent.ComposeTestKit.nodes
import com.cydenia.vehicleconnect.agent.ComposeTestKit.roots
import com.cydenia.vehicleconnect.agent.ComposeTestKit.texts
import java.io.File

/** Screenshots and waits shared by the screen tests. */
object Screens {
    /** Every window (activity, sheets, dialogs) drawn into one PNG under target/screenshots. */
    fun save(name: String): File {
        val wmg = WindowManagerGlobal.getInstance()
        val roots: List<View> = wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }
        val bitmap = Bitmap.createBitmap(roots.maxOf { it.width }, roots.maxOf { it.height }, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in roots) {
            val at = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); root.draw(canvas); canvas.restore()
        }
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), name)
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }

    /** Which of [labels] are on screen, from top to bottom. */
    fun listed(vararg labels: String): List<String> =
        roots().flatMap { root -> nodes(root).filter { n -> n.texts().any { it in labels } } }
            .sortedBy { it.positionInRoot.y }.map { n -> n.texts().first { it in labels } }

    /** Runs the main looper until [text] is on screen; the app's network calls run on real threads. */
    fun waitFor(text: String, timeoutMs: Long = 15_000) =
        until("'$text' on screen", timeoutMs) { allTexts().any { text in it } }

    /** Runs the main looper (250 ms of its time a step) until [condition] holds. */
    fun until(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("never: $what; screen has ${allTexts()}")
            idle(250)
            Thread.sleep(20)
        }
    }
}
