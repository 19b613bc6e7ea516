/*
 * Starts the app as a user would, under Robolectric with the stand-ins of stubs/: the songs of
 * -Dmusic.dir (stubs/music by default) in the MediaStore stand-in, the feed of stubs/feed. Saves
 * what the screen shows once the library is loaded as target/start.png and prints its path.
 */
package com.bratedor.player

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val host = AppHost(File(System.getProperty("music.dir", "stubs/music")))

    @Test fun start() {
        val activity = host.launch()
        host.waitFor("la biblioteca") { host.viewModel.libraryLoaded.value }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en $png")
    }
}
