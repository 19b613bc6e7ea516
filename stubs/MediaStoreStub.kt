/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric lacks.
 * Audio rows live in an in-memory SQLite table with MediaStore's column names and _data, the file.
 * scan adds a folder's files the way the media scanner would: "Artist - Title.wav", the folder as
 * album, the length from the WAV header. It answers query, delete, openFile (ExoPlayer reads the
 * file through it) and the call that MediaStore.createDeleteRequest makes; allowDeleteRequest is
 * the user allowing that request in the system's dialog. The start and the tests register it.
 */
package com.bratedor.player.stubs

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private var deleteRequest: List<Uri> = emptyList()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, " +
                "album TEXT, duration INTEGER, is_music INTEGER DEFAULT 1)",
        )
        return true
    }

    fun scan(dir: File) {
        dir.listFiles { f -> f.name.endsWith(".wav") }!!.sorted().forEach { f ->
            val header = ByteBuffer.wrap(f.inputStream().use { it.readNBytes(44) }).order(ByteOrder.LITTLE_ENDIAN)
            val byteRate = header.getInt(28)
            val (artist, title) = f.nameWithoutExtension.split(" - ", limit = 2)
            db.insert("audio", null, ContentValues().apply {
                put("_data", f.absolutePath)
                put("title", title)
                put("artist", artist)
                put("album", dir.name)
                put("duration", (f.length() - 44) * 1000 / byteRate)
            })
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        onRows(uri, selection, args) { where, whereArgs -> db.query("audio", projection, where, whereArgs, null, null, sortOrder) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        onRows(uri, selection, args) { where, whereArgs -> db.delete("audio", where, whereArgs) }

    /** An item's uri (…/audio/media/<id>) narrows the selection to its row. */
    private fun <T> onRows(uri: Uri, selection: String?, args: Array<String>?, run: (String?, Array<String>?) -> T): T {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return run(selection, args)
        val where = listOfNotNull("_id = ?", selection?.let { "($it)" }).joinToString(" AND ")
        return run(where, arrayOf(id.toString()) + args.orEmpty())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf("_data"), null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else throw FileNotFoundException(uri.toString())
        }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        val clip = extras!!.getParcelable("clip_data", ClipData::class.java)!!
        deleteRequest = List(clip.itemCount) { clip.getItemAt(it).uri }
        val dialog = Intent("com.bratedor.player.stubs.DELETE_REQUEST").apply { clipData = clip }
        return Bundle().apply { putParcelable("result", PendingIntent.getActivity(context, 0, dialog, PendingIntent.FLAG_IMMUTABLE)) }
    }

    fun allowDeleteRequest() {
        deleteRequest.forEach { delete(it, null, null) }
        deleteRequest = emptyList()
    }

    override fun shutdown() = db.close()
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0
}
