/*
 * The app's data: a song of the device's library, a saved playlist, and the outcome of deleting
 * songs from the device. A Track is identified everywhere by its content URI string.
 */
package com.bratedor.player.data

import android.content.IntentSender

data class Track(
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
)

data class Playlist(
    val id: String,
    val name: String,
    val tracks: List<Track>,
)

sealed class DeleteResult {
    /** The songs are gone from the device. */
    object Deleted : DeleteResult()
    /** The system must ask the user first; the UI launches [intentSender]. */
    data class NeedsConfirmation(val intentSender: IntentSender) : DeleteResult()
    object Failed : DeleteResult()
}
