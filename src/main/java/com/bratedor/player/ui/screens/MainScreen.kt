/*
 * The main screen: a header with the app's logo and name, then either the open playlist or two
 * tabs (songs of the device, playlists), the player bar once a track is loaded, and the dialogs
 * for naming a playlist and for an available update. Everything the user does goes to the view
 * model; the only local state is the tab, the open playlist and which name dialog is shown.
 */
package com.bratedor.player.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bratedor.player.R
import com.bratedor.player.data.Playlist
import com.bratedor.player.playback.PlayerUiState
import com.bratedor.player.ui.MusicViewModel
import com.bratedor.player.ui.components.AppIcons

@Composable
fun MainScreen(viewModel: MusicViewModel) {
    val library by viewModel.library.collectAsState()
    val libraryLoaded by viewModel.libraryLoaded.collectAsState()
    val playlists by viewModel.playlists.collectAsState()
    val playerState by viewModel.playerState.collectAsState()
    val update by viewModel.updateState.collectAsState()

    var tab by rememberSaveable { mutableIntStateOf(0) }
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<Playlist?>(null) }
    // A deleted playlist closes itself, as it is no longer found.
    val open = playlists.find { it.id == openId }

    BackHandler(enabled = open != null) { openId = null }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.logo_tecnoapac), null, Modifier.size(32.dp))
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
        }
        Box(Modifier.weight(1f)) {
            if (open != null) {
                PlaylistDetailScreen(
                    playlist = open,
                    library = library,
                    playerState = playerState,
                    onBack = { openId = null },
                    onPlayAll = { viewModel.playTracks(open.tracks, 0) },
                    onPlayTrack = { viewModel.playTracks(open.tracks, it) },
                    onRemoveTrack = { viewModel.removeFromPlaylist(open.id, it) },
                    onAddTracks = { viewModel.addTracksToPlaylist(open.id, it) },
                    onRename = { renaming = open },
                    onDelete = {
                        viewModel.deletePlaylist(open.id)
                        openId = null
                    }
                )
            } else Column {
                TabRow(selectedTabIndex = tab) {
                    Tab(tab == 0, { tab = 0 }, text = { Text("Canciones") })
                    Tab(tab == 1, { tab = 1 }, text = { Text("Playlists") })
                }
                when {
                    tab == 1 -> Column {
                        Button(onClick = { creating = true }, Modifier.padding(16.dp)) {
                            Icon(AppIcons.add, null)
                            Text("Nueva playlist")
                        }
                        if (playlists.isEmpty()) Message("Aún no tienes playlists")
                        LazyColumn {
                            items(playlists, key = { it.id }) { p ->
                                Column(Modifier.fillMaxWidth().clickable { openId = p.id }.padding(16.dp, 10.dp)) {
                                    Text(p.name, style = MaterialTheme.typography.titleMedium)
                                    Text(
                                        if (p.tracks.size == 1) "1 canción" else "${p.tracks.size} canciones",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                    !libraryLoaded -> Message("Cargando canciones…")
                    library.isEmpty() -> Message("No hay música en el dispositivo")
                    else -> LazyColumn {
                        itemsIndexed(library, key = { _, t -> t.uri }) { i, track ->
                            PlaylistTrackRow(
                                index = i,
                                track = track,
                                playerState = playerState,
                                onPlayTrack = viewModel::playLibrary,
                                onRemoveTrack = { viewModel.requestDeleteTracks(listOf(track)) },
                                removeIcon = AppIcons.delete,
                                removeLabel = "Eliminar del dispositivo"
                            )
                        }
                    }
                }
            }
        }
        PlayerBar(playerState, viewModel)
    }

    if (creating) {
        NameDialog("Nueva playlist", "", onDismiss = { creating = false }) {
            if (viewModel.createPlaylist(it) != null) creating = false
        }
    }
    renaming?.let { p ->
        NameDialog("Renombrar playlist", p.name, onDismiss = { renaming = null }) {
            if (viewModel.renamePlaylist(p.id, it)) renaming = null
        }
    }
    update.availableVersion?.let { version ->
        AlertDialog(
            onDismissRequest = viewModel::dismissUpdate,
            title = { Text("Actualización disponible") },
            text = { Text(if (update.downloading) "Descargando la versión $version…" else "Hay una nueva versión: $version") },
            confirmButton = {
                TextButton(onClick = viewModel::startUpdate, enabled = !update.downloading) { Text("Actualizar") }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissUpdate) { Text("Ahora no") } }
        )
    }
}

@Composable
private fun Message(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, label = { Text("Nombre") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(name) }) { Text("Guardar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

/** Shown once a track is loaded; every control goes through the view model. */
@Composable
private fun PlayerBar(state: PlayerUiState, viewModel: MusicViewModel) {
    val track = state.track ?: return
    val duration = state.durationMs.coerceAtLeast(1)
    Surface(tonalElevation = 3.dp) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(track.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            Slider(
                value = state.positionMs.coerceAtMost(duration).toFloat(),
                onValueChange = { viewModel.seekTo(it.toLong()) },
                valueRange = 0f..duration.toFloat()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${time(state.positionMs)} / ${time(state.durationMs)}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                IconButton(onClick = viewModel::toggleShuffle) {
                    Icon(
                        AppIcons.shuffle, "Aleatorio",
                        tint = if (state.shuffleEnabled) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                    )
                }
                IconButton(onClick = viewModel::previous) { Icon(AppIcons.previous, "Anterior") }
                IconButton(onClick = viewModel::togglePlayPause) {
                    if (state.isPlaying) Icon(AppIcons.pause, "Pausar") else Icon(AppIcons.play, "Reproducir")
                }
                IconButton(onClick = viewModel::next) { Icon(AppIcons.next, "Siguiente") }
                TextButton(onClick = viewModel::cycleRepeat) {
                    Text(if (state.repeatTotal == 0) "∞" else "${state.repeatTotal}×")
                }
            }
        }
    }
}

private fun time(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)
