/*
 * Reads the saved crash report, deletes its pending marker so it is not surfaced again, and builds
 * the whole screen in code: a title, a hint, the report in a scrollable selectable monospace view,
 * and a row of Copy, Share and Restart buttons. The report string is read once in onCreate and
 * captured by each button's handler, so copying and sharing act on exactly the text on screen.
 * Restart opens MainActivity in a fresh task and finishes every activity below this one in the
 * current task.
 */
package com.evtalio.app.crash

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.evtalio.app.MainActivity

/**
 * Runs in a separate `:crash` process, so it can still appear after the main process
 * is dead. Shows the report, lets the user copy/share it, and restarts the app.
 */
class CrashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built from the application's files dir with the same "crash" subfolder the handler
        // writes to, so this process reads what the failed process saved.
        val store = CrashHandler.store(this)
        // read gives null for a missing or blank file, so the fallback sentence is shown instead
        // of an empty body.
        val report = store.read() ?: "No crash report was saved."
        // Only the marker is deleted, not the report file, so the text stays readable here and on
        // later reads until clear is called.
        store.markShown()

        // Converts 16dp to pixels, truncating; at density 2.75 this gives 44.
        val pad = (16 * resources.displayMetrics.density).toInt()

        val title = TextView(this).apply {
            text = "EvtaLio stopped unexpectedly"
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
        }

        val hint = TextView(this).apply {
            text = "Tap Copy error and send it to support. Your saved prospects are kept on this phone."
            setTextColor(Color.parseColor("#B6C0D4"))
            setPadding(0, pad / 2, 0, pad / 2)
        }

        val body = TextView(this).apply {
            text = report
            setTextIsSelectable(true)
            typeface = Typeface.MONOSPACE
            textSize = 11f
            setTextColor(Color.parseColor("#E6EAF2"))
        }

        // Height 0 with weight 1 gives the scroll view all vertical space left after the title,
        // hint and buttons, so a long trace scrolls while the buttons stay on screen.
        val scroll = ScrollView(this).apply {
            addView(body)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(button("Copy error") { copy(report) })
            addView(button("Share") { share(report) })
            addView(button("Restart") { restart() })
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#090D16"))
            setPadding(pad, pad * 2, pad, pad)
            addView(title)
            addView(hint)
            addView(scroll)
            addView(buttons)
        }
        setContentView(root)
    }

    /**
     * Width 0 and weight 1 on every button split the row into three equal parts whatever the label
     * lengths.
     */
    private fun button(label: String, onClick: () -> Unit): Button = Button(this).apply {
        text = label
        isAllCaps = false
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    }

    private fun copy(report: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("EvtaLio crash report", report))
        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }

    private fun share(report: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, report)
        }
        // The chooser lets the user pick the target app each time rather than reusing a default
        // handler.
        startActivity(Intent.createChooser(send, "Share crash report"))
    }

    private fun restart() {
        // CLEAR_TASK only takes effect together with NEW_TASK; together they start MainActivity as
        // the root of a cleared task, so Back cannot return to the crash screen.
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        ))
        finishAffinity()
    }
}
