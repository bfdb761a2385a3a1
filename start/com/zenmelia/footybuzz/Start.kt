/*
 * Walks the app's start screen by screen under Robolectric with native graphics. Starting from the
 * launcher intent, run builds each activity and steps the main looper for up to five seconds until
 * that activity starts another. It then records the screen and any dialogs that activity has open.
 * The loop follows only intents aimed at this app's own package, so it ends at the first screen
 * that starts nothing or hands off elsewhere. show prints the visible texts that texts collects by
 * walking the view tree, and writes a PNG drawn from the root view.
 */
package com.zenmelia.footybuzz

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.time.Duration

/**
 * The app's start, as its host does it: Robolectric launches the manifest's launcher activity and
 * follows each activity that the app starts. For each screen it prints the texts it shows and saves
 * a PNG of it under target/screens. start/run points the settings at the stand-in server first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        // Each pass handles one screen; a null intent, from a timeout or a foreign target, stops
        // the walk.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            var next: Intent? = null
            val end = System.currentTimeMillis() + 5000
            while (next == null && System.currentTimeMillis() < end) {
                // Work such as network calls runs off the main thread, so the looper is advanced
                // and the real clock given time before the next start is checked again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
                next = shadowOf(activity).nextStartedActivity
            }
            screen++
            show("$screen-${type.simpleName}", activity.window.decorView)
            // Only dialogs still showing and owned by this activity are saved, so dialogs from
            // earlier screens are not captured twice.
            ShadowDialog.getShownDialogs().filter { it.isShowing && it.ownerActivity == activity }.forEach {
                show("$screen-${type.simpleName}-dialog", it.window!!.decorView)
            }
            intent = next?.takeIf { it.component?.packageName == app.packageName }
        }
    }

    private fun show(name: String, root: View) {
        println("== $name ==")
        texts(root).forEach { println("  $it") }
        // The bitmap takes the root's laid-out size, so a root with zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect on the file.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.path}")
    }

    /**
     * Hidden subtrees are skipped whole, and a text counts only if it is non-blank and some part
     * of it lies on screen.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() && view.getGlobalVisibleRect(Rect()) }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
