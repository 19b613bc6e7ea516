package com.bratedor.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bratedor.player.data.Track
import com.bratedor.player.playback.PlayerUiState
import com.bratedor.player.ui.components.AppIcons

/**
 * One song of a list: a tap plays position [index], the button hands over the song's URI, and the
 * song playing now is shown in the primary colour. The songs tab reuses it with its own button.
 */
@Composable
fun PlaylistTrackRow(
    index: Int,
    track: Track,
    playerState: PlayerUiState,
    onPlayTrack: (Int) -> Unit,
    onRemoveTrack: (String) -> Unit,
    removeIcon: ImageVector = AppIcons.remove,
    removeLabel: String = "Quitar de la playlist"
) {
    val current = playerState.track?.uri == track.uri
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onPlayTrack(index) }
            .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                track.title,
                color = if (current) MaterialTheme.colorScheme.primary else Color.Unspecified,
                fontWeight = if (current) FontWeight.Bold else null,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                track.artist,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1
            )
        }
        IconButton(onClick = { onRemoveTrack(track.uri) }) { Icon(removeIcon, removeLabel) }
    }
}
