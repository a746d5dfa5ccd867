package com.selnovel.display

import com.selnovel.display.stubs.AndroidKeyStoreStandIn
import java.security.KeyStore
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun stored(key: String) =
        app.getSharedPreferences("selnovel_display", 0).getString(key, null)

    @Test
    fun aTokenIsSealedAndAKeyLostReadsAsNone() {
        AndroidKeyStoreStandIn.install()
        PairStore.saveToken(app, "s1", "secret-token")
        assertTrue(stored("tok.s1")!!.startsWith("gcm:"))
        assertEquals("secret-token", PairStore.token(app, "s1"))
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        store.aliases().toList().forEach { store.deleteEntry(it) }
        assertNull(PairStore.token(app, "s1"))
    }

    @Test
    fun withoutAKeystoreTheTokenIsStoredPlain() {
        Security.removeProvider("AndroidKeyStore")
        PairStore.saveToken(app, "s1", "secret-token")
        assertEquals("plain:secret-token", stored("tok.s1"))
        assertEquals("secret-token", PairStore.token(app, "s1"))
    }

    @Test
    fun clearPairDropsTheCurrentServerOnlyAndClientIdStays() {
        app.getSharedPreferences("selnovel_display", 0).edit().putString("clientId", "").commit()
        val id = PairStore.clientId(app)
        assertEquals(32, id.length)
        assertEquals(id, PairStore.clientId(app))
        PairStore.saveToken(app, "old", "t0")
        PairStore.saveServer(app, "s1", "127.0.0.2", 47211, "Salon")
        PairStore.saveToken(app, "s1", "t1")
        PairStore.saveMonitor(app, "s1", "m1", true)
        PairStore.clearPair(app)
        assertNull(PairStore.savedId(app) ?: PairStore.savedHost(app) ?: PairStore.token(app, "s1") ?: PairStore.monitorKey(app, "s1"))
        assertEquals(47211, PairStore.savedPort(app))
        assertEquals("t0", PairStore.token(app, "old"))
    }
}
