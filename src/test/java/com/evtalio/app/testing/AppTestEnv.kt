package com.evtalio.app.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.evtalio.app.data.AppDatabase

/**
 * Per-test host set-up for the data layer: the keystore stand-in, a fresh AppDatabase singleton
 * for this test's application, and WorkManager's test driver playing the system's part.
 */
object AppTestEnv {
    fun start(): Context {
        FakeAndroidKeyStore.install()
        val context: Context = ApplicationProvider.getApplicationContext()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        return context
    }
}
