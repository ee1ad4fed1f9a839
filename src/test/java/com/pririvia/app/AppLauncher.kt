package com.pririvia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, kept out of the normal test run (README: `-Dtest=AppLauncher`):
 * opens the launch activity, writes target/launch.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class AppLauncher {

    @Test
    fun start() {
        // launchApp runs the whole start-up, so the decor view is already laid out at the
        // configured landscape size and has a nonzero width and height.
        val screen = launchApp().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/launch.png; texts on it:")
        printTexts(screen)
    }

    private fun printTexts(view: View) {
        // Hidden views and everything under them are skipped, so only text actually on screen is
        // printed.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
