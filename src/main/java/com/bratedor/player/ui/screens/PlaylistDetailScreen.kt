/*
 * Shows one playlist as a screen: a header with its name, track count and actions, a play-all
 * button, then either the track list or an empty-state message, plus a dialog for adding songs
 * from the library. Every change to the playlist is handed to the caller through callbacks, and
 * the screen only redraws from the new playlist it is given. The one piece of local state is
 * whether the add-songs dialog is open.
 */
package com.bratedor.player.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bratedor.player.data.Playlist
import com.bratedor.player.data.Track
import com.bratedor.player.playback.PlayerUiState
import com.bratedor.player.ui.components.AddSongsDialog
import com.bratedor.player.ui.components.AppIcons

/**
 * Back, play-all, rename and delete are wired straight to their controls, onAddTracks runs only
 * from the dialog's confirm, and onPlayTrack and onRemoveTrack are forwarded unchanged to each
 * row.
 */
@Composable
fun PlaylistDetailScreen(
    playlist: Playlist,
    library: List<Track>,
    playerState: PlayerUiState,
    onBack: () -> Unit,
    onPlayAll: () -> Unit,
    onPlayTrack: (Int) -> Unit,
    onRemoveTrack: (String) -> Unit,
    onAddTracks: (List<Track>) -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit
) {
    // Set true by the add button and reset to false both on dismiss and after a confirm, so the
    // dialog does not stay open once tracks are added.
    var showAddSongs by remember { mutableStateOf(false) }
    // Rebuilt whenever playlist.tracks changes
    val existingUris = remember(playlist.tracks) { playlist.tracks.map { it.uri }.toSet() }

    Column(Modifier.fillMaxSize()) {

        // ── Header ────────────────────────────────────────────────────────
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(AppIcons.arrowBack, "Volver")
            }
            // The weight makes this column take whatever width the four icon buttons leave, so a
            // long name is cut with an ellipsis on one line instead of pushing the buttons off
            // screen.
            Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                Text(
                    text = playlist.name,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Picks the singular only for exactly one track: 1 gives "1 canción", while 0 and
                // 3 give "0 canciones" and "3 canciones".
                Text(
                    text = if (playlist.tracks.size == 1) "1 canción"
                    else "${playlist.tracks.size} canciones",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Add songs button — only enabled when the library has tracks
            IconButton(
                onClick = { showAddSongs = true },
                enabled = library.isNotEmpty()
            ) {
                Icon(AppIcons.addPlaylist, "Añadir canciones")
            }
            IconButton(onClick = onRename) { Icon(AppIcons.edit, "Renombrar") }
            IconButton(onClick = onDelete) { Icon(AppIcons.delete, "Eliminar lista") }
        }

        // ── Play all ──────────────────────────────────────────────────────
        if (playlist.tracks.isNotEmpty()) {
            // Shown only when the playlist has tracks; onPlayAll takes no argument, so what gets
            // played is left to the caller.
            Button(
                onClick = onPlayAll,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                content = { Text("▶  Reproducir todo") }
            )
        }

        Spacer(Modifier.height(8.dp))

        // ── Track list or empty state ─────────────────────────────────────
        if (playlist.tracks.isEmpty()) {
            // Filling the size here takes the height left under the header and spacer, so the
            // message sits centered in the free area.
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(
                    Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        AppIcons.musicOff, null,
                        Modifier.size(56.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Playlist vacía",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Añade canciones con el botón superior para empezar.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // Rows are keyed by track URI so Compose keeps each row's state tied to its track
                // when tracks are removed or reordered; keys must be unique, so one URI may appear
                // only once in the list. Each row also gets its position i in playlist.tracks.
                itemsIndexed(playlist.tracks, key = { _, t -> t.uri }) { i, track ->
                    PlaylistTrackRow(
                        index         = i,
                        track         = track,
                        playerState   = playerState,
                        onPlayTrack   = onPlayTrack,
                        onRemoveTrack = onRemoveTrack
                    )
                }
            }
        }
    }

    // ── Add songs dialog ──────────────────────────────────────────────────
    if (showAddSongs) {
        // The dialog gets the whole library together with the set of URIs already in the playlist;
        // on confirm the selection goes to onAddTracks first and then the dialog closes.
        AddSongsDialog(
            library          = library,
            existingUris     = existingUris,
            onDismiss        = { showAddSongs = false },
            onConfirm        = { selected ->
                onAddTracks(selected)
                showAddSongs = false
            }
        )
    }
}
