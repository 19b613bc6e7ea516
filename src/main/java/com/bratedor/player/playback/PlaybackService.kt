/*
 * Runs music playback as a media session service so the music keeps playing outside the UI.
 * onCreate builds an ExoPlayer and wraps it in a MediaSession, and onGetSession gives that same
 * session to every controller that connects. onTaskRemoved stops the service only when nothing is
 * left to play. onDestroy releases the player and session and clears the field, so onGetSession
 * then returns null.
 */
package com.bratedor.player.playback

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import com.bratedor.player.MainActivity

class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()

        // Passing true with the audio attributes lets ExoPlayer handle audio focus itself, and the
        // noisy flag makes it pause when the audio output is unplugged.
        val exoPlayer = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        // Tapping the session's notification or controls opens MainActivity. The intent is
        // immutable, and FLAG_UPDATE_CURRENT reuses any existing PendingIntent for it.
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        mediaSession = MediaSession.Builder(this, exoPlayer)
            .setSessionActivity(sessionActivity)
            .build()

        // Un MediaController no recibe la transición cuando la misma pista vuelve a empezar, así
        // que la sesión avisa de cada repetición para que PlayerManager la cuente.
        exoPlayer.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
                    mediaSession?.broadcastCustomCommand(REPEATED, Bundle.EMPTY)
                }
            }
        })
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        // A paused player, an empty playlist or a missing session all count as idle, so the
        // service stops. Otherwise it keeps running after the task is swiped away.
        val player = mediaSession?.player

        // Si ya no hay nada sonando, liberar el servicio.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // The player is released before the session that wraps it.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    companion object {
        val REPEATED = SessionCommand("com.bratedor.player.REPEATED", Bundle.EMPTY)
    }
}
