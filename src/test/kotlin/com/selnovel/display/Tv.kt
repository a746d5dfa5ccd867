package com.selnovel.display

import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selnovel.display.stubs.DisplayServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helper: runs MainActivity as its host starts it, in real time, and reads its screen. */
class Tv {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    /** Every text that the status line has shown. */
    val statuses = ArrayList<String>()

    init {
        activity.findViewById<TextView>(R.id.status).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) { statuses += s.toString() }
        })
    }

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

    /** A key press of the remote. */
    fun key(code: Int) {
        activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        idle()
    }

    /** Types the texts into the open dialog's fields, in order, and presses its positive button. */
    fun answerDialog(vararg texts: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun fields(view: View): List<EditText> = when (view) {
            is EditText -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
            else -> emptyList()
        }
        fields(dialog.window!!.decorView).zip(texts).forEach { (field, text) -> field.setText(text) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Picks the server from the list and waits until it asks for approval. */
    fun pick(name: String) {
        until("$name in the list") { entries().any { it.startsWith("$name\n") } }
        press("$name\n")
        until("the approve status") { status() == string(R.string.approve) }
    }

    /** Picks the server, approves it there and waits for its frames. */
    fun pair(server: Server, name: String) {
        pick(name)
        server.server.command("approve")
        until("frames") { showsFrame() }
    }

    /** True once a server's frame fills the screen. */
    fun showsFrame() = visible(R.id.frame) && !visible(R.id.splash) &&
        activity.findViewById<android.widget.ImageView>(R.id.frame).drawable != null

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the worker and the main looper run until check() holds. */
    fun until(what: String, seconds: Int = 20, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // The host's clock follows real time, so the player moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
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

/** A display server stand-in on this machine, streaming one small JPEG; log holds what it prints. */
class Server(vararg args: String) {
    val log = ByteArrayOutputStream()
    val server = DisplayServer(arrayOf(*args, jpeg().path), PrintStream(log, true, "UTF-8"))

    fun said() = log.toString("UTF-8")

    companion object {
        fun jpeg(): File = File.createTempFile("frame", ".jpg").also {
            it.deleteOnExit()
            ImageIO.write(BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }
    }
}
