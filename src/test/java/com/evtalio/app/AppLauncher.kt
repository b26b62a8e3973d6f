package com.evtalio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.evtalio.app.testing.FakeAndroidKeyStore
import java.io.File
import org.junit.rules.ExternalResource
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app the way Android would (Robolectric as the host: EvtaLioApp, then MainActivity),
 * lets the first screen settle, prints its visible texts and, where the graphics runtime can
 * draw (-Drobolectric.graphicsMode=NATIVE), saves it as a PNG. Not a test: run it with
 *   mvn -o -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    /** The system's part: WorkManager (its manifest initializer does not run under Robolectric). */
    @get:Rule(order = 0)
    val work = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Draws the activity and every window over it (dialogs, sheets), as the screen shows them. */
    private fun drawWindows(root: View): Bitmap {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val wmg = WindowManagerGlobal.getInstance()
        for (view in wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }.filter { it.isAttachedToWindow && it.width > 0 }) {
            val lp = view.layoutParams as? WindowManager.LayoutParams
            if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // Robolectric places no windows: a dialog is centred by its gravity here.
            val frame = Rect()
            Gravity.apply(lp?.gravity ?: Gravity.NO_GRAVITY, view.width, view.height, Rect(0, 0, root.width, root.height), 0, 0, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp-xhdpi")
    fun launch() {
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .filter { it.boundsInRoot.bottom > 0f && it.boundsInRoot.top < root.height }
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("---- ${rule.activity.javaClass.simpleName} (${root.width}x${root.height}), visible texts:")
        texts.forEach { println(it) }
        println("----")

        // Only the NATIVE graphics mode draws; the default (legacy) one fails on Compose's vectors.
        val bitmap = runCatching { drawWindows(root) }.getOrNull()
        val colors = HashSet<Int>()
        if (bitmap != null) for (x in 0 until bitmap.width step 5) for (y in 0 until bitmap.height step 5) colors.add(bitmap.getPixel(x, y))
        if (bitmap != null && colors.size > 2) {
            val file = File(System.getProperty("screenshot.dir") ?: "target/screenshots", "launch.png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved: ${file.absolutePath}")
        } else {
            println("no PNG: this graphics mode draws nothing (try -Drobolectric.graphicsMode=NATIVE)")
        }
    }
}
