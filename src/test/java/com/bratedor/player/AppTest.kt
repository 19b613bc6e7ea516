/*
 * Runs the player app end to end under Robolectric and checks it through its Compose screen, its
 * view model, its playback service and toasts. AppHost is the outer rule: it starts the app, gives
 * access to the view model, the service, the media store, the feed and its folder, and waits on
 * conditions. The empty compose rule then finds the activity that host.launch() opens. Each test
 * first waits until the two test songs are loaded, because the UI acts on an empty library until
 * then.
 */
package com.bratedor.player

import android.app.Activity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.bratedor.player.data.MusicLibrary
import com.bratedor.player.ui.MusicViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the host is set up before the screen rule
     * and torn down after it.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun clickIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()
    /**
     * Reads the current playback state each time it is called, so waitFor conditions see fresh
     * values.
     */
    private fun playing() = host.viewModel.playerState.value

    @Test fun playsTheLibraryWithItsControls() {
        host.launch()
        host.waitFor("la biblioteca") { host.viewModel.library.value.size == 2 }
        // Cuenta las veces que Amanecer vuelve a empezar antes de que la app pase a la siguiente.
        var restarts = 0
        // The listener is added to the service's only session's player, so it sees every
        // transition the app causes.
        host.service.get().sessions.single().player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT && playing().track?.title == "Amanecer") restarts++
            }
        })
        // Each call moves the repeat mode one step; this single step is the mode that plays a
        // track twice, as the count of 2 below requires.
        host.viewModel.cycleRepeat()
        click("Amanecer")
        host.waitFor("el salto tras dos veces") { playing().track?.title == "Brisa del sur" }
        // En 2× suena dos veces: al volver a empezar por segunda vez, la app salta a la siguiente.
        assertEquals(2, restarts)
        // Repetir sin fin mantiene sonando una pista, que aquí se consume al instante.
        repeat(4) { host.viewModel.cycleRepeat() }
        click("Amanecer")
        host.waitFor("reproducción") { playing().track?.title == "Amanecer" && playing().isPlaying }
        // While a song plays, its title must appear in two nodes, not only its list row.
        assertEquals(2, compose.onAllNodesWithText("Amanecer").fetchSemanticsNodes().size)
        clickIcon("Siguiente")
        host.waitFor("la segunda canción") { playing().track?.title == "Brisa del sur" && playing().isPlaying }

        val service = host.service.get()
        // The session's activity intent must open MainActivity, so tapping the media controls
        // brings back the app.
        val sessionActivity = shadowOf(service.sessions.single().sessionActivity).savedIntent
        assertEquals(MainActivity::class.java.name, sessionActivity.component!!.className)
        // Removing the task while music plays must keep the service alive; the same call after the
        // pause must stop it, so the order of these steps matters.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        clickIcon("Pausar")
        host.waitFor("la pausa") { !playing().isPlaying }
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Each repeat label must be on screen to be clicked, and ∞ must still be shown after the
        // last click.
        for (label in listOf("∞", "1×", "2×", "3×", "5×", "10×")) click(label)
        compose.onNodeWithText("∞").assertExists()
        // El feed ofrece la versión instalada: no hay actualización.
        compose.onNodeWithText("Actualizar").assertDoesNotExist()
    }

    @Test fun managesPlaylists() {
        val activity = host.launch()
        host.waitFor("la biblioteca") { host.viewModel.library.value.size == 2 }
        click("Playlists")
        click("Nueva playlist")
        // Saving an empty name keeps the dialog open, so Guardar is still there.
        click("Guardar")
        compose.onNodeWithText("Guardar").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("Rock")
        click("Guardar")
        click("Nueva playlist")
        // With spaces around it and in lower case, the name still matches Rock, so it must be
        // rejected.
        compose.onNode(hasSetTextAction()).performTextInput(" rock ")
        click("Guardar")
        assertEquals("Ya existe una playlist con ese nombre", ShadowToast.getTextOfLatestToast())
        click("Cancelar")
        assertEquals(listOf("Rock"), host.viewModel.playlists.value.map { it.name })

        click("Rock")
        clickIcon("Añadir canciones")
        click("Amanecer")
        click("Brisa del sur")
        click("Añadir")
        compose.onNodeWithText("2 canciones").assertExists()
        click("Brisa del sur")
        host.waitFor("la canción de la playlist") { playing().track?.title == "Brisa del sur" }
        // The first row is Amanecer, so Brisa del sur is the one that stays.
        compose.onAllNodesWithContentDescription("Quitar de la playlist")[0].performClick()
        compose.onNodeWithText("1 canción").assertExists()
        clickIcon("Renombrar")
        compose.onNode(hasSetTextAction()).performTextReplacement("Jazz")
        click("Guardar")
        compose.onNodeWithText("Jazz").assertExists()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("1 canción").assertExists()
        // Una app que arranca de nuevo lee lo guardado.
        val saved = MusicViewModel(host.app).playlists.value.single()
        assertEquals("Jazz" to listOf("Brisa del sur"), saved.name to saved.tracks.map { it.title })

        click("Jazz")
        clickIcon("Volver")
        click("Jazz")
        clickIcon("Eliminar lista")
        compose.onNodeWithText("Aún no tienes playlists").assertExists()
    }

    @Test fun deletesSongsFromTheDevice() {
        val activity = host.launch()
        host.waitFor("la biblioteca") { host.viewModel.library.value.size == 2 }
        // A playlist holding both songs lets the test check that a deleted song also leaves its
        // playlists.
        host.viewModel.createPlaylist("Todo", host.viewModel.library.value)
        compose.onAllNodesWithContentDescription("Eliminar del dispositivo")[0].performClick()
        val request = shadowOf(activity).lastIntentSenderRequest
        // The rows are deleted before the OK result is delivered, so the app's new query already
        // misses Amanecer.
        host.mediaStore.allowDeleteRequest()
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        assertEquals("Canción eliminada", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Amanecer").assertDoesNotExist()
        assertEquals(listOf("Brisa del sur"), host.viewModel.playlists.value.single().tracks.map { it.title })
        assertEquals(1, MusicLibrary.query(host.app).size)

        clickIcon("Eliminar del dispositivo")
        // A cancelled request deletes nothing, so Brisa del sur stays listed.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals("Eliminación cancelada", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Brisa del sur").assertExists()
    }

    @Test fun reportsWhatCannotBeRead() {
        // The media store and the feed are closed before launch, so both reads fail and each must
        // show its own toast.
        host.mediaStore.shutdown()
        host.feed.close()
        host.launch()
        host.waitFor("los avisos") { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.showedToast("No se pudo leer la biblioteca de música"))
        assertTrue(ShadowToast.showedToast("No se pudo comprobar si hay actualizaciones"))
        compose.onNodeWithText("No hay música en el dispositivo").assertExists()
    }

    private fun launchWithNewerFeed() {
        // versionCode 2 is above the installed version, and apkUrl is relative to the feed's
        // address; app.apk does not exist yet.
        File(host.feedDir, "feed.json").writeText("""{"versionCode": 2, "versionName": "1.1", "apkUrl": "app.apk"}""")
        host.launch()
        host.waitFor("la oferta") { host.viewModel.updateState.value.availableVersion == "1.1" }
    }

    @Test fun installsANewerVersion() {
        launchWithNewerFeed()
        click("Actualizar")
        host.waitFor("el aviso") { ShadowToast.showedToast("No se pudo descargar la actualización") }
        // Only once the APK is in the feed folder can the second attempt download it and start the
        // installer.
        File(host.feedDir, "app.apk").writeText("apk")
        click("Actualizar")
        host.waitFor("el instalador") { shadowOf(host.app).peekNextStartedActivity() != null }
        val install = shadowOf(host.app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content uri whose content is the downloaded file.
        assertEquals("apk", host.app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
        compose.onNodeWithText("Actualizar").assertDoesNotExist()
    }

    @Test fun dismissesTheOffer() {
        launchWithNewerFeed()
        click("Ahora no")
        compose.onNodeWithText("Actualizar").assertDoesNotExist()
    }
}
