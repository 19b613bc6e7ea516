/*
 * Stand-in for the web server of the release feed: serves the files of a folder (the feed and the
 * APK) over HTTP on 127.0.0.1, on a free port. The start and the tests point UpdateManager at it.
 */
package com.bratedor.player.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class FeedServer(private val dir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val file = File(dir, it.requestURI.path)
                if (file.isFile) {
                    val body = file.readBytes()
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                } else {
                    it.sendResponseHeaders(404, -1)
                }
            }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}
