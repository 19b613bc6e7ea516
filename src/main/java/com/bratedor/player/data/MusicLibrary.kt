/*
 * Reads the device's music from MediaStore and deletes songs from the device. From Android 11 the
 * system must confirm every delete, so deleteTracks hands back the request's IntentSender; on
 * Android 10 a delete of another app's file throws RecoverableSecurityException, whose action asks
 * the user; below that the delete runs directly.
 */
package com.bratedor.player.data

import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

object MusicLibrary {
    private val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

    fun query(context: Context): List<Track> {
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
        )
        // Solo música: sin tonos, alarmas ni notas de voz.
        val cursor = context.contentResolver.query(
            collection, projection, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null,
            "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC",
        )
        // A null cursor means the provider could not be reached, which the caller reports.
        return checkNotNull(cursor) { "MediaStore no respondió" }.use { c ->
            List(c.count) {
                c.moveToNext()
                Track(
                    uri = ContentUris.withAppendedId(collection, c.getLong(0)).toString(),
                    title = c.getString(1)?.ifBlank { null } ?: "Sin título",
                    artist = c.getString(2)?.takeUnless { it.isBlank() || it == MediaStore.UNKNOWN_STRING }
                        ?: "Artista desconocido",
                    album = c.getString(3).orEmpty(),
                    durationMs = c.getLong(4),
                )
            }
        }
    }

    fun deleteTracks(context: Context, uris: List<Uri>): DeleteResult {
        val resolver = context.contentResolver
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                DeleteResult.NeedsConfirmation(MediaStore.createDeleteRequest(resolver, uris).intentSender)
            } else {
                uris.forEach { resolver.delete(it, null, null) }
                DeleteResult.Deleted
            }
        } catch (e: Exception) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && e is RecoverableSecurityException) {
                DeleteResult.NeedsConfirmation(e.userAction.actionIntent.intentSender)
            } else {
                DeleteResult.Failed
            }
        }
    }
}
