/*
 * Runs a full-screen TV client. It finds a display server on the local network, pairs with it, and
 * then shows the JPEG frames or cached videos the server sends. A single daemon worker thread
 * repeats two steps: pick a server (typed address, pending approval, saved server or on-screen
 * list) and run one blocking session. UDP broadcast replies and DNS-SD results both feed the
 * shared found map that the list screen reads. Volatile flags (stop, sessionStop, browsing,
 * manualHost) let UI callbacks cut short the current wait or session so the loop starts over.
 * Video commands download files over HTTP into a cache folder on their own thread and hand them to
 * ExoPlayer, and the videoGen counter cancels stale downloads, queued UI blocks and player
 * callbacks.
 */
package com.selnovel.display

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.selnovel.display.SelnovelLink.Beacon
import com.selnovel.display.SelnovelLink.Session
import java.io.File
import java.io.FileInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Owns both the network worker and all on-screen state. Background threads reach views only
 * through ui(), which posts to the main thread while the activity is alive.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var frameView: ImageView
    private lateinit var videoView: PlayerView          // gerçek video oynatma (ExoPlayer)
    private lateinit var splash: LinearLayout
    private lateinit var statusChip: LinearLayout       // durum notu
    private lateinit var spinner: ProgressBar
    private lateinit var statusView: TextView
    private lateinit var serverList: LinearLayout
    private var multicastLock: WifiManager.MulticastLock? = null
    private var nsd: NsdManager? = null
    private var nsdListener: NsdManager.DiscoveryListener? = null
    private var worker: Thread? = null
    /**
     * Set once, on destroy. Every loop in the worker and download threads checks it so they can
     * exit.
     */
    @Volatile private var stop = false
    /**
     * True while the user should pick from the server list. select() reads it to skip automatic
     * reconnects, and showStatus() stops video while it is set.
     */
    @Volatile private var browsing = false
    /**
     * Ends the current discovery wait, frame stream or download without stopping the worker.
     * loop() clears it before each selection.
     */
    @Volatile private var sessionStop = false
    /**
     * Set by the manual-address dialog. select() consumes it, with manualPort and manualFresh, on
     * its next pass and resets it to null.
     */
    @Volatile private var manualHost: String? = null
    @Volatile private var manualPort = 47211
    @Volatile private var manualFresh = false
    /**
     * Host that answered PENDING. While it is set, no saved id exists and the user is not
     * browsing, select() keeps reconnecting there. It is cleared on PAIRED, on DENIED and when a
     * list entry is picked.
     */
    @Volatile private var pendingHost: String? = null
    @Volatile private var pendingPort = 47211
    @Volatile private var pendingName: String? = null
    @Volatile private var repair = false
    // Keşfedilen sunucular: stableId → son görülme
    private val found = ConcurrentHashMap<String, Seen>()
    /**
     * Signature of what serverList currently shows. renderWait and renderChoice skip rebuilding,
     * which would reset D-pad focus, while it is unchanged.
     */
    private var rendered = ""
    /**
     * Set on the main thread by a list button. discoverChoice polls it to end its wait.
     */
    @Volatile private var chosenId: String? = null
    private val clicks = LinkedBlockingQueue<String>(8)
    /**
     * The frame that the view has just let go, offered back to BitmapFactory as inBitmap so that
     * same-sized frames decode without a new allocation. The bitmap on screen is never offered.
     */
    @Volatile private var reuseBitmap: Bitmap? = null
    private var frameShown = false

    /**
     * Generation counter, bumped by each new playlist and by stopVideo(). Download threads, queued
     * UI blocks and player callbacks compare their captured value with it and drop work that
     * belongs to an older request.
     */
    private val videoGen = AtomicInteger(0)
    /**
     * Key of the playlist being downloaded or played. Null means no video, which session() and
     * showFrame() test.
     */
    private var activeVideoKey: String? = null
    /**
     * Cached file paths once the download has finished; empty while the download runs.
     */
    private var activeVideoFiles: List<String> = emptyList()
    @Volatile private var activeVideoMuted = true
    /**
     * True from the start of a new playlist until its download ends. While it is set,
     * hideWaiting() keeps the status chip up so download progress stays visible.
     */
    @Volatile private var videoDownloading = false
    private var exoPlayer: ExoPlayer? = null

    /**
     * Binds the views, shows the device name and hides the system bars, then starts discovery and
     * the worker. The multicast lock and NSD are started first so that replies can already arrive
     * during the worker's first pass.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        frameView = findViewById(R.id.frame)
        videoView = findViewById(R.id.videoView)
        videoView.useController = false
        videoView.keepScreenOn = true
        splash = findViewById(R.id.splash)
        statusChip = findViewById(R.id.statusChip)
        spinner = findViewById(R.id.spinner)
        statusView = findViewById(R.id.status)
        serverList = findViewById(R.id.servers)
        findViewById<TextView>(R.id.version).text = "v1.0.15"
        val deviceName = findViewById<TextView>(R.id.deviceName)
        deviceName.text = tvName()
        findViewById<TextView>(R.id.rename).setOnClickListener { askTvName(deviceName) }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )

        // With no saved server id the worker opens on the server list; otherwise select() tries
        // the saved server first.
        browsing = PairStore.savedId(this).isNullOrEmpty()
        acquireMulticast()
        startNsd()
        // Runs as a daemon thread so it never keeps the process alive. All blocking socket work
        // happens here, off the main thread.
        worker = Thread(::loop, "selnovel-display").also { it.isDaemon = true; it.start() }
    }

    /**
     * Raises stop and sessionStop first so the worker, any download thread and the frame stream
     * see them at their next check. It then releases video, NSD and the multicast lock.
     */
    override fun onDestroy() {
        stop = true
        sessionStop = true
        stopVideo()
        stopNsd()
        runCatching { multicastLock?.release() }
        multicastLock = null
        super.onDestroy()
    }

    /** Bağlıyken geri/menü tuşu: sunucu listesine dön (uygulamayı kapatma). Sunucu listesindeyken normal tuş davranışı. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only acts when connected: raising browsing and sessionStop ends the session, so the next
        // pass goes to discoverChoice. On the list the key falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && !browsing) {
            browsing = true
            sessionStop = true
            clicks.offer("leave")
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Worker body. Each pass clears sessionStop, picks a server with select() and runs one
     * blocking session. Exceptions from either are swallowed, and a session failure shows the
     * dropped status. The 1.5 s pause spaces out reconnect attempts.
     */
    private fun loop() {
        while (!stop) {
            sessionStop = false
            val saved = PairStore.savedId(this)
            // select() returns null when a flag cut its wait short; the pass then just sleeps and
            // picks again.
            val beacon = runCatching { select(saved) }.getOrNull()
            if (beacon != null && !stop && !sessionStop) {
                runCatching { session(beacon) }.onFailure { if (!stop) ui { showStatus(getString(R.string.dropped)) } }
            }
            if (!stop) {
                try { Thread.sleep(1500) } catch (_: InterruptedException) {}
            }
        }
    }

    /**
     * Picks the next server in priority order: a typed address, then a pending-approval host, then
     * the saved server, then the on-screen list.
     */
    private fun select(saved: String?): Beacon? {
        val manual = manualHost
        if (!manual.isNullOrEmpty()) {
            val fresh = manualFresh
            // The typed address is consumed once, so it is tried for a single session. browsing is
            // cleared so that, once a pairing is saved, later passes reconnect to it
            // automatically.
            manualHost = null; manualFresh = false; browsing = false
            // An out-of-range port falls back to 47211, the same default the dialog uses.
            val port = manualPort.takeIf { it in 1..65535 } ?: 47211
            // A fresh pick drops the saved id, so session() has nothing to compare the server's
            // identity against. Otherwise the saved id fills both identifier positions of the
            // Beacon.
            val id = if (fresh) "" else (saved ?: "")
            return Beacon(manual, port, id, manual, id, 1)
        }
        // Onay bekleniyorsa (PENDING) ve kayıtlı kimlik yoksa aynı sunucuya yeniden bağlan.
        val pending = pendingHost
        // The pending Beacon carries an empty id, so session() skips the identity check on its
        // PAIRED reply.
        if (!browsing && !pending.isNullOrEmpty() && saved.isNullOrEmpty()) {
            return Beacon(pendingName ?: pending, pendingPort.takeIf { it in 1..65535 } ?: 47211, "", pending, "", 1)
        }
        // Hafızadaki sunucuyu ara; bekle ve kendiliğinden bağlan.
        if (!browsing && !saved.isNullOrEmpty()) return discoverSaved(saved)
        // Diğer durumlarda listeden seçilir.
        return discoverChoice(saved)
    }

    /**
     * Listens for the saved server's beacon for two socket reads, each up to the 1.2 s receive
     * timeout, so about 2.4 s in all. If the beacon does not appear, or the socket cannot open,
     * lastKnown() supplies the stored address instead.
     */
    private fun discoverSaved(saved: String): Beacon? {
        ui {
            showStatus(getString(R.string.waiting))
            renderWait()
        }
        val socket = openDiscovery() ?: return lastKnown(saved)
        val buf = ByteArray(512)
        var nextProbe = 0L
        var attempts = 0
        try {
            do {
                // Shutdown, a return to the list, a new session stop or a typed address abandons
                // the wait with null, so loop() picks again.
                if (stop || sessionStop || browsing || manualHost != null) return null
                val now = System.currentTimeMillis()
                // nextProbe starts at 0, so the first iteration always probes. Because of the 4 s
                // interval, the second read relies on that same probe.
                if (now >= nextProbe) { sendProbe(socket); nextProbe = now + 4000 }
                readPacket(socket, buf)
                // alive() also holds NSD results, so a match found through DNS-SD counts here even
                // when no UDP reply came.
                alive().firstOrNull { it.matches(saved) }?.let { return it }
            } while (++attempts < 2)
            // İki okumada bulunamazsa son bilinen adresten bağlan.
            return lastKnown(saved)
        } finally {
            runCatching { socket.close() }
        }
    }

    /** Beacon gelmediyse son kaydedilen sunucu adresi; adres geçersizse bağlantı hatası oturumda yakalanır. */
    private fun lastKnown(saved: String): Beacon? {
        // Applies the same flag checks as discoverSaved, so a user action during the wait is not
        // overridden by this fallback.
        val host = PairStore.savedHost(this)
        val port = PairStore.savedPort(this)
        if (host.isNullOrEmpty() || port !in 1..65535 || stop || sessionStop || browsing || manualHost != null) return null
        return Beacon(PairStore.savedName(this) ?: host, port, saved, host, saved, 1)
    }

    /**
     * Shows the server list and keeps refreshing it while reading beacons, until a button sets
     * chosenId or a flag ends the wait. It returns the chosen entry from alive(), or null if that
     * entry has expired in the meantime.
     */
    private fun discoverChoice(saved: String?): Beacon? {
        // Clearing rendered forces the first renderChoice to rebuild, even when the list looks the
        // same as before.
        chosenId = null; rendered = ""
        ui {
            showStatus(getString(R.string.pick), spinning = false)
            renderChoice(saved)
        }
        val socket = openDiscovery()
        val buf = ByteArray(512)
        try {
            var nextProbe = 0L
            while (!stop && !sessionStop && manualHost == null && chosenId == null) {
                val now = System.currentTimeMillis()
                if (socket != null && now >= nextProbe) { sendProbe(socket); nextProbe = now + 4000 }
                // Without a socket the loop sleeps 400 ms instead, so the list still refreshes
                // from NSD results.
                if (socket != null) readPacket(socket, buf) else {
                    try { Thread.sleep(400) } catch (_: InterruptedException) {}
                }
                // Posted on every pass, about every 1.2 s or 400 ms. renderChoice compares
                // signatures, so a list that has not changed is not rebuilt.
                ui { renderChoice(saved) }
            }
            val selected = chosenId
            chosenId = null
            if (selected == null) return null
            // Leaving list mode here means that, once this server is paired and saved, later
            // passes reconnect to it without the list.
            browsing = false
            // Accepts either an exact stableId or a match by the Beacon's own matches() rule.
            return alive().firstOrNull { it.stableId == selected || it.matches(selected) }
        } finally { socket?.let { runCatching { it.close() } } }
    }

    /**
     * Runs the whole protocol on one connection in a fixed order: pair, store the credentials,
     * bind a monitor id, arm the timeout, send hello with the panel size, then stream frames.
     * Streaming lasts until the stream ends or a flag stops it, and every early return leaves
     * loop() to pick again after its pause.
     */
    private fun session(beacon: Beacon) {
        ui { showStatus(getString(R.string.connecting)) }
        var link: Session? = null
        try {
            val opened = SelnovelLink.connect(beacon.host, beacon.port)
            link = opened
            // repair is sent with this pair request and then cleared, so later sessions pair
            // normally.
            val pair = opened.pair(PairStore.clientId(this), tvName(), repair)
            repair = false
            // PENDING means the server has not approved yet. The server is remembered so select()
            // keeps reconnecting to it, and renderWait offers change-server and add-IP buttons
            // meanwhile.
            if (pair.startsWith("PENDING")) {
                pendingHost = beacon.host
                pendingPort = beacon.port
                pendingName = beacon.name
                browsing = false
                ui {
                    showStatus(getString(R.string.approve))
                    renderWait()
                }
                return
            }
            // DENIED wipes the stored pairing and sends the next pass to the server list.
            if (pair.startsWith("DENIED")) {
                pendingHost = null
                PairStore.clearPair(this)
                browsing = true
                return
            }
            if (!pair.startsWith("PAIRED ")) { ui { showStatus(getString(R.string.dropped)) }; return }
            // The reply is expected to hold three space-separated words: "PAIRED k1 s9" gives key
            // k1 and server id s9. A shorter reply ends the session without a status.
            val parts = pair.trim().split(" ")
            if (parts.size < 3) return
            val key = parts[1]
            val serverId = parts[2]
            // A beacon that advertised a server id must match the id the server pairs with. An
            // empty advertised id, from a fresh typed address or a pending host, skips this check.
            if (beacon.serverId.isNotEmpty() && beacon.serverId != serverId) {
                ui { showStatus(getString(R.string.identity), spinning = false) }
                return
            }
            pendingHost = null
            // Token and address are saved before binding, so lastKnown() can reach this server
            // later even if binding fails.
            PairStore.saveToken(this, serverId, key)
            PairStore.saveServer(this, serverId, beacon.host, beacon.port, beacon.name)
            browsing = false
            // bindMonitor returns null on any failure, which ends the session here.
            bindMonitor(opened, serverId, key) ?: return
            opened.armTimeout()
            // Panel size is worked out at hello time, so a change of display mode is picked up on
            // each reconnect.
            val welcome = opened.hello(panelWidth(), panelHeight(), tvName())
            if (welcome.startsWith("FULL")) {
                ui { showStatus(getString(R.string.full), spinning = false) }
                return
            }
            if (!welcome.startsWith("WELCOME")) { ui { showStatus(getString(R.string.dropped)) }; return }
            // When the welcome line has a sixth space-separated word, it must equal the paired
            // server id.
            val announcedId = welcome.trim().split(" ").getOrNull(5).orEmpty()
            if (announcedId.isNotEmpty() && announcedId != serverId) {
                ui { showStatus(getString(R.string.identity), spinning = false) }
                return
            }
            ui { hideWaiting() }
            // Control payloads go to handleControl with the session host, which video downloads
            // use. Everything else is decoded as a frame, and the second lambda reports whether
            // the stream should stop.
            opened.frames({ payload ->
                if (SelnovelLink.isControl(payload)) handleControl(beacon.host, payload)
                else showFrame(payload)
            }, { stop || sessionStop })
            // While a video is active, the dropped status is not shown over it.
            if (!stop && !sessionStop && activeVideoKey == null) {
                ui { showStatus(getString(R.string.dropped)) }
            }
        } finally {
            // Video is stopped only on shutdown or a return to the list. A plain reconnect leaves
            // a playing video running.
            if (stop || browsing) stopVideo()
            link?.close()
        }
    }

    /** Sunucuda monitör kimliğini bağlar: kayıtlı kimlik varsa onu ister; TAKEN/WAIT dönerse
     *  yeni kimlik (NEW) ister. Sunucunun verdiği kimlik kaydedilir. */
    private fun bindMonitor(link: Session, serverId: String, token: String): Boolean? {
        // Uses the stored monitor key for this server, or NEW when there is none; an empty key
        // counts as none.
        val registered = PairStore.monitorKey(this, serverId)?.takeIf { it.isNotEmpty() } ?: "NEW"
        var binding = "NEW"
        var reply = link.bind(token, registered, false)
        // A refused specific key is retried once as NEW, and binding stays NEW. Otherwise the
        // first reply stands, and binding records the key that was asked for.
        if ((reply.startsWith("TAKEN") || reply.startsWith("WAIT")) && registered != "NEW") {
            reply = link.bind(token, "NEW", false)
        } else {
            binding = registered
        }
        // WAIT: sunucu henüz hazır değil.
        if (reply.startsWith("WAIT")) {
            ui { showStatus(getString(R.string.searching)) }
            return null
        }
        if (!reply.startsWith("OK")) {
            ui { showStatus(getString(R.string.dropped)) }
            return null
        }
        // "OK m12" yields m12; a bare "OK" falls back to binding, the key that was requested.
        val returnedId = reply.trim().removePrefix("OK").trim()
        val monitorId = returnedId.ifEmpty { binding }
        PairStore.saveMonitor(this, serverId, monitorId, false)
        // Returns Boolean? so the caller can write ?: return on failure.
        return true
    }

    /**
     * Creates the socket unbound because reuseAddress must be set before bind; reuse lets it share
     * UDP port 47210 with other sockets bound there. The 1.2 s timeout makes receive() return so
     * discovery loops can check their flags. Returns null if the port cannot be bound.
     */
    private fun openDiscovery(): DatagramSocket? = runCatching {
        DatagramSocket(null).apply {
            reuseAddress = true
            broadcast = true
            soTimeout = 1200
            bind(InetSocketAddress(47210))
        }
    }.getOrNull()

    /**
     * Waits for at most one datagram. A timeout or an unparsable packet is swallowed by
     * runCatching, so callers simply loop. A parsed beacon is stored under its stableId with the
     * current time, which refreshes a server already known.
     */
    private fun readPacket(socket: DatagramSocket, buf: ByteArray) {
        runCatching {
            val packet = DatagramPacket(buf, buf.size)
            socket.receive(packet)
            val text = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
            // The sender's address becomes the host, so the beacon text does not need to carry it.
            val host = packet.address?.hostAddress ?: return
            val beacon = SelnovelLink.parseBeacon(text, host) ?: return
            found[beacon.stableId] = Seen(beacon, System.currentTimeMillis())
        }
    }

    /**
     * Sends the probe to the global broadcast address (or the address that the selnovel.probe
     * setting names) and to the subnet broadcast address worked out from the DHCP info. Both sends
     * ignore errors.
     */
    private fun sendProbe(socket: DatagramSocket) {
        val data = "MDSP1?".toByteArray(Charsets.UTF_8)
        runCatching { socket.send(DatagramPacket(data, data.size,
            InetAddress.getByName(System.getProperty("selnovel.probe", "255.255.255.255")), 47210)) }
        // Yerel alt ağın yayın adresine de gönder.
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val dhcp = wm?.dhcpInfo ?: return
        // With no DHCP address, only the global broadcast is sent.
        if (dhcp.ipAddress == 0) return
        val ip = dhcp.ipAddress
        val mask = dhcp.netmask
        val broadcast = (ip and mask) or mask.inv()
        // DhcpInfo packs the first octet in the low byte, so taking bytes from low to high gives
        // them in address order.
        val ipBytes = byteArrayOf(
            (broadcast and 0xff).toByte(),
            (broadcast shr 8 and 0xff).toByte(),
            (broadcast shr 16 and 0xff).toByte(),
            (broadcast shr 24 and 0xff).toByte(),
        )
        runCatching {
            socket.send(DatagramPacket(data, data.size, InetAddress.getByAddress(ipBytes), 47210))
        }
    }

    /** 20 saniyedir görülmeyenleri atar, kalanları sıralı döndürür. */
    private fun alive(): List<Beacon> {
        val now = System.currentTimeMillis()
        val expired = ArrayList<String>()
        for ((key, seen) in found) {
            if (now - seen.at > 20_000L) expired += key
        }
        for (key in expired) found.remove(key)
        // Sorting by name keeps the list order stable between refreshes.
        return found.values.map { it.beacon }.sortedBy { it.name }
    }

    /**
     * Builds the waiting screen once; the "wait" token plus a non-empty list means it is already
     * shown. The change-server button raises browsing and sessionStop, so the current wait or
     * session ends and select() goes to the list.
     */
    private fun renderWait() {
        val token = "wait"
        if (token == rendered && serverList.childCount > 0) return
        rendered = token
        serverList.removeAllViews()
        // The label prefers the stored server name, then the stored host; nothing is shown if
        // neither is stored.
        val label = PairStore.savedName(this) ?: PairStore.savedHost(this).orEmpty()
        if (label.isNotEmpty()) addLabel(label)
        addButton(getString(R.string.change_server)) {
            browsing = true
            sessionStop = true
        }
        // Passing false keeps the saved id for the typed address, so session() still checks that
        // the server pairs as the saved one.
        addButton(getString(R.string.add_ip)) { askManual(false) }
        focusFirst()
    }

    private fun renderChoice(saved: String?) {
        val snapshot = alive()
        val signature = "choice:" + snapshot.joinToString("|") { "${it.stableId}@${it.host}" }
        if (signature == rendered) return
        rendered = signature
        serverList.removeAllViews()
        for (beacon in snapshot) {
            // An entry matching the saved id is labelled as saved; all others are labelled as
            // ready.
            val state = if (beacon.matches(saved)) getString(R.string.state_saved) else getString(R.string.state_ready)
            addButton("${beacon.name}\n${beacon.host}  ·  $state") {
                // Clearing pendingHost stops select() from going back to a pending server after
                // this pick.
                pendingHost = null
                chosenId = beacon.stableId
            }
        }
        // Passing true means a typed address chosen from the list connects without the saved
        // identity.
        addButton(getString(R.string.add_ip)) { askManual(true) }
        if (!saved.isNullOrEmpty()) {
            // Shown only when a saved server exists. The button leaves list mode and ends the
            // wait, so the next pass goes to discoverSaved.
            addButton(getString(R.string.back_saved)) {
                browsing = false
                sessionStop = true
            }
        }
        focusFirst()
    }

    private fun addLabel(text: String) {
        serverList.addView(TextView(this).apply {
            this.text = text
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(0xFFC8C8D0.toInt())
            setPadding(8, 4, 8, 10)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            )
        })
    }

    /**
     * Adds a focusable TextView styled as a TV menu item. On focus it scales up by 4.5%, and any
     * running animation is cancelled first so quick D-pad moves do not stack animations.
     */
    private fun addButton(text: String, click: () -> Unit) {
        serverList.addView(TextView(this).apply {
            this.text = text
            textSize = 20f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundResource(R.drawable.menu_item)
            setPadding(28, 22, 28, 22)
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            // Turns off the default focus highlight on API 26 and later, so only the scale
            // animation and the background show focus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) defaultFocusHighlightEnabled = false
            setOnClickListener { click() }
            setOnFocusChangeListener { view, focused ->
                view.animate().cancel()
                view.animate().scaleX(if (focused) 1.045f else 1f).scaleY(if (focused) 1.045f else 1f)
                    .setDuration(140).start()
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = 14 }
        })
    }

    /**
     * Labels from addLabel are not focusable, so focus goes to the first button.
     */
    private fun focusFirst() {
        for (i in 0 until serverList.childCount) {
            val view = serverList.getChildAt(i)
            if (view.isFocusable) { view.requestFocus(); break }
        }
    }

    /**
     * Opens a dialog for a typed host and port. On confirm it hands them to select() through
     * manualHost and raises sessionStop to end whatever the worker is waiting on. freshInstall
     * decides whether the saved server id is dropped for that connection.
     */
    private fun askManual(freshInstall: Boolean) {
        val hostField = EditText(this).apply {
            hint = "192.168.1.10"
            setHintTextColor(0xFF8E8E9A.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            isFocusable = true
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val portField = EditText(this).apply {
            setText("47211")
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            inputType = InputType.TYPE_CLASS_NUMBER
            isFocusable = true
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(hostField); addView(portField)
        }
        val dialog = AlertDialog.Builder(this, R.style.Theme_SelnovelDisplay_Dialog)
            .setTitle(getString(R.string.add_ip)).setView(box)
            .setPositiveButton(getString(R.string.connect)) { _, _ ->
                val host = hostField.text?.toString()?.trim().orEmpty()
                // A non-numeric port falls back to 47211. An empty host or an out-of-range port
                // makes the confirm do nothing.
                val port = portField.text?.toString()?.toIntOrNull() ?: 47211
                if (host.isNotEmpty() && port in 1..65535) {
                    pendingHost = null
                    manualFresh = freshInstall
                    manualPort = port
                    // manualHost is written last, after the port and fresh flag it belongs with.
                    // Since these are volatile, select(), which reads manualHost first, never sees
                    // the host without them.
                    manualHost = host
                    sessionStop = true
                    clicks.offer("manual")
                }
            }
            .setNegativeButton(getString(R.string.cancel), null).create()
        // Puts focus on the host field as soon as the dialog opens.
        dialog.setOnShowListener { hostField.requestFocus() }
        dialog.show()
    }

    /**
     * Starts DNS-SD discovery for the display service. Each found service is resolved and stored
     * in found like a UDP beacon, with its id and name taken from TXT records. Errors and lost
     * services are ignored, so an entry leaves the list only through the 20 s expiry in alive().
     */
    private fun startNsd() = runCatching {
        val manager = getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return@runCatching
        nsd = manager
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}

            override fun onDiscoveryStopped(serviceType: String) {}

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                runCatching {
                    manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}

                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            val host = serviceInfo.host?.hostAddress ?: return
                            val id = serviceInfo.txt("id")
                            // The name falls back from the TXT name to the service name, then to
                            // the host.
                            val name = serviceInfo.txt("name").ifEmpty { serviceInfo.serviceName ?: host }
                            val beacon = Beacon(name, serviceInfo.port, id, host, id, 1)
                            found[beacon.stableId] = Seen(beacon, System.currentTimeMillis())
                        }
                    })
                }
            }
        }
        nsdListener = listener
        manager.discoverServices("_selnovel-display._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
    }

    /**
     * Clears the fields before stopping, so a second call does nothing.
     */
    private fun stopNsd() {
        val manager = nsd
        val listener = nsdListener
        nsdListener = null
        if (manager != null && listener != null) runCatching { manager.stopServiceDiscovery(listener) }
        nsd = null
    }

    /**
     * A missing attribute map, key or value gives an empty string; values are read as UTF-8 and
     * trimmed.
     */
    fun NsdServiceInfo.txt(key: String): String =
        attributes?.get(key)?.let { String(it, Charsets.UTF_8).trim() }.orEmpty()

    /**
     * Parses the payload as JSON starting after its first four bytes. Mode "video" starts or
     * updates a playlist from items, or from a single path and hash when items gives nothing. Mode
     * "frame" stops video; other modes and malformed JSON are ignored.
     */
    private fun handleControl(sourceHost: String, payload: ByteArray) {
        runCatching {
            val json = JSONObject(String(payload, 4, payload.size - 4, Charsets.UTF_8))
            when (json.optString("mode", "")) {
                "video" -> {
                    val muted = json.optBoolean("muted", true)
                    val items = mutableListOf<DirectVideoItem>()
                    val arr = json.optJSONArray("items")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val obj = arr.optJSONObject(i) ?: continue
                            val path = obj.optString("path", "").trim()
                            val hash = obj.optString("hash", "").trim()
                            // Paths get a leading slash, so "clips/a.mp4" becomes "/clips/a.mp4"
                            // and can be appended straight to the host URL.
                            if (path.isNotEmpty()) items += DirectVideoItem(if (path.startsWith("/")) path else "/$path", hash)
                        }
                    }
                    if (items.isEmpty()) {
                        val singlePath = json.optString("path", "").trim()
                        val singleHash = json.optString("hash", "").trim()
                        if (singlePath.isNotEmpty()) items += DirectVideoItem(
                            path = if (singlePath.startsWith("/")) singlePath else "/$singlePath",
                            hash = singleHash,
                        )
                    }
                    // A video command with no usable path changes nothing.
                    if (items.isEmpty()) return
                    playDirectVideoPlaylist(sourceHost, items, muted)
                }
                "frame" -> stopVideo()
            }
        }
    }

    /**
     * The key for two items looks like "/a.mp4|h1;/b.mp4|h2". Both order and hashes count, so a
     * reordered or re-hashed playlist is treated as new.
     */
    private fun playDirectVideoPlaylist(host: String, items: List<DirectVideoItem>, muted: Boolean) {
        val key = items.joinToString(";") { "${it.path}|${it.hash}" }
        // Stored before the check, so a download already in progress starts the player with the
        // latest mute state.
        activeVideoMuted = muted
        // Aynı playlist zaten açılıyor/açık → yeniden indirme yok, yalnızca ses güncellenir.
        if (key == activeVideoKey && (videoDownloading || activeVideoFiles.isNotEmpty())) {
            ui {
                runCatching { exoPlayer?.volume = if (muted) 0f else 1f }
            }
            return
        }
        // Bumping the generation makes any older download thread, and any queued UI block for the
        // previous playlist, give up.
        val gen = videoGen.incrementAndGet()
        activeVideoKey = key
        activeVideoFiles = emptyList()
        videoDownloading = true
        ui {
            // Checked again on the main thread, because another playlist or stopVideo may have run
            // before this block.
            if (gen != videoGen.get() || isDestroyed) return@ui
            releasePlayerOnUi()
            splash.visibility = View.GONE
            showOverlayStatus(getString(R.string.video_preparing), spinning = true)
        }
        // The download runs on its own daemon thread, so the session thread keeps reading frames
        // and control messages.
        Thread(
            { runVideoDownload(gen, items, host) },
            "selnovel-video-cache",
        ).apply { isDaemon = true }.start()
    }

    /**
     * Tries up to 5 rounds. Each round caches every item in order and stops at the first failure.
     * Files cached in an earlier round pass ensureCachedVideo's cache check, so a retry fetches
     * only what is still missing. cancelled() is checked around each step, so a new playlist,
     * stopVideo or the end of the session ends the thread.
     */
    private fun runVideoDownload(gen: Int, items: List<DirectVideoItem>, host: String) {
        val maxRetries = 5
        val retryDelayMs = 4000L
        fun cancelled() = gen != videoGen.get() || stop || sessionStop
        try {
            var attempt = 1
            var lastError = "bilinmeyen hata"
            while (true) {
                if (cancelled()) return
                val cachedFiles = ArrayList<File>(items.size)
                var attemptError: String? = null
                for ((index, item) in items.withIndex()) {
                    if (cancelled()) return
                    val result = ensureCachedVideo(host, item.path, item.hash, gen, index + 1, items.size)
                    if (cancelled()) return
                    val file = result.file
                    if (file == null) {
                        attemptError = result.error ?: "bağlantı hatası"
                        break
                    }
                    cachedFiles += file
                }
                if (attemptError == null && cachedFiles.size == items.size) {
                    // After a successful round, only this playlist's files are left in the cache
                    // folder.
                    pruneVideoCache(File(cacheDir, "tvmedia"), cachedFiles)
                    val paths = cachedFiles.map { it.absolutePath }
                    // The files are stored and the flag cleared before posting, so hideWaiting can
                    // hide the chip once playback shows and the same playlist sent again meanwhile
                    // is not downloaded again.
                    if (gen == videoGen.get()) {
                        activeVideoFiles = paths
                        videoDownloading = false
                    }
                    ui {
                        if (gen != videoGen.get() || isDestroyed) return@ui
                        splash.visibility = View.GONE
                        val openMsg = if (paths.size > 1) {
                            "Video açılıyor (1/${paths.size})…"
                        } else {
                            getString(R.string.video_opening)
                        }
                        showOverlayStatus(openMsg, spinning = true)
                        frameView.visibility = View.GONE
                        videoView.visibility = View.VISIBLE
                        // Reads activeVideoMuted rather than the mute value the playlist started
                        // with, so a mute change made during the download still applies.
                        startExoPlayerOnUi(paths, activeVideoMuted, gen)
                    }
                    return
                }
                lastError = attemptError ?: "bağlantı hatası"
                // With maxRetries 5, rounds 1 to 4 each show a retry message and wait 4 s; a fifth
                // failure leaves the loop.
                if (attempt >= maxRetries) break
                val attemptNum = attempt
                val errText = lastError
                ui {
                    if (gen == videoGen.get()) {
                        showOverlayStatus(
                            "Video indirilemedi ($errText) · Tekrar deneniyor ($attemptNum/$maxRetries)",
                            spinning = true,
                        )
                    }
                }
                // The 4 s wait is split into 200 ms sleeps, so a cancellation is noticed within
                // about 200 ms.
                val waitUntil = System.currentTimeMillis() + retryDelayMs
                while (System.currentTimeMillis() < waitUntil) {
                    if (cancelled()) return
                    try {
                        Thread.sleep(200)
                    } catch (_: InterruptedException) {
                        return
                    }
                }
                attempt++
            }
            if (cancelled()) return
            // Forgetting the key lets the same playlist command start a new download later,
            // instead of only updating the volume.
            activeVideoKey = null
            ui {
                if (gen == videoGen.get()) {
                    showOverlayStatus("Video indirilemedi: $lastError", spinning = false)
                }
            }
        } finally {
            // Only the current generation may clear the flag, so an old thread finishing late
            // cannot mark a newer download as done.
            if (gen == videoGen.get()) videoDownloading = false
        }
    }

    /**
     * Returns a cached file for one path. If none exists, it downloads over HTTP from the session
     * host on port 47212 into a .tmp file, renamed into place only after the length and header
     * checks pass. Failures come back as error text rather than exceptions.
     */
    private fun ensureCachedVideo(
        host: String,
        cleanPath: String,
        hash: String,
        gen: Int,
        index: Int,
        total: Int,
    ): VideoCacheResult {
        val dir = File(cacheDir, "tvmedia")
        if (!dir.exists()) dir.mkdirs()
        // For example, "/media/Promo Clip.MP4?x=1" gives filename "Promo Clip.MP4" and ext "mp4".
        // With no hash the stem is "Promo_Clip.MP4", so the cache file is "Promo_Clip.MP4.mp4";
        // with hash "ab12" it is "ab12.mp4".
        val filename = cleanPath.substringAfterLast('/').substringBefore('?')
        // A name without a dot, or an extension that becomes empty after stripping, falls back to
        // mp4.
        val ext = filename.substringAfterLast('.', "mp4").lowercase().replace(Regex("[^a-z0-9]"), "").ifEmpty { "mp4" }
        // The hash is used first, so the same content under different paths shares one file.
        // Characters outside the allowed set become underscores, and the stem is cut to 64
        // characters.
        val stem = hash.ifEmpty { filename }.replace(Regex("[^A-Za-z0-9._-]"), "_").take(64)
        val cached = File(dir, "$stem.$ext")
        // A cached file that fails the header check is deleted below and downloaded again.
        if (cached.exists() && isLikelyVideoFile(cached, ext)) {
            return VideoCacheResult(file = cached, error = null)
        }
        if (cached.exists()) runCatching { cached.delete() }
        val partial = File(dir, "$stem.$ext.tmp")
        val url = URL("http://$host:47212$cleanPath")
        val progressLabel = if (total > 1) {
            "Video indiriliyor ($index/$total)…"
        } else {
            getString(R.string.video_downloading)
        }
        ui { if (gen == videoGen.get()) showOverlayStatus(progressLabel, spinning = true) }
        var conn: HttpURLConnection? = null
        return try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 30_000
                requestMethod = "GET"
                // Asking for identity encoding keeps Content-Length equal to the bytes read, which
                // the completeness check below relies on.
                setRequestProperty("Accept-Encoding", "identity")
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                return VideoCacheResult(file = null, error = "HTTP $code")
            }
            val contentType = conn.contentType.orEmpty().lowercase()
            if (contentType.startsWith("text/")) {
                // Metin (ör. HTML hata sayfası) dönerse video diye kaydetme.
                return VideoCacheResult(file = null, error = "video yerine metin döndü ($contentType)")
            }
            // contentLengthLong exists from API 24; older devices use the Int value. An unknown
            // length is -1, which turns off the percentage and the completeness check.
            val expected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conn.contentLengthLong
            } else {
                conn.contentLength.toLong()
            }
            var written = 0L
            var lastReport = 0L
            var cancelled = false
            conn.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    while (true) {
                        // Checked before each read, so a new playlist or the end of the session
                        // stops the transfer within one 64 KiB block or one read timeout.
                        if (gen != videoGen.get() || stop || sessionStop) {
                            cancelled = true
                            break
                        }
                        val read = input.read(buf)
                        if (read <= 0) break
                        output.write(buf, 0, read)
                        written += read
                        val now = System.currentTimeMillis()
                        // Progress is posted at most every 200 ms, plus once when the expected
                        // length is reached.
                        if (now - lastReport >= 200 || (expected > 0 && written >= expected)) {
                            lastReport = now
                            val label = formatDownloadProgress(progressLabel, written, expected)
                            ui { if (gen == videoGen.get()) showOverlayStatus(label, spinning = true) }
                        }
                    }
                }
            }
            if (cancelled) return VideoCacheResult(file = null, error = "iptal")
            // For example, 7 MB written out of 10 MB expected means the stream ended early. The
            // partial file is then removed in finally.
            if (expected > 0 && written < expected) {
                return VideoCacheResult(
                    file = null,
                    error = "eksik indi (${formatMb(written)}/${formatMb(expected)} MB)",
                )
            }
            if (!isLikelyVideoFile(partial, ext)) {
                return VideoCacheResult(file = null, error = "geçersiz video dosyası (${partial.length()} B)")
            }
            if (cached.exists()) cached.delete()
            // Renaming can fail; copying and then deleting is the fallback.
            if (!partial.renameTo(cached)) {
                partial.copyTo(cached, overwrite = true)
                partial.delete()
            }
            if (cached.exists() && cached.length() > 0) {
                VideoCacheResult(file = cached, error = null)
            } else {
                VideoCacheResult(file = null, error = "dosya yazılamadı")
            }
        } catch (e: Exception) {
            // The message is cut to 60 characters so it fits the overlay.
            val reason = e.message?.trim()?.take(60) ?: e.javaClass.simpleName
            VideoCacheResult(file = null, error = "47212: $reason")
        } finally {
            conn?.let { runCatching { it.disconnect() } }
            // Always removes the temporary file; after a successful rename it no longer exists.
            if (partial.exists()) runCatching { partial.delete() }
        }
    }

    /**
     * ensureCachedVideo always sets exactly one of file or error.
     */
    private data class VideoCacheResult(val file: File?, val error: String?)

    /**
     * A quick sanity check: the file needs at least 1 KiB and 12 readable header bytes. mp4 and
     * mov pass if any of the listed box names appears in the first 32 bytes, while webm and ogg
     * must start with their fixed four-byte signatures. Any other extension passes on size alone.
     */
    private fun isLikelyVideoFile(file: File, ext: String): Boolean {
        if (!file.exists() || file.length() < 1024) return false
        val header = ByteArray(32)
        val read = runCatching { FileInputStream(file).use { it.read(header) } }.getOrDefault(-1)
        if (read < 12) return false
        return when (ext) {
            "mp4", "mov" -> {
                // ISO-8859-1 maps each byte to one char, so box names can be searched for as text.
                val sig = String(header, 0, read, Charsets.ISO_8859_1)
                sig.contains("ftyp") || sig.contains("moov") || sig.contains("mdat") || sig.contains("wide")
            }
            "webm" -> header[0] == 0x1A.toByte() && header[1] == 0x45.toByte() &&
                    header[2] == 0xDF.toByte() && header[3] == 0xA3.toByte()
            "ogg" -> header[0] == 0x4F.toByte() && header[1] == 0x67.toByte() &&
                    header[2] == 0x67.toByte() && header[3] == 0x53.toByte()
            else -> true
        }
    }

    /**
     * For example, 5 MiB of 20 MiB gives "prefix %25 (5,0 / 20,0 MB)"; with an unknown length only
     * the downloaded amount is shown. The percentage is clamped to 0..100 in case more bytes
     * arrive than were announced.
     */
    private fun formatDownloadProgress(prefix: String, written: Long, expected: Long): String {
        val downloaded = formatMb(written)
        return if (expected > 0) {
            val percent = (written * 100 / expected).coerceIn(0, 100)
            "$prefix %$percent ($downloaded / ${formatMb(expected)} MB)"
        } else {
            "$prefix $downloaded MB"
        }
    }

    private fun formatMb(bytes: Long): String {
        val mb = bytes / (1024.0 * 1024.0)
        // The Turkish locale writes a decimal comma, so 1572864 bytes gives "1,5".
        return String.format(Locale("tr", "TR"), "%.1f", mb)
    }

    /**
     * Deletes every cached file not in keepFiles. .tmp files are skipped, so a download still
     * being written is left alone; errors are ignored.
     */
    private fun pruneVideoCache(dir: File, keepFiles: List<File>) {
        runCatching {
            val keep = keepFiles.map { it.absolutePath }.toHashSet()
            dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") }?.forEach { file ->
                if (file.absolutePath !in keep) runCatching { file.delete() }
            }
        }
    }

    /**
     * Builds a fresh player for the cached files and starts the first one. A single file loops
     * with REPEAT_MODE_ONE. Several files play one at a time, advancing on STATE_ENDED and
     * wrapping back to the first.
     */
    private fun startExoPlayerOnUi(filePaths: List<String>, muted: Boolean, gen: Int) {
        if (gen != videoGen.get() || isDestroyed || filePaths.isEmpty()) return
        releasePlayerOnUi()
        runCatching {
            // Decoder fallback lets playback try another decoder if the preferred one fails to
            // start.
            val renderers = DefaultRenderersFactory(this).setEnableDecoderFallback(true)
            val player = ExoPlayer.Builder(this, renderers).build()
            exoPlayer = player
            val shouldLoop = filePaths.size > 1
            var currentIndex = 0
            // Birden çok dosyada sıradakine geçilir; tek dosya kendini tekrarlar.
            player.repeatMode = if (shouldLoop) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
            player.volume = if (muted) 0f else 1f

            fun playIndex(index: Int) {
                // Ignores calls for a superseded generation, or for a player that has been
                // replaced or released.
                if (gen != videoGen.get() || isDestroyed || exoPlayer !== player) return
                // Wraps the index: with 3 files, 2+1 becomes 0. The double modulo also keeps a
                // negative index in range.
                currentIndex = (index % filePaths.size + filePaths.size) % filePaths.size
                player.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(filePaths[currentIndex]))))
                player.prepare()
                player.playWhenReady = true
            }

            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Playback shows: the chip that announced it goes, unless a download is running.
                    if (playbackState == Player.STATE_READY && gen == videoGen.get()) hideWaiting()
                    if (playbackState == Player.STATE_ENDED && shouldLoop) {
                        playIndex(currentIndex + 1)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // Posted to the UI and shown only if this playlist is still current; the error
                    // code name is preferred over the message.
                    ui {
                        if (gen == videoGen.get()) {
                            val detail = error.errorCodeName.ifEmpty { error.message?.take(80) }
                            showOverlayStatus("Video oynatılamadı: $detail", spinning = false)
                        }
                    }
                }
            })
            videoView.player = player
            playIndex(0)
        }.onFailure { error ->
            releasePlayerOnUi()
            activeVideoKey = null
            activeVideoFiles = emptyList()
            val reason = error.message?.trim()?.take(60) ?: error.javaClass.simpleName
            showOverlayStatus("Video açılamadı: $reason", spinning = false)
        }
    }

    /**
     * Clears the field first so playIndex's identity check rejects late callbacks, then detaches
     * the view, then stops and releases the player. Errors at each step are ignored.
     */
    private fun releasePlayerOnUi() {
        val player = exoPlayer
        exoPlayer = null
        runCatching { videoView.player = null }
        if (player != null) {
            runCatching { player.stop() }
            runCatching { player.release() }
        }
    }

    /**
     * Can be called from any thread. The generation bump cancels downloads and pending video UI
     * blocks at once, while the switch back to the frame view is posted.
     */
    private fun stopVideo() {
        videoGen.incrementAndGet()
        videoDownloading = false
        activeVideoKey = null
        activeVideoFiles = emptyList()
        ui {
            releasePlayerOnUi()
            hideOverlayStatus()
            videoView.visibility = View.GONE
            frameView.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the status chip without the splash, so video messages sit over the video area.
     */
    private fun showOverlayStatus(text: String, spinning: Boolean) {
        statusView.text = text
        spinner.visibility = if (spinning) View.VISIBLE else View.GONE
        statusChip.visibility = View.VISIBLE
    }

    /**
     * Keeps the chip while browsing or while the splash is up, because it then carries the
     * connection status.
     */
    private fun hideOverlayStatus() {
        if (!browsing && splash.visibility != View.VISIBLE) statusChip.visibility = View.GONE
    }

    /**
     * Decodes on the calling thread and posts only the bitmap swap. A frame means the server has
     * gone back from video to frames, so an active video is stopped first.
     */
    private fun showFrame(jpeg: ByteArray) {
        if (activeVideoKey != null) stopVideo()
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inMutable = true
        }
        val reuse = reuseBitmap
        reuseBitmap = null
        // The bitmap that the view let go is offered for reuse. BitmapFactory throws
        // IllegalArgumentException when the new image does not fit it, and the decode is then
        // retried without reuse.
        if (reuse != null && !reuse.isRecycled) options.inBitmap = reuse
        val bitmap = try {
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
        } catch (_: IllegalArgumentException) {
            options.inBitmap = null
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
        } ?: return
        ui {
            val replaced = (frameView.drawable as? BitmapDrawable)?.bitmap
            frameView.visibility = View.VISIBLE
            frameView.setImageBitmap(bitmap)
            reuseBitmap = replaced
            frameShown = true
            hideWaiting()
        }
    }

    /** Bekleme ekranını ve durum notunu gösterir; sunucu listesindeyken videoyu kapatır. */
    private fun showStatus(text: String, spinning: Boolean = true) {
        if (browsing) stopVideo()
        statusView.text = text
        spinner.visibility = if (spinning) View.VISIBLE else View.GONE
        statusChip.visibility = View.VISIBLE
        // The splash is shown with it and covers the frame and video views.
        splash.visibility = View.VISIBLE
    }

    /**
     * Keeps the chip while a video is still downloading, so its progress stays visible.
     */
    private fun hideWaiting() {
        if (!videoDownloading) statusChip.visibility = View.GONE
        splash.visibility = View.GONE
    }

    /**
     * Posts to the main thread. The second isDestroyed check covers the activity being destroyed
     * while the block was queued.
     */
    private fun ui(block: () -> Unit) {
        if (isDestroyed) return
        runOnUiThread { if (!isDestroyed) block() }
    }

    /** Sunucuya bildirilecek panel boyutu: ekran modları, gerçek ekran ölçüsü ve sysfs çıkış
     *  modlarından en büyüğü; yatay, en çok 3840x2160, çift sayılı. Çok küçükse 1280x720. */
    private fun panelSize(): IntArray {
        // Keeps the largest area among the supported modes, the current real metrics and the sysfs
        // output modes, so a panel running below its best mode still reports the best one.
        val display = windowManager.defaultDisplay
        // 1) Ekranın desteklediği en büyük mod (fiziksel piksel).
        var bw = 0; var bh = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            display.supportedModes?.forEach { m ->
                if (m.physicalWidth.toLong() * m.physicalHeight > bw.toLong() * bh) { bw = m.physicalWidth; bh = m.physicalHeight }
            }
        }
        // 2) Mevcut gerçek ekran boyutu.
        val real = DisplayMetrics()
        display.getRealMetrics(real)
        if (real.widthPixels.toLong() * real.heightPixels > bw.toLong() * bh) { bw = real.widthPixels; bh = real.heightPixels }
        // 3) sysfs'te listelenen çıkış modu.
        readOutputPanel()?.let { (w, h) ->
            if (w.toLong() * h > bw.toLong() * bh) { bw = w; bh = h }
        }

        // For example, a portrait 1080x1920 reading becomes 1920x1080, and 4096x2160 is capped to
        // 3840x2160.
        if (bw < bh) { val t = bw; bw = bh; bh = t } // yatay hedef (portre panelde bile)
        if (bw > 3840) bw = 3840
        if (bh > 2160) bh = 2160
        // Odd sides are rounded down, so 1365x767 becomes 1364x766. Each side is then checked
        // against its own minimum, so 600x400 is sent as 1280x400.
        if (bw % 2 != 0) bw--
        if (bh % 2 != 0) bh--
        return intArrayOf(if (bw < 640) 1280 else bw, if (bh < 360) 720 else bh)
    }

    /** sysfs HDMI/ekran mod dosyalarında listelenen en yüksek çıkış çözünürlüğü; bulunamazsa null. */
    private fun readOutputPanel(): IntArray? {
        // Reads each listed display-mode file that is readable and keeps the largest area
        // highestListed finds; missing or unreadable files are skipped. A result below 640x360
        // counts as none.
        val paths = arrayOf(
            "/sys/class/amhdmitx/amhdmitx0/disp_cap",
            "/sys/class/amhdmitx/amhdmitx0/disp_mode",
            "/sys/class/display/mode",
            "/sys/class/drm/card0-HDMI-A-1/modes",
            "/sys/class/drm/card0-HDMI-A-2/modes",
        )
        var bw = 0; var bh = 0
        for (path in paths) {
            val text = runCatching {
                val file = File(path)
                if (file.canRead()) file.readText() else null
            }.getOrNull() ?: continue
            highestListed(text)?.let { (w, h) ->
                if (w.toLong() * h > bw.toLong() * bh) { bw = w; bh = h }
            }
        }
        return if (bw >= 640 && bh >= 360) intArrayOf(bw, bh) else null
    }

    /** Metinde adı geçen en yüksek standart çözünürlük (büyükten küçüğe denenir). */
    private fun highestListed(text: String): IntArray? {
        // Checks names from largest to smallest and returns the first one found anywhere in the
        // text, so "1080p60hz 2160p30hz" gives 3840x2160. Only these four sizes are recognised;
        // anything else gives null.
        val s = text.lowercase()
        for ((size, names) in listOf(
            intArrayOf(3840, 2160) to listOf("3840x2160", "2160p", "4k"),
            intArrayOf(2560, 1440) to listOf("2560x1440", "1440p"),
            intArrayOf(1920, 1080) to listOf("1920x1080", "1080p"),
            intArrayOf(1280, 720) to listOf("1280x720", "720p"),
        )) {
            for (n in names) {
                if (s.contains(n)) return size
            }
        }
        return null
    }

    /**
     * panelWidth and panelHeight each recompute panelSize, so the sysfs files are read once per
     * call.
     */
    private fun panelWidth() = panelSize()[0]

    private fun panelHeight() = panelSize()[1]

    /**
     * Edits the stored TV label, prefilled with the current label or the hardware name. An empty
     * value clears the label so tvName() falls back to the hardware name. sessionStop then ends
     * the current session, so the next pair and hello carry the new name.
     */
    private fun askTvName(label: TextView) {
        val field = EditText(this).apply {
            setText(PairStore.tvLabel(this@MainActivity) ?: hardwareName())
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            isFocusable = true
            inputType = InputType.TYPE_CLASS_TEXT
        }
        AlertDialog.Builder(this, R.style.Theme_SelnovelDisplay_Dialog)
            .setTitle(getString(R.string.rename))
            .setView(field)
            .setPositiveButton(getString(R.string.save_name)) { _, _ ->
                val value = field.text?.toString()?.trim().orEmpty()
                if (value.isEmpty()) PairStore.clearTvLabel(this) else PairStore.saveTvLabel(this, value)
                label.text = tvName()
                sessionStop = true
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Builds the name sent to the server from the label or hardware name: line breaks become
     * spaces and '=' becomes '-'. The last four characters of the client id are appended unless
     * already there, then the result is cut to 40 characters. "Lobby" with a client id ending in
     * 9f3a gives "Lobby 9f3a".
     */
    private fun tvName(): String {
        val base = PairStore.tvLabel(this)?.takeIf { it.isNotBlank() } ?: hardwareName()
        // İstemci kimliğinin son 4 karakteri ada eklenir.
        val nodeId = PairStore.clientId(this).takeLast(4)
        var clean = base.replace('\n', ' ').replace('\r', ' ').replace('=', '-').trim()
        // A base that is empty after cleaning becomes TV.
        if (clean.isEmpty()) clean = "TV"
        if (!clean.endsWith(nodeId)) clean = "$clean $nodeId"
        return clean.take(40)
    }

    /**
     * Prefers the device_name from global settings when it differs from the model, ignoring case.
     * Otherwise it uses the model, or TV when the model is empty.
     */
    private fun hardwareName(): String {
        val model = Build.MODEL?.trim().orEmpty().ifEmpty { "TV" }
        val settings = runCatching {
            Settings.Global.getString(contentResolver, "device_name")
        }.getOrNull()?.trim().orEmpty()
        return if (settings.isNotEmpty() && !settings.equals(model, ignoreCase = true)) settings else model
    }

    /**
     * A Beacon plus the time it was last seen, which alive() uses for the 20 s expiry.
     */
    private data class Seen(val beacon: Beacon, val at: Long)

    /**
     * Server path, given a leading slash by handleControl, and an optional content hash for one
     * video.
     */
    private data class DirectVideoItem(val path: String, val hash: String)

    /**
     * Holds a Wi-Fi multicast lock for the activity's lifetime so broadcast and DNS-SD packets
     * reach discovery. It is not reference-counted, so the single release in onDestroy frees it.
     */
    private fun acquireMulticast() = runCatching {
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return@runCatching
        multicastLock = wifi.createMulticastLock("selnovel-display").apply {
            setReferenceCounted(false)
            acquire()
        }
    }

}
