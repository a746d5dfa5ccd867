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
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().toList().forEach {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(it)
        }
        assertNull(PairStore.token(app, "s1"))
    }

    @Test
    fun withoutAKeystoreTheTokenIsStoredPlain() {
        Security.removeProvider("AndroidKeyStore")
        PairStore.saveToken(app, "s1", "secret-token")
        assertEquals("plain:secret-token", stored("tok.s1"))
        assertEquals("secret-token", PairStore.token(app, "s1"))
    }
}
