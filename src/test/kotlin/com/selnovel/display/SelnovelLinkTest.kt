package com.selnovel.display

import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SelnovelLinkTest {
    @Test
    fun beaconsAreParsedAndAnythingElseIsNot() {
        val beacon = SelnovelLink.parseBeacon("MDSP1 id=s1 port=47211 name=Salon Ekranı\n", "10.0.0.5")!!
        assertEquals(SelnovelLink.Beacon("Salon Ekranı", 47211, "s1", "10.0.0.5", "s1", 1), beacon)
        assertTrue(beacon.matches("s1"))
        assertFalse(beacon.matches("") || beacon.matches(null) || beacon.matches("s2"))
        assertEquals("10.0.0.5", SelnovelLink.parseBeacon("MDSP1 id=s1 port=47211", "10.0.0.5")!!.name)
        for (text in listOf("MDSP1?", "MDSP1 port=47211 name=X", "MDSP1 id=s1 port=0 name=X", "MDSP1 id=s1 name=X", "hello")) {
            assertNull(text, SelnovelLink.parseBeacon(text, "10.0.0.5"))
        }
    }

    @Test
    fun controlPayloadsAreToldFromFrames() {
        assertTrue(SelnovelLink.isControl("MDSC{\"mode\":\"frame\"}".toByteArray()))
        assertFalse(SelnovelLink.isControl(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 0)))
        assertFalse(SelnovelLink.isControl("MDS".toByteArray()))
    }

    @Test
    fun repliesAndTheFrameStreamEndWithTheServer() {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader()
                val output = DataOutputStream(socket.getOutputStream())
                assertEquals("HELLO width=1920 height=1080 name=Salon TV", input.readLine())
                output.write("WELCOME MDSP1 1920 1080 m1 s1\r\n".toByteArray())
                for (payload in listOf(byteArrayOf(1, 2, 3), ByteArray(0), byteArrayOf(4))) {
                    output.writeInt(payload.size)
                    output.write(payload)
                }
            }
        }
        val session = SelnovelLink.connect("127.0.0.1", server.localPort)
        assertEquals("WELCOME MDSP1 1920 1080 m1 s1", session.hello(1920, 1080, "Salon TV"))
        val payloads = ArrayList<ByteArray>()
        session.frames({ payloads += it }, { false })
        assertEquals(2, payloads.size)
        assertArrayEquals(byteArrayOf(4), payloads[1])
        session.close()
        server.close()
    }
}
