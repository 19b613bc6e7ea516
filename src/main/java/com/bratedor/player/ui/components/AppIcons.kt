package com.bratedor.player.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MusicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's icons, from the material icon sets, in one place. */
object AppIcons {
    val arrowBack: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
    val addPlaylist: ImageVector = Icons.AutoMirrored.Filled.PlaylistAdd
    val add: ImageVector = Icons.Filled.Add
    val edit: ImageVector = Icons.Filled.Edit
    val delete: ImageVector = Icons.Filled.Delete
    val remove: ImageVector = Icons.Filled.Close
    val musicOff: ImageVector = Icons.Filled.MusicOff
    val play: ImageVector = Icons.Filled.PlayArrow
    val pause: ImageVector = Icons.Filled.Pause
    val previous: ImageVector = Icons.Filled.SkipPrevious
    val next: ImageVector = Icons.Filled.SkipNext
    val shuffle: ImageVector = Icons.Filled.Shuffle
}
