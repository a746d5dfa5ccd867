package com.selnovel.display

import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server's videos, through MainActivity against the display server stand-in. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val media = Files.createTempDirectory("media").toFile()
    private lateinit var server: Server
    private lateinit var tv: Tv

    @Before
    fun pair() {
        File("stubs/media").listFiles()!!.forEach { it.copyTo(File(media, it.name)) }
        server = Server("--host", "127.0.0.2", "--name", "Salon", "--media", media.path)
        tv = Tv()
        tv.pair(server, "Salon")
    }

    @After
    fun close() {
        tv.close()
        server.server.close()
        media.deleteRecursively()
    }

    private fun player() = tv.activity.findViewById<PlayerView>(R.id.videoView).player
    private fun playing() = player()?.currentMediaItem?.localConfiguration?.uri?.lastPathSegment
    private fun downloads() = Regex("HTTP /clip.mp4 200").findAll(server.said()).count()

    @Test
    fun aPlaylistDownloadsAndPlaysAndAFrameCommandEndsIt() {
        val cache = File(tv.activity.cacheDir, "tvmedia").apply { mkdirs() }
        val stray = File(cache, "old.mp4").apply { writeText("eski") }
        server.server.command("video clip.mp4")
        tv.until("the video") { tv.visible(R.id.videoView) && playing() != null }
        val player = player()!!
        assertTrue(playing()!!.matches(Regex("[0-9a-f]{16}\\.mp4")))
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        assertEquals(0f, player.volume)
        assertTrue(tv.statuses.toString(), tv.statuses.contains("Video indiriliyor… %100 (0,0 / 0,0 MB)"))
        assertFalse(stray.exists())
        // The same playlist again only turns the sound on.
        server.server.command("video sound clip.mp4")
        tv.until("the sound") { player.volume == 1f }
        assertSame(player, player())
        tv.until("the chip gone") { !tv.visible(R.id.statusChip) }
        server.server.command("frame")
        tv.until("frames again") { tv.showsFrame() && !tv.visible(R.id.videoView) }
        // The cached file is played again without a new download.
        server.server.command("video clip.mp4")
        tv.until("the video again") { playing() != null }
        assertEquals(1, downloads())
    }

    @Test
    fun severalFilesPlayInTurn() {
        server.server.command("video clip.mp4 clip2.mp4")
        tv.until("the first file") { playing() != null }
        val first = playing()
        assertEquals(Player.REPEAT_MODE_OFF, player()!!.repeatMode)
        assertTrue(tv.statuses.contains("Video indiriliyor (2/2)… %100 (0,0 / 0,0 MB)"))
        tv.until("the second file") { playing() != first }
        tv.until("the first file again") { playing() == first }
    }

    @Test
    fun badDownloadsShowTheirErrorAndRetry() {
        File(media, "notes.txt").writeText("bir metin")
        File(media, "short.mp4").writeBytes(ByteArray(100))
        File(media, "bad.mp4").writeBytes(ByteArray(2048))
        File(media, "bad.ogg").writeBytes(ByteArray(2048))
        for ((file, error) in listOf(
            "notes.txt" to "video yerine metin döndü (text/plain; charset=utf-8)",
            "short.mp4" to "geçersiz video dosyası (100 B)",
            "missing.mp4" to "HTTP 404",
            "bad.mp4" to "geçersiz video dosyası (2048 B)",
            "bad.ogg" to "geçersiz video dosyası (2048 B)",
        )) {
            server.server.command("video $file")
            tv.until("$file's error") { tv.status() == "Video indirilemedi ($error) · Tekrar deneniyor (1/5)" }
        }
        // A webm with its signature passes the check and goes to the player.
        File(media, "good.webm").writeBytes(byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte()) + ByteArray(2044))
        server.server.command("video good.webm")
        tv.until("the player") { playing() != null }
    }

    @Test
    fun afterFiveFailedRoundsTheDownloadGivesUp() {
        server.server.command("video missing.mp4")
        tv.until("the last error", seconds = 30) { tv.status() == "Video indirilemedi: HTTP 404" }
        assertFalse(tv.visible(R.id.spinner))
        assertTrue(tv.statuses.contains("Video indirilemedi (HTTP 404) · Tekrar deneniyor (4/5)"))
        assertEquals(5, Regex("HTTP /missing.mp4 404").findAll(server.said()).count())
    }
}
