/*
 * Installs a default uncaught-exception handler that formats a report with CrashReport, saves it
 * through CrashStore, launches CrashActivity and then ends the process. If any of that fails, the
 * error goes to the handler that was installed before. install must run first, because it sets
 * appContext, and until then note records nothing. note writes to a separate file in the same
 * folder, so non-fatal errors never replace the crash report or set its pending marker. Both paths
 * use versionLabel and deviceLabel for the report header.
 */
package com.evtalio.app.crash

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import com.evtalio.app.BuildConfig
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlin.system.exitProcess

/** Process-wide singleton that installs the uncaught-exception handler and records reports. */
object CrashHandler {

    /** Store for crash reports under the app's private files dir. */
    fun store(context: Context): CrashStore =
        CrashStore(File(context.applicationContext.filesDir, "crash"))

    /**
     * Set only by install; Volatile so note called on any thread sees the stored value.
     */
    @Volatile private var appContext: Context? = null

    /**
     * Best-effort, NON-fatal capture — for a flow that raised but is allowed to
     * continue showing its empty/error state. Never throws, never restarts the app.
     */
    fun note(where: String, error: Throwable) {
        // Called before install, this returns without recording anything.
        val ctx = appContext ?: return
        // Any I/O or formatting failure is swallowed, so callers never get an exception from here.
        runCatching {
            val dir = File(ctx.filesDir, "crash")
            dir.mkdirs()
            // A separate file so this never overwrites an actual crash report.
            File(dir, "non-fatal.txt").writeText(
                CrashReport.format(
                    thread = where,
                    error = error,
                    appVersion = versionLabel(),
                    device = deviceLabel(),
                    atMs = System.currentTimeMillis(),
                )
            )
        }
    }

    // Guards against handling a second crash while the first one is being handled.
    @Volatile private var handling = false

    /** `"versionName (versionCode)"`, so a saved crash report says which build produced it. */
    private fun versionLabel(): String = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    /**
     * Manufacturer and model, then the release string and the numeric SDK level, read from Build.
     */
    private fun deviceLabel(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    fun install(app: Application) {
        appContext = app
        // Kept so that errors this handler declines or cannot record still reach the earlier
        // handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()

        // The error capture + CrashActivity relaunch runs ONLY outside the `:crash`
        // process. If the shown CrashActivity itself threw, catching that again
        // would relaunch CrashActivity and loop, so there we just defer to the
        // previous handler.
        val inCrashProcess = isCrashProcess(app)
        // Runs on the thread that threw.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (handling || inCrashProcess) { previous?.uncaughtException(thread, error); return@setDefaultUncaughtExceptionHandler }
            // Set before any work, so an uncaught error on another thread during this work goes
            // straight to previous instead of starting a second report.
            handling = true
            // An exception from writing the report or starting the activity makes shown false.
            val shown = runCatching {
                store(app).write(
                    CrashReport.format(
                        thread = thread.name,
                        error = error,
                        appVersion = versionLabel(),
                        device = deviceLabel(),
                        atMs = System.currentTimeMillis(),
                    )
                )
                // Starting an activity from the application context requires NEW_TASK, and
                // CLEAR_TASK drops the crashed task.
                app.startActivity(
                    Intent(app, CrashActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                true
            }.getOrDefault(false)

            // The process is ended only after the crash screen was started; exitProcess follows in
            // case killProcess returns.
            if (shown) {
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            } else {
                previous?.uncaughtException(thread, error)
            }
        }
    }

    /** True when this is the separate `:crash` process hosting CrashActivity. */
    private fun isCrashProcess(app: Application): Boolean {
        // Android 9+ exposes the process name directly; older versions read it
        // from /proc/self/cmdline, trimming the trailing NULs.
        val name = runCatching {
            // VERSION_CODES.P is API 28, the first level with Application.getProcessName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                // Strips NUL and whitespace characters from both ends of the file contents.
                File("/proc/self/cmdline").readText().trim { it == '\u0000' || it.isWhitespace() }
            }
        }.getOrDefault("")
        // Matches a process whose name ends in ":crash", as the crash screen's process is named.
        return name.endsWith(":crash")
    }
}

/**
 * An edge-safe flow terminator. Instead of letting a failing flow crash the app,
 * record the failure non-fatally ([CrashHandler.note]) and emit the screen's own
 * empty/error [fallback] so the user keeps using the app.
 */
fun <T, R : T> Flow<R>.orFallback(where: String, fallback: T): Flow<T> =
    catch<T> { e -> CrashHandler.note(where, e); emit(fallback) }
