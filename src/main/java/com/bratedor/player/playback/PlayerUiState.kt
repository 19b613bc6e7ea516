package com.bratedor.player.playback

import com.bratedor.player.data.Track

/** What the player bar shows; the defaults describe an idle player with nothing loaded. */
data class PlayerUiState(
    val track: Track? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val hasNext: Boolean = false,
    val hasPrevious: Boolean = false,
    val mediaItemCount: Int = 0,
    val shuffleEnabled: Boolean = false,
    /** Plays per track, as in PlayerManager: 0 means repeat forever. */
    val repeatTotal: Int = 1,
)
