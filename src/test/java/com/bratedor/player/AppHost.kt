/*
 * What Android would give the app, set up for the start and the tests under Robolectric: the read
 * permission, the MediaStore stand-in with the songs of a folder, the feed stand-in (its folder is
 * feedDir, pointed at by the manifest's UPDATE_FEED_URL) and PlaybackService bound for
 * MediaController, as Robolectric binds no service by itself.
 */
package com.bratedor.player

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bratedor.player.playback.PlaybackService
import com.bratedor.player.stubs.FeedServer
import com.bratedor.player.stubs.MediaStoreStub
import com.bratedor.player.ui.MusicViewModel
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppHost(musicDir: File = File("stubs/music")) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val feedDir: File = Files.createTempDirectory("feed").toFile()
    lateinit var feed: FeedServer
    val mediaStore: MediaStoreStub = Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
        .apply { scan(musicDir) }
    lateinit var viewModel: MusicViewModel
    val service = Robolectric.buildService(PlaybackService::class.java).create()

    override fun before() {
        // The view model factory keeps the first test's Application in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        File("stubs/feed").copyRecursively(feedDir)
        feed = FeedServer(feedDir)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            .metaData.putString("com.bratedor.player.UPDATE_FEED_URL", feed.url + "feed.json")
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.get().onBind(intent),
        )
    }

    override fun after() {
        feed.close()
        service.destroy()
    }

    fun launch(): MainActivity {
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        viewModel = ViewModelProvider(activity)[MusicViewModel::class.java]
        return activity
    }

    /** Runs the main looper in small steps, with time for the player's own thread, until [done]. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(600) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        fail("No llegó: $what")
    }
}
