/*
 * Gives the UI a single object that controls playback in PlaybackService through an asynchronously
 * connected MediaController. A play request made before the connection is ready is held and
 * replayed once it connects. UI state is published as a StateFlow, refreshed by player events
 * (syncState) and by a 500 ms polling loop for the position. A per-track repeat count is built on
 * Media3's REPEAT_MODE_ONE by counting, in the listener, the repeats that PlaybackService reports
 * (a controller gets no transition when the same item starts again). All controller access
 * happens on the main thread, through the main executor and Dispatchers.Main.
 */
package com.bratedor.player.playback

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.bratedor.player.data.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PlayerManager(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Main dispatcher keeps the polling loop on the same thread as the controller callbacks;
     * release cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    private var future: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private var pollJob: Job? = null
    /**
     * Only the latest request made before the connection is kept; a later play call overwrites it.
     */
    private var pendingPlay: Pair<List<Track>, Int>? = null

    /**
     * Same order as the items given to the controller, so syncState can look up the original Track
     * by currentMediaItemIndex.
     */
    private var queue: List<Track> = emptyList()
    private var shuffleEnabled = false
    /**
     * Number of plays per track taken from cycleRepeat's steps; 0 means repeat forever.
     */
    private var repeatTotal = 1
    /**
     * Counts plays of the current track, starting at 1 for the first play.
     */
    private var playsDone = 1

    private val listener = object : Player.Listener {
        // Any batch of player events republishes the full state.
        override fun onEvents(player: Player, events: Player.Events) = syncState()

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            when (reason) {
                // La pista se repitió: cuenta una reproducción más.
                Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> {
                    // Each repeat transition adds one to playsDone; with repeatTotal 3, the third
                    // repeat brings it to 4, after three full plays, and the code moves on.
                    if (repeatTotal <= 0) return // repetir indefinidamente
                    playsDone += 1
                    if (playsDone <= repeatTotal) return
                    val c = controller ?: return
                    // Terminó el ciclo: apagar la repetición de Media3 antes de saltar.
                    c.repeatMode = Player.REPEAT_MODE_OFF
                    playsDone = 1
                    if (c.hasNextMediaItem()) c.seekToNextMediaItem() else c.pause()
                }
                // Cambio de pista: reinicia el conteo.
                Player.MEDIA_ITEM_TRANSITION_REASON_AUTO,
                Player.MEDIA_ITEM_TRANSITION_REASON_SEEK,
                Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED,
                -> {
                    // Reapplying here restores REPEAT_MODE_ONE after next, previous or the repeat
                    // branch switched it off.
                    playsDone = 1
                    applyRepeatMode()
                }
            }
        }
    }

    /**
     * Connecting at construction makes it likely the controller is ready by the first play call.
     */
    init { connect() }

    fun connect() {
        // Ensures at most one controller or in-flight connection exists.
        if (controller != null || future != null) return
        val token = SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java))
        val f = MediaController.Builder(appContext, token)
            .setListener(object : MediaController.Listener {
                // PlaybackService avisa de cada repetición de la pista, que el controlador no ve.
                override fun onCustomCommand(
                    controller: MediaController,
                    command: SessionCommand,
                    args: Bundle,
                ): ListenableFuture<SessionResult> {
                    if (command == PlaybackService.REPEATED) {
                        listener.onMediaItemTransition(controller.currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT)
                    }
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }
            })
            .buildAsync()
        future = f
        f.addListener({
            future = null
            // On failure the future is already cleared and pendingPlay is kept, so a later connect
            // or play retries and still replays it.
            val c = runCatching { f.get() }.getOrNull() ?: return@addListener
            controller = c
            c.addListener(listener)
            // Pushes the locally held shuffle and repeat settings onto the new controller.
            c.shuffleModeEnabled = shuffleEnabled
            applyRepeatMode()
            syncState()
            startPolling()
            pendingPlay?.let { (tracks, start) ->
                pendingPlay = null
                startPlayback(c, tracks, start)
            }
        }, ContextCompat.getMainExecutor(appContext))
    }

    fun play(tracks: List<Track>, startIndex: Int) {
        if (tracks.isEmpty()) return
        // For example, with 3 tracks, startIndex 7 becomes 2 and -1 becomes 0.
        val index = startIndex.coerceIn(0, tracks.lastIndex)
        val c = controller
        if (c == null) {
            pendingPlay = tracks to index
            connect()
            return
        }
        startPlayback(c, tracks, index)
    }

    private fun startPlayback(c: MediaController, tracks: List<Track>, startIndex: Int) {
        queue = tracks
        // A new queue always starts unshuffled; the state picks this up through syncState reading
        // the controller.
        shuffleEnabled = false
        playsDone = 1
        c.shuffleModeEnabled = false
        val items = tracks.map { it.toMediaItem() }
        // Playback starts at position 0 of the chosen item.
        c.setMediaItems(items, startIndex, 0L)
        applyRepeatMode()
        c.prepare()
        c.play()
        syncState()
    }

    // ---- Controles ----

    fun toggleShuffle() {
        shuffleEnabled = !shuffleEnabled
        // Without a controller only the flag changes; connect applies it later, unless
        // startPlayback resets it first.
        controller?.shuffleModeEnabled = shuffleEnabled
        _state.update { it.copy(shuffleEnabled = shuffleEnabled) }
    }

    // Número de reproducciones por pista: 1×→2×→3×→5×→10×→infinita→1×.
    fun cycleRepeat() {
        val steps = listOf(1, 2, 3, 5, 10, 0)
        // For example, 5 is at index 3, so the next value is 10; 0 is at index 5, and (5+1)%6
        // wraps to 1. A value not in the list gives index -1 and falls back to 1.
        val idx = steps.indexOf(repeatTotal)
        repeatTotal = steps[(idx + 1) % steps.size]
        playsDone = 1
        applyRepeatMode()
        _state.update { it.copy(repeatTotal = repeatTotal) }
    }

    // Repetición de Media3: OFF solo en 1×; en n× o infinita, REPEAT_MODE_ONE.
    private fun applyRepeatMode() {
        val c = controller ?: return
        // 0 (endless) and 2 to 10 give REPEAT_MODE_ONE; only 1 gives OFF.
        c.repeatMode = if (repeatTotal != 0 && repeatTotal <= 1) Player.REPEAT_MODE_OFF
        else Player.REPEAT_MODE_ONE
    }

    fun togglePlayPause() {
        val c = controller ?: return
        if (c.isPlaying) {
            c.pause()
        } else {
            // Al terminar la cola, volver al inicio para poder reanudar.
            if (c.playbackState == Player.STATE_ENDED) c.seekTo(0L)
            // Play is skipped on an empty playlist.
            if (c.mediaItemCount > 0) c.play()
        }
    }

    fun next() {
        val c = controller ?: return
        // Saltar siempre, también con la repetición de pista activa.
        val repeatOne = c.repeatMode == Player.REPEAT_MODE_ONE
        // REPEAT_MODE_ONE is turned off for the jump and restored afterwards only if it was on.
        if (repeatOne) c.repeatMode = Player.REPEAT_MODE_OFF
        if (c.hasNextMediaItem()) {
            c.seekToNextMediaItem()
        } else if (c.mediaItemCount > 0) {
            // From the last item, it wraps to the first item at position 0.
            c.seekTo(0, 0L) // al final, vuelve al principio
        }
        playsDone = 1
        if (repeatOne) applyRepeatMode()
    }

    fun previous() {
        val c = controller ?: return
        // Past 3 s the current track restarts. For example, at 4,200 ms it restarts; at 2,000 ms
        // it goes to the previous item, or restarts on the first one.
        if (c.currentPosition > 3_000) {
            c.seekTo(0)
            playsDone = 1
            return
        }
        val repeatOne = c.repeatMode == Player.REPEAT_MODE_ONE
        if (repeatOne) c.repeatMode = Player.REPEAT_MODE_OFF
        if (c.hasPreviousMediaItem()) c.seekToPreviousMediaItem() else c.seekTo(0)
        playsDone = 1
        if (repeatOne) applyRepeatMode()
    }

    fun seekTo(positionMs: Long) {
        controller?.seekTo(positionMs.coerceAtLeast(0))
        // State is updated at once so the progress bar doesn't wait for the next poll.
        _state.update { it.copy(positionMs = positionMs.coerceAtLeast(0)) }
    }

    fun release() {
        // Stops polling, detaches the listener, releases the controller and any pending
        // connection, then cancels the scope.
        pollJob?.cancel()
        pollJob = null
        controller?.let {
            it.removeListener(listener)
            it.release()
        }
        controller = null
        future?.let { MediaController.releaseFuture(it) }
        future = null
        scope.cancel()
    }

    /** Mantiene la posición de la barra de progreso actualizada durante la reproducción. */
    private fun startPolling() {
        // Cancelling first ensures only one polling loop runs after each connection.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                // The loop ends once release clears the controller.
                val c = controller ?: break
                _state.update {
                    it.copy(
                        isPlaying = c.isPlaying,
                        positionMs = c.currentPosition.coerceAtLeast(0),
                        durationMs = if (c.duration > 0) c.duration else it.durationMs,
                        hasNext = c.hasNextMediaItem(),
                        hasPrevious = c.hasPreviousMediaItem(),
                    )
                }
                delay(500)
            }
        }
    }

    private fun syncState() {
        val c = controller ?: return
        val index = c.currentMediaItemIndex
        // Conservar el Track original de la cola para no perder metadatos.
        val track = queue.getOrNull(index) ?: c.currentMediaItem?.toTrack()
        _state.update {
            it.copy(
                track = track,
                isPlaying = c.isPlaying,
                positionMs = c.currentPosition.coerceAtLeast(0),
                durationMs = if (c.duration > 0) c.duration else (track?.durationMs ?: 0),
                hasNext = c.hasNextMediaItem(),
                hasPrevious = c.hasPreviousMediaItem(),
                mediaItemCount = c.mediaItemCount,
                shuffleEnabled = c.shuffleModeEnabled,
                repeatTotal = repeatTotal,
            )
        }
    }

    /**
     * The URI is also used as mediaId, so toTrack can recover it.
     */
    private fun Track.toMediaItem(): MediaItem =
        MediaItem.Builder()
            .setMediaId(uri)
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setAlbumTitle(album)
                    .build(),
            )
            .build()

    /**
     * Builds a Track with placeholder title and artist; duration is 0 because the MediaItem does
     * not carry it.
     */
    private fun MediaItem.toTrack(): Track {
        return Track(
            uri = mediaId,
            title = mediaMetadata.title?.toString().orEmpty().ifBlank { "Sin título" },
            artist = mediaMetadata.artist?.toString().orEmpty().ifBlank { "Artista desconocido" },
            album = mediaMetadata.albumTitle?.toString().orEmpty(),
            durationMs = 0,
        )
    }
}
