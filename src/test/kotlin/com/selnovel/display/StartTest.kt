package com.selnovel.display

import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private var tv: Tv? = null

    @After
    fun close() {
        tv?.close()
    }

    @Test
    fun opensOnTheServerListWithVersionAndName() {
        val tv = Tv().also { tv = it }
        val app = tv.activity
        assertEquals("v1.0.15", tv.text(R.id.version))
        assertTrue(tv.text(R.id.deviceName).endsWith(" " + PairStore.clientId(app).takeLast(4)))
        assertTrue(app.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        tv.until("the list") { tv.status() == tv.string(R.string.pick) && tv.entries() == listOf(tv.string(R.string.add_ip)) }
        assertTrue(tv.visible(R.id.splash) && tv.visible(R.id.statusChip))
    }

    @Test
    fun withASavedServerGoesLookingForIt() {
        val app = RuntimeEnvironment.getApplication()
        // An address that nothing answers on, so the wait screen stays.
        PairStore.saveServer(app, "s9", "127.0.0.9", 47299, "Salon")
        val tv = Tv().also { tv = it }
        tv.until("the wait screen") {
            tv.status() == tv.string(R.string.waiting) &&
                tv.entries() == listOf("Salon", tv.string(R.string.change_server), tv.string(R.string.add_ip))
        }
    }

    @Test
    fun resourcesKeepTheNumbersThatRJavaNames() {
        val app = RuntimeEnvironment.getApplication()
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val name = field.name.replace('_', '.').takeIf { type.simpleName == "style" } ?: field.name
                assertEquals("${type.simpleName}/$name", field.getInt(null),
                    app.resources.getIdentifier(name, type.simpleName, app.packageName))
            }
        }
    }
}
