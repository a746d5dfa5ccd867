package com.selnovel.display

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test helper: runs MainActivity as its host starts it, in real time, and reads its screen. */
class Tv {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    fun status() = text(R.id.status)
    fun string(id: Int) = activity.getString(id)
    fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** The texts of the server list's entries, in order. */
    fun entries(): List<String> {
        val list = activity.findViewById<android.widget.LinearLayout>(R.id.servers)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    /** Presses the first list entry whose text starts with the given text. */
    fun press(start: String) {
        val list = activity.findViewById<android.widget.LinearLayout>(R.id.servers)
        val entry = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { (it as TextView).text.startsWith(start) } ?: fail("no entry $start in ${entries()}")
        (entry as View).performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the worker and the main looper run until check() holds. */
    fun until(what: String, seconds: Int = 20, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (check()) return
            if (System.currentTimeMillis() > deadline) fail("$what; status '${status()}', list ${entries()}")
            Thread.sleep(50)
        }
    }

    /** Destroys the activity and waits until its worker has left its sockets. */
    fun close() {
        controller.pause().stop().destroy()
        Thread.getAllStackTraces().keys.filter { it.name == "selnovel-display" }.forEach { it.join(5000) }
    }
}
