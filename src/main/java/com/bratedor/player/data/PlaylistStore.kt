/*
 * Keeps the whole list of playlists as one JSON file in the app's private files, so they survive
 * restarts. save replaces the file; a missing file loads as no playlists.
 */
package com.bratedor.player.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class PlaylistStore(context: Context) {
    private val file = File(context.filesDir, "playlists.json")

    fun load(): List<Playlist> {
        if (!file.exists()) return emptyList()
        val playlists = JSONArray(file.readText())
        return List(playlists.length()) { i ->
            val p = playlists.getJSONObject(i)
            val tracks = p.getJSONArray("tracks")
            Playlist(p.getString("id"), p.getString("name"), List(tracks.length()) { j ->
                val t = tracks.getJSONObject(j)
                Track(t.getString("uri"), t.getString("title"), t.getString("artist"), t.getString("album"), t.getLong("durationMs"))
            })
        }
    }

    fun save(playlists: List<Playlist>) {
        val json = JSONArray(playlists.map { p ->
            JSONObject().put("id", p.id).put("name", p.name).put("tracks", JSONArray(p.tracks.map { t ->
                JSONObject().put("uri", t.uri).put("title", t.title).put("artist", t.artist)
                    .put("album", t.album).put("durationMs", t.durationMs)
            }))
        })
        file.writeText(json.toString())
    }
}
