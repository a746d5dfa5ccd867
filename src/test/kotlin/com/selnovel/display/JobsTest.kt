package com.selnovel.display

import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.widget.ImageView
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread
import com.selnovel.display.stubs.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The network jobs, through MainActivity against the display server stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = ArrayList<Server>()
    private val tvs = ArrayList<Tv>()

    @Before
    fun keystore() {
        AndroidKeyStoreStandIn.install()
    }

    @After
    fun close() {
        tvs.forEach { it.close() }
        servers.forEach { it.server.close() }
    }

    private fun server(vararg args: String) = Server(*args).also { servers += it }
    private fun tv() = Tv().also { tvs += it }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun listsBothServersAndPairsWithThePickedOne() {
        server("--host", "127.0.0.2", "--name", "Salon", "--id", "s1")
        val kitchen = server("--host", "127.0.0.3", "--name", "Mutfak", "--id", "s2")
        val tv = tv()
        val ready = tv.string(R.string.state_ready)
        tv.until("both servers") {
            tv.entries().containsAll(listOf("Mutfak\n127.0.0.3  ·  $ready", "Salon\n127.0.0.2  ·  $ready"))
        }
        tv.press("Mutfak\n")
        tv.until("the wait screen") {
            tv.status() == tv.string(R.string.approve) && tv.entries().contains(tv.string(R.string.change_server))
        }
        kitchen.server.command("approve")
        tv.until("frames") { tv.showsFrame() }
        assertEquals("s2", PairStore.savedId(app))
        assertEquals("127.0.0.3", PairStore.savedHost(app))
        // The token is stored sealed and opens again.
        val sealed = app.getSharedPreferences("selnovel_display", 0).getString("tok.s2", null)!!
        assertTrue(sealed.startsWith("gcm:"))
        assertEquals(32, PairStore.token(app, "s2")!!.length)
        assertTrue(kitchen.said().contains("bağlandı: ekran m1"))
        // The next frame is decoded into another bitmap than the one on screen.
        fun shown() = (tv.activity.findViewById<ImageView>(R.id.frame).drawable as BitmapDrawable).bitmap
        val first = shown()
        tv.until("the next frame") { shown() !== first }
        // The stream drops with the server.
        kitchen.server.close()
        tv.until("the dropped status") { tv.status() == tv.string(R.string.dropped) }
    }

    @Test
    fun aDeniedTvGoesBackToTheList() {
        val salon = server("--host", "127.0.0.2", "--name", "Salon")
        val tv = tv()
        tv.pick("Salon")
        salon.server.command("deny")
        tv.until("the list") { tv.status() == tv.string(R.string.pick) }
        assertNull(PairStore.savedId(app))
    }

    @Test
    fun changeServerLeavesTheWaitScreen() {
        server("--host", "127.0.0.2", "--name", "Salon")
        val tv = tv()
        tv.pick("Salon")
        tv.until("the wait screen") { tv.entries().contains(tv.string(R.string.change_server)) }
        tv.press(tv.string(R.string.change_server))
        tv.until("the list") { tv.status() == tv.string(R.string.pick) && tv.entries().any { it.startsWith("Salon\n") } }
    }

    @Test
    fun aFullServerAndATakenKey() {
        val salon = server("--host", "127.0.0.2", "--name", "Salon", "--id", "s1", "--screens", "1")
        // Another TV holds the only screen under key m1.
        val other = SelnovelLink.connect("127.0.0.2", 47211)
        assertEquals("PENDING", other.pair("other", "Diğer TV", false))
        salon.server.command("approve")
        val token = other.pair("other", "Diğer TV", false).split(" ")[1]
        assertEquals("OK m1", other.bind(token, "NEW", false))
        assertTrue(other.hello(1280, 720, "Diğer TV").startsWith("WELCOME"))
        // This TV asks for the same key: TAKEN, so it binds a new one, and then finds the server full.
        PairStore.saveMonitor(app, "s1", "m1", false)
        val tv = tv()
        tv.pick("Salon")
        salon.server.command("approve")
        tv.until("the full status") { tv.status() == tv.string(R.string.full) && !tv.visible(R.id.spinner) }
        assertEquals("m2", PairStore.monitorKey(app, "s1"))
        other.close()
    }

    @Test
    fun connectsByTypedAddressAndNotWithAnEmptyHost() {
        // Its beacons go elsewhere and the probe is not pointed at it: only the typed address finds it.
        val hidden = server("--host", "127.0.0.3", "--name", "Gizli", "--tv", "127.0.0.9")
        val tv = tv()
        tv.until("the list") { tv.status() == tv.string(R.string.pick) }
        tv.press(tv.string(R.string.add_ip))
        tv.answerDialog("", "47211")
        tv.press(tv.string(R.string.add_ip))
        tv.answerDialog("127.0.0.3", "47211")
        tv.until("the approve status") { tv.status() == tv.string(R.string.approve) }
        assertEquals(1, Regex("eşleşmek istiyor").findAll(hidden.said()).count())
        hidden.server.command("approve")
        tv.until("frames") { tv.showsFrame() }
    }

    @Test
    fun aRestartedTvReturnsToItsServerByBeaconOrByLastAddress() {
        val salon = server("--host", "127.0.0.2", "--name", "Salon", "--id", "s1")
        tv().pair(salon, "Salon")
        tvs.removeAt(0).close()
        // A stale address: only the beacon leads back.
        PairStore.saveServer(app, "s1", "127.0.0.7", 47211, "Salon")
        val again = tv()
        again.until("frames by beacon") { again.showsFrame() }
        assertEquals("127.0.0.2", PairStore.savedHost(app))
        tvs.removeAt(0).close()
        salon.server.close()
        PairStore.clearPair(app)
        // No beacon reaches the TV: the last address does.
        val quiet = server("--host", "127.0.0.3", "--name", "Sessiz", "--id", "s3", "--tv", "127.0.0.9")
        val third = tv()
        third.until("the list") { third.status() == third.string(R.string.pick) }
        third.press(third.string(R.string.add_ip))
        third.answerDialog("127.0.0.3", "47211")
        third.until("the approve status") { third.status() == third.string(R.string.approve) }
        quiet.server.command("approve")
        third.until("frames") { third.showsFrame() }
        tvs.removeAt(0).close()
        val last = tv()
        last.until("frames by last address") { last.showsFrame() }
    }

    @Test
    fun leavesWithBackOrMenuAndComesBack() {
        val salon = server("--host", "127.0.0.2", "--name", "Salon", "--id", "s1")
        val tv = tv()
        tv.pair(salon, "Salon")
        tv.key(KeyEvent.KEYCODE_BACK)
        tv.until("the list with back_saved") {
            tv.status() == tv.string(R.string.pick) && tv.entries().contains(tv.string(R.string.back_saved)) &&
                tv.entries().any { it.endsWith(tv.string(R.string.state_saved)) }
        }
        tv.press(tv.string(R.string.back_saved))
        tv.until("frames again") { tv.showsFrame() }
        tv.key(KeyEvent.KEYCODE_MENU)
        tv.until("the list") { tv.status() == tv.string(R.string.pick) }
    }

    @Test
    fun aRenameReachesTheServerOnTheNextSession() {
        val salon = server("--host", "127.0.0.2", "--name", "Salon", "--id", "s1")
        val tv = tv()
        tv.pair(salon, "Salon")
        tv.activity.findViewById<android.view.View>(R.id.rename).performClick()
        tv.idle()
        tv.answerDialog("Lobi")
        val name = "Lobi " + PairStore.clientId(app).takeLast(4)
        assertEquals(name, tv.text(R.id.deviceName))
        tv.until("the new name at the server") { salon.said().contains("TV $name bağlandı") }
    }

    @Test
    fun sessionAndBindRepliesAsCoded() {
        // A scripted server: one list of replies for each connection, in turn.
        val scripts = listOf(
            listOf("PAIRED k1 s7", "TAKEN", "WAIT"),
            listOf("PAIRED k1 s7", "OK", "WELCOME MDSP1 1280 720 m5 other"),
            listOf("PAIRED k1 s7", "NO"),
        )
        val requests = Collections.synchronizedList(ArrayList<String>())
        val peer = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.4", 47211)) }
        thread(isDaemon = true) {
            for (script in scripts) peer.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader()
                for (reply in script) {
                    requests += input.readLine() ?: break
                    socket.getOutputStream().write("$reply\n".toByteArray())
                }
                input.readLine()
            }
        }
        PairStore.saveMonitor(app, "s7", "m5", false)
        val tv = tv()
        tv.until("the list") { tv.status() == tv.string(R.string.pick) }
        tv.press(tv.string(R.string.add_ip))
        tv.answerDialog("127.0.0.4", "47211")
        // TAKEN: the stored key is given up for NEW; WAIT then ends the session.
        tv.until("the waiting server") { tv.status() == tv.string(R.string.searching) }
        assertEquals(listOf("monitor=m5", "monitor=NEW"), requests.filter { it.startsWith("BIND") }.map { it.split(" ")[2] })
        // The saved server's last address; a bare OK keeps the asked key; the welcome names another server.
        tv.until("the identity status") { tv.status() == tv.string(R.string.identity) && !tv.visible(R.id.spinner) }
        assertEquals("m5", PairStore.monitorKey(app, "s7"))
        tv.until("the dropped status") { tv.status() == tv.string(R.string.dropped) }
        peer.close()
    }
}
