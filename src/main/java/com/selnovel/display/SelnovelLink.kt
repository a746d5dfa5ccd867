/*
 * The TV's side of the display protocol, version 1 (MDSP1). The display server stand-in in stubs/
 * speaks the same format:
 *
 * Discovery, UDP 47210. The TV sends "MDSP1?". A server answers, and also announces itself, with one
 * line "MDSP1 id=<serverId> port=<tcpPort> name=<name>"; the name runs to the end of the line.
 *
 * Session, TCP 47211. The TV sends one UTF-8 line for each request and reads one reply line:
 *   PAIR client=<clientId> repair=<0|1> name=<tvName>   -> PENDING | DENIED | PAIRED <key> <serverId>
 *   BIND token=<key> monitor=<monitorKey|NEW> mirror=<0|1> -> OK [<monitorKey>] | TAKEN | WAIT
 *   HELLO width=<w> height=<h> name=<tvName>            -> WELCOME MDSP1 <w> <h> <monitorKey> <serverId> | FULL
 * After WELCOME the server sends payloads, each a 4-byte big-endian length and that many bytes:
 * a JPEG frame, or a control payload ("MDSC", then UTF-8 JSON). A zero length is a keep-alive.
 *
 * Videos, HTTP 47212: GET of the path that a control payload names.
 */
package com.selnovel.display

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

object SelnovelLink {
    private val CONTROL = "MDSC".toByteArray(Charsets.US_ASCII)

    /**
     * One server as discovery sees it. serverId is the id the server pairs under; stableId keys it
     * in the list. version is the protocol version of the beacon.
     */
    data class Beacon(
        val name: String,
        val port: Int,
        val serverId: String,
        val host: String,
        val stableId: String,
        val version: Int,
    ) {
        // An empty or missing id names no server.
        fun matches(id: String?): Boolean = !id.isNullOrEmpty() && (id == serverId || id == stableId)
    }

    /** Opens the server's TCP port; replies that take more than 10 s end the session. */
    fun connect(host: String, port: Int): Session {
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), 5_000)
            socket.soTimeout = 10_000
            socket.tcpNoDelay = true
        } catch (e: Exception) {
            socket.close()
            throw e
        }
        return Session(socket)
    }

    /** A server's beacon line, or null for anything else (the probe included). */
    fun parseBeacon(text: String, host: String): Beacon? {
        val line = text.trim()
        if (!line.startsWith("MDSP1 ")) return null
        val fields = fields(line.removePrefix("MDSP1 "))
        val id = fields["id"].orEmpty()
        val port = fields["port"]?.toIntOrNull() ?: return null
        if (id.isEmpty() || port !in 1..65535) return null
        return Beacon(fields["name"].orEmpty().ifEmpty { host }, port, id, host, id, 1)
    }

    /** A control payload starts with the four bytes "MDSC"; a JPEG starts with FF D8. */
    fun isControl(payload: ByteArray): Boolean =
        payload.size >= 4 && (0 until 4).all { payload[it] == CONTROL[it] }

    // "a=1 b=2 name=rest of line": name, always last, may hold spaces.
    private fun fields(text: String): Map<String, String> {
        val head = if (text.startsWith("name=")) "" else text.substringBefore(" name=")
        val out = head.split(' ').mapNotNull { word ->
            word.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }.toMap(HashMap())
        if (head.length < text.length) out["name"] = text.substring(head.length).trim().removePrefix("name=").trim()
        return out
    }

    class Session internal constructor(private val socket: Socket) {
        private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        private val output = socket.getOutputStream()
        private var silenceLimit = 0L

        fun pair(clientId: String, name: String, repair: Boolean): String =
            request("PAIR client=$clientId repair=${if (repair) 1 else 0} name=$name")

        fun bind(token: String, key: String, mirror: Boolean): String =
            request("BIND token=$token monitor=$key mirror=${if (mirror) 1 else 0}")

        fun hello(width: Int, height: Int, name: String): String =
            request("HELLO width=$width height=$height name=$name")

        /** From now on a server silent for 15 s, keep-alives included, ends the frame stream. */
        fun armTimeout() {
            silenceLimit = 15_000
        }

        /**
         * Hands each payload to onPayload until the server closes the stream or shouldStop() is
         * true, which is checked at least every half second.
         */
        fun frames(onPayload: (ByteArray) -> Unit, shouldStop: () -> Boolean) {
            var heard = System.currentTimeMillis()
            while (!shouldStop()) {
                socket.soTimeout = 500
                val first = try {
                    input.read()
                } catch (_: SocketTimeoutException) {
                    if (silenceLimit > 0 && System.currentTimeMillis() - heard > silenceLimit) {
                        throw SocketTimeoutException("sunucu yanıt vermiyor")
                    }
                    continue
                }
                if (first < 0) return
                socket.soTimeout = 10_000
                val length = (first shl 24) or (input.readUnsignedByte() shl 16) or
                    (input.readUnsignedByte() shl 8) or input.readUnsignedByte()
                heard = System.currentTimeMillis()
                if (length == 0) continue
                val payload = ByteArray(length)
                input.readFully(payload)
                onPayload(payload)
            }
        }

        fun close() {
            runCatching { socket.close() }
        }

        private fun request(line: String): String {
            output.write("$line\n".toByteArray(Charsets.UTF_8))
            output.flush()
            val reply = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) throw EOFException("sunucu bağlantıyı kapattı")
                if (b == '\n'.code) break
                reply.write(b)
            }
            return reply.toString("UTF-8").trimEnd('\r')
        }
    }
}
