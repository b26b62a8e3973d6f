/*
 * Installs the crash handler when the application starts, ignoring any exception so startup
 * continues.
 */
package com.evtalio.app

import android.app.Application
import com.evtalio.app.crash.CrashHandler

class EvtaLioApp : Application() {
    override fun onCreate() {
        super.onCreate()
        runCatching {
            CrashHandler.install(this)
        }
    }
}
