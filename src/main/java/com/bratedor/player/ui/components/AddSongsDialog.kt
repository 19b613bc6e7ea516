/*
 * A dialog for picking songs of the library to add to a playlist. Songs already in the playlist
 * show as checked and can't be picked again; confirm hands over the picked songs in library order.
 */
package com.bratedor.player.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bratedor.player.data.Track

@Composable
fun AddSongsDialog(
    library: List<Track>,
    existingUris: Set<String>,
    onDismiss: () -> Unit,
    onConfirm: (List<Track>) -> Unit
) {
    var selected by remember { mutableStateOf(emptySet<String>()) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Añadir canciones") },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                items(library, key = { it.uri }) { track ->
                    val already = track.uri in existingUris
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !already) {
                                selected = if (track.uri in selected) selected - track.uri else selected + track.uri
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(checked = already || track.uri in selected, onCheckedChange = null, enabled = !already)
                        Column(Modifier.weight(1f).padding(start = 8.dp, top = 6.dp, bottom = 6.dp)) {
                            Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                if (already) "Ya está en la playlist" else track.artist,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(library.filter { it.uri in selected }) },
                enabled = selected.isNotEmpty()
            ) { Text("Añadir") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
