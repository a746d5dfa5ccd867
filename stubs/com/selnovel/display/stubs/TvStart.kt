/*
 * Stand-in for the TV around the app (not part of the app): Robolectric is the host. It starts the
 * real MainActivity and lets it run in real time until "quit", prints what the screen shows each time
 * that changes, and reads a remote's keys on standard input, one a line:
 *   up, down, ok, back, menu, type <text>, shot <file.png>, quit
 * Start: mvn -q test-compile exec:exec@tv (README). The app's own logic stays in the app.
 */
package com.selnovel.display.stubs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.test.platform.app.InstrumentationRegistry
import com.selnovel.display.MainActivity
import com.selnovel.display.R
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvStart {
    private lateinit var activity: MainActivity

    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        val keys = LinkedBlockingQueue<String>()
        Thread({
            System.`in`.bufferedReader().forEachLine { keys.put(it.trim()) }
            keys.put("quit")
        }, "remote").apply { isDaemon = true }.start()
        // A TV is driven by keys, not touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("TV açıldı. Kumanda: up, down, ok, back, menu, type <metin>, shot <dosya.png>, quit")
        var shown = ""
        while (!activity.isFinishing) {
            // The host's clock follows real time, so the player and the app's timers move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val screen = screen()
            if (screen != shown) { println(screen); shown = screen }
            val key = keys.poll() ?: run { Thread.sleep(50); null } ?: continue
            if (key == "quit") break
            press(key)
        }
        println("TV kapandı.")
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun root(): View = dialog()?.window?.decorView ?: activity.window.decorView

    private fun press(key: String) {
        val focused = root().findFocus()
        when {
            // Where nothing lies that way (a dialog's buttons side by side), the next or previous one.
            key == "up" -> (focused?.focusSearch(View.FOCUS_UP) ?: focused?.focusSearch(View.FOCUS_BACKWARD))?.requestFocus()
            key == "down" -> (focused?.focusSearch(View.FOCUS_DOWN) ?: focused?.focusSearch(View.FOCUS_FORWARD))?.requestFocus()
            key == "ok" -> focused?.performClick()
            key == "back" || key == "menu" -> {
                val code = if (key == "back") KeyEvent.KEYCODE_BACK else KeyEvent.KEYCODE_MENU
                dialog()?.cancel() ?: run {
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
            }
            key.startsWith("type ") -> (focused as? EditText)?.setText(key.removePrefix("type "))
            key.startsWith("shot ") -> shot(File(key.removePrefix("shot ").trim()))
            else -> println("Bilinmeyen tuş: $key")
        }
    }

    /** The screen, and an open dialog drawn over its middle, as a PNG. */
    private fun shot(file: File) {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        dialog()?.window?.decorView?.let {
            canvas.translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f)
            it.draw(canvas)
        }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ekran kaydedildi: ${file.absolutePath}")
    }

    private fun screen(): String {
        val out = StringBuilder("----\n")
        fun text(id: Int) = activity.findViewById<TextView>(id)
        out.append("TV: ${text(R.id.deviceName).text}  ${text(R.id.version).text}\n")
        if (activity.findViewById<View>(R.id.statusChip).visibility == View.VISIBLE) {
            val spinning = activity.findViewById<View>(R.id.spinner).visibility == View.VISIBLE
            out.append("Durum: ${text(R.id.status).text}${if (spinning) "  (dönüyor)" else ""}\n")
        }
        val focused = root().findFocus()
        if (activity.findViewById<View>(R.id.splash).visibility == View.VISIBLE) {
            val list = activity.findViewById<LinearLayout>(R.id.servers)
            if (focused === text(R.id.rename)) out.append("> ")
            out.append("[${text(R.id.rename).text}]\n")
            for (i in 0 until list.childCount) {
                val entry = list.getChildAt(i) as TextView
                val label = entry.text.toString().replace("\n", " — ")
                out.append(if (entry === focused) "> [$label]\n" else if (entry.isFocusable) "  [$label]\n" else "  $label\n")
            }
        }
        val frame = activity.findViewById<ImageView>(R.id.frame)
        val splash = activity.findViewById<View>(R.id.splash).visibility == View.VISIBLE
        (frame.drawable as? BitmapDrawable)?.bitmap?.takeIf { frame.visibility == View.VISIBLE && !splash }?.let {
            out.append("Görüntü: ${it.width}x${it.height}\n")
        }
        val video = activity.findViewById<PlayerView>(R.id.videoView)
        video.player?.takeIf { video.visibility == View.VISIBLE }?.let {
            val file = it.currentMediaItem?.localConfiguration?.uri?.lastPathSegment
            out.append("Video: $file ${if (it.isPlaying || it.playWhenReady) "oynuyor" else "duruyor"}, ses ${it.volume}\n")
        }
        (dialog() as? AlertDialog)?.let { d ->
            out.append("Pencere: ${d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}\n")
            fun fields(v: View): List<EditText> = when (v) {
                is EditText -> listOf(v)
                is ViewGroup -> (0 until v.childCount).flatMap { fields(v.getChildAt(it)) }
                else -> emptyList()
            }
            fields(d.window!!.decorView).forEach {
                out.append("${if (it === focused) "> " else "  "}Alan: '${it.text}' (${it.hint ?: ""})\n")
            }
            for (which in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
                val button: Button = d.getButton(which) ?: continue
                out.append("${if (button === focused) "> " else "  "}[${button.text}]\n")
            }
        }
        return out.toString().trimEnd()
    }
}
