/*
 * Holds the UI-facing state for the device music library, saved playlists, deletion from the
 * device, playback and updates, exposing each as a read-only flow over a private mutable one.
 * Every playlist change goes through save, which replaces the flow value and writes the whole list
 * to the store in one step. Deleting from the device takes two steps: requestDeleteTracks either
 * removes the tracks at once or remembers the URIs and emits an IntentSender. The UI then has to
 * call onDeletePermissionResult with the user's answer. Playback and update calls pass straight
 * through to PlayerManager and UpdateManager, and both are released in onCleared.
 */
package com.bratedor.player.ui

import android.app.Application
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bratedor.player.data.DeleteResult
import com.bratedor.player.data.MusicLibrary
import com.bratedor.player.data.Playlist
import com.bratedor.player.data.PlaylistStore
import com.bratedor.player.data.Track
import com.bratedor.player.playback.PlayerManager
import com.bratedor.player.playback.PlayerUiState
import com.bratedor.player.update.UpdateManager
import com.bratedor.player.update.UpdateUiState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class MusicViewModel(application: Application) : AndroidViewModel(application) {

    private val app: Application = getApplication()

    private val store = PlaylistStore(application)
    private val player = PlayerManager(application)
    private val updater = UpdateManager(application)

    /**
     * Only one batch of URIs waits for confirmation at a time, so a new request replaces an older
     * unanswered one.
     */
    private var pendingDeleteUris: List<Uri> = emptyList()
    /**
     * With no replay, an IntentSender emitted while nothing is collecting is dropped, and the
     * single extra slot lets tryEmit succeed without suspending when a collector is busy.
     */
    private val _deleteRequests = MutableSharedFlow<IntentSender>(extraBufferCapacity = 1)
    val deleteRequests: SharedFlow<IntentSender> = _deleteRequests.asSharedFlow()

    private val _library = MutableStateFlow<List<Track>>(emptyList())
    val library: StateFlow<List<Track>> = _library.asStateFlow()

    /** True once the library query has finished (even if it returned no tracks). */
    private val _libraryLoaded = MutableStateFlow(false)
    val libraryLoaded: StateFlow<Boolean> = _libraryLoaded.asStateFlow()

    /**
     * The saved playlists are read once, synchronously, while the view model is being built.
     */
    private val _playlists = MutableStateFlow(store.load())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    /**
     * tryEmit fails, and the message is lost, once four messages are waiting for a slow collector.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    val playerState: StateFlow<PlayerUiState> = player.state
    val updateState: StateFlow<UpdateUiState> = updater.state

    init {
        // Forward updater messages to the shared message stream.
        viewModelScope.launch {
            // tryEmit rather than emit, so a full message buffer drops an update message instead
            // of holding up this forwarding loop.
            updater.messages.collect { _messages.tryEmit(it) }
        }
    }

    fun checkForUpdates() = updater.check()
    fun startUpdate() = updater.startUpdate()
    fun dismissUpdate() = updater.dismiss()

    /** Loads the device music library. */
    fun loadLibrary() {
        viewModelScope.launch {
            // The query runs on the IO dispatcher, and any thrown error becomes an empty library
            // plus a user message.
            val result = runCatching { withContext(Dispatchers.IO) { MusicLibrary.query(getApplication<Application>()) } }
            if (result.isFailure) _messages.tryEmit("No se pudo leer la biblioteca de música")
            _library.value = result.getOrDefault(emptyList())
            // The library is set before this flag, so once the flag is true the library already
            // holds the result.
            _libraryLoaded.value = true
        }
    }

    /** Plays the library starting at [index]. */
    fun playLibrary(index: Int) {
        // The index refers to the library list as it stands at the moment of this call.
        player.play(_library.value, index)
    }

    /** Plays [tracks] starting at [index]. */
    fun playTracks(tracks: List<Track>, index: Int) {
        player.play(tracks, index)
    }

    // ── Playlists ────────────────────────────────────────────────────────

    /** Creates a playlist, seeding it with [initialTracks] if given. */
    fun createPlaylist(name: String, initialTracks: List<Track> = emptyList()): Playlist? {
        val clean = name.trim()
        if (clean.isEmpty()) return null
        // The match ignores case and uses the trimmed name, so " Rock " is stored as "Rock" and
        // refused if "rock" already exists.
        if (_playlists.value.any { it.name.equals(clean, ignoreCase = true) }) {
            _messages.tryEmit("Ya existe una playlist con ese nombre")
            return null
        }
        // The id is a random UUID, so a playlist keeps the same identity when it is renamed.
        val created = Playlist(UUID.randomUUID().toString(), clean, initialTracks)
        save(_playlists.value + created)
        _messages.tryEmit("Playlist \"$clean\" creada")
        return created
    }

    fun renamePlaylist(id: String, name: String): Boolean {
        val clean = name.trim()
        if (clean.isEmpty()) return false
        // The playlist being renamed is left out of the check, so changing only the case, such as
        // "rock" to "Rock", is allowed.
        if (_playlists.value.any { it.id != id && it.name.equals(clean, ignoreCase = true) }) {
            _messages.tryEmit("Ya existe una playlist con ese nombre")
            return false
        }
        save(_playlists.value.map { if (it.id == id) it.copy(name = clean) else it })
        _messages.tryEmit("Playlist renombrada")
        return true
    }

    fun deletePlaylist(id: String) {
        save(_playlists.value.filterNot { it.id == id })
        _messages.tryEmit("Playlist eliminada")
    }

    /** Adds [tracks] to playlist [playlistId], skipping duplicates. */
    fun addTracksToPlaylist(playlistId: String, tracks: List<Track>) {
        if (tracks.isEmpty()) return
        val playlist = _playlists.value.find { it.id == playlistId } ?: return
        // Duplicates are judged by URI. For example, adding B and C to a playlist holding A and B
        // adds only C and reports a single song.
        val existing = playlist.tracks.map { it.uri }.toSet()
        val fresh = tracks.filter { it.uri !in existing }
        if (fresh.isEmpty()) {
            _messages.tryEmit(
                if (tracks.size == 1) "La canción ya está en la playlist"
                else "Las canciones ya están en la playlist",
            )
            return
        }
        save(_playlists.value.map {
            if (it.id == playlistId) it.copy(tracks = it.tracks + fresh) else it
        })
        val msg = if (fresh.size == 1) "Canción añadida a \"${playlist.name}\""
        else "${fresh.size} canciones añadidas a \"${playlist.name}\""
        _messages.tryEmit(msg)
    }

    fun removeFromPlaylist(playlistId: String, trackUri: String) {
        save(_playlists.value.map {
            // Every entry with this URI is removed, and an unknown playlist id leaves the list
            // unchanged.
            if (it.id == playlistId) it.copy(tracks = it.tracks.filterNot { t -> t.uri == trackUri })
            else it
        })
    }

    // ── Eliminar de dispositivo ──────────────────────────────────────────

    /** Deletes [tracks] from the device, or emits an IntentSender the UI must
     *  launch when the user has to confirm the deletion. */
    fun requestDeleteTracks(tracks: List<Track>) {
        if (tracks.isEmpty()) return
        // The URIs are parsed from the stored strings, and removeDeleted turns them back into
        // strings to match against tracks.
        val uris = tracks.map { Uri.parse(it.uri) }
        when (val outcome = MusicLibrary.deleteTracks(app, uris)) {
            DeleteResult.Deleted -> removeDeleted(uris)
            is DeleteResult.NeedsConfirmation -> {
                // The URIs are stored before the sender is emitted, so the result callback finds
                // them.
                pendingDeleteUris = uris
                _deleteRequests.tryEmit(outcome.intentSender)
            }
            DeleteResult.Failed -> _messages.tryEmit("No se pudieron eliminar las canciones")
        }
    }

    /** Called with the result of the system delete-confirmation dialog. */
    fun onDeletePermissionResult(granted: Boolean) {
        val uris = pendingDeleteUris
        // Clearing first means a repeated callback finds nothing pending and returns.
        pendingDeleteUris = emptyList()
        if (uris.isEmpty()) return
        if (!granted) {
            _messages.tryEmit("Eliminación cancelada")
            return
        }
        // On older versions the retry may ask for confirmation again, which restarts the same
        // cycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The confirmed request already deleted the files.
            removeDeleted(uris)
        } else {
            // Older versions: retry the delete now that access was granted.
            when (val outcome = MusicLibrary.deleteTracks(app, uris)) {
                DeleteResult.Deleted -> removeDeleted(uris)
                is DeleteResult.NeedsConfirmation -> {
                    pendingDeleteUris = uris
                    _deleteRequests.tryEmit(outcome.intentSender)
                }
                DeleteResult.Failed -> _messages.tryEmit("No se pudieron eliminar las canciones")
            }
        }
    }

    private fun removeDeleted(uris: List<Uri>) {
        // Matching is done on the URI string form, the same form Track.uri holds.
        val removed = uris.map { it.toString() }.toSet()
        _library.value = _library.value.filterNot { it.uri in removed }
        val cleaned = _playlists.value.map { p ->
            p.copy(tracks = p.tracks.filterNot { it.uri in removed })
        }
        // The store is written only when some playlist actually lost a track, judged by comparing
        // the cleaned list with the current one.
        if (cleaned != _playlists.value) save(cleaned)
        // The count is the number of URIs requested, not the number of library entries found.
        val msg = if (uris.size == 1) "Canción eliminada" else "${uris.size} canciones eliminadas"
        _messages.tryEmit(msg)
    }

    private fun save(playlists: List<Playlist>) {
        // The flow is updated before the store write, and that write runs on the caller's thread.
        _playlists.value = playlists
        store.save(playlists)
    }

    // ── Playback controls ────────────────────────────────────────────────

    fun togglePlayPause() = player.togglePlayPause()
    fun next() = player.next()
    fun previous() = player.previous()
    fun toggleShuffle() = player.toggleShuffle()
    fun cycleRepeat() = player.cycleRepeat()
    fun seekTo(positionMs: Long) = player.seekTo(positionMs)

    override fun onCleared() {
        // The player and the updater are released before the base class cleanup runs.
        player.release()
        updater.release()
        super.onCleared()
    }
}
