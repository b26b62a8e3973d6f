package com.evtalio.core.http

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Response
import java.io.IOException

/** Cancellable OkHttp execute. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
suspend fun <T> Call.executeCancellable(block: (Response) -> T): T =
    withContext(Dispatchers.IO) {
        // The watcher waits for cancellation and then cancels the blocking OkHttp call directly.
        val call = this@executeCancellable
        // UNDISPATCHED runs the watcher up to awaitCancellation before execute blocks this thread,
        // so a cancellation during execute always reaches call.cancel().
        val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } catch (t: Throwable) { call.cancel(); throw t }
        }
        try {
            // use closes the response even when block throws.
            call.execute().use { block(it) }
        } catch (e: IOException) {
            // Cancelling the call makes execute throw IOException.
            ensureActive() // a cancelled call is a CancellationException, not a network error
            throw e
        } finally { watcher.cancel() }
    }
