package com.evtalio.core.websearch

import com.evtalio.core.http.ResilientDns
import com.evtalio.core.http.executeCancellable
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Shared networking for the discovery providers: a client using the resilient DNS resolver, one
 * bounded execute that maps transport/HTTP failures onto [ErrorKind] without leaking secrets, and
 * [runTest] which backs the key tests.
 */
internal object ProviderHttp {

    fun defaultClient(): OkHttpClient =
        OkHttpClient.Builder()
            .dns(ResilientDns.shared)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    /**
     * Execute and return the body; throw a typed [ProviderException] naming [provider]. Error text
     * has [secret] scrubbed: request failures carry only the exception class + message, and HTTP
     * failures a truncated body.
     */
    suspend fun execute(
        http: OkHttpClient,
        request: Request,
        provider: ProviderId,
        secret: String,
    ): String {
        // A typed ProviderException raised inside the block is passed through before the
        // IOException handler, so its kind and scrubbed text stay as set.
        return try {
            http.newCall(request).executeCancellable { resp ->
                val body = resp.body?.string().orEmpty()
                // The body is read before the status check so an HTTP failure message can quote
                // the start of the server's reply.
                if (!resp.isSuccessful) {
                    val kind = when {
                        resp.code == 401 || resp.code == 403 -> ErrorKind.AUTH
                        resp.code == 429 -> ErrorKind.RATE
                        // 402, 432 and 433 are all reported as QUOTA. Any other non-2xx code
                        // outside 500..599 becomes BAD_RESPONSE.
                        resp.code == 402 || resp.code == 432 || resp.code == 433 -> ErrorKind.QUOTA
                        resp.code in 500..599 -> ErrorKind.SERVER
                        else -> ErrorKind.BAD_RESPONSE
                    }
                    // Only the first 160 body characters are kept, then the secret is scrubbed,
                    // e.g. "Serper HTTP 401: {...}".
                    throw ProviderException(
                        provider,
                        kind,
                        scrub("${provider.label} HTTP ${resp.code}: ${body.take(160)}", secret),
                    )
                }
                body
            }
        } catch (e: ProviderException) {
            throw e
        } catch (e: IOException) {
            throw ProviderException(
                provider,
                ErrorKind.NETWORK,
                scrub("${provider.label} network error: ${e.javaClass.simpleName}: ${e.message}", secret),
            )
        }
    }

    /**
     * Secrets shorter than 6 characters are left in place, so a very short key never rewrites
     * ordinary text.
     */
    fun scrub(text: String, secret: String): String =
        if (secret.length >= 6) text.replace(secret, "***") else text

    /** Run a health probe and normalize every outcome into a KeyTestResult for the UI. */
    suspend fun runTest(provider: ProviderId, block: suspend () -> Unit): KeyTestResult = try {
        block()
        KeyTestResult(true, null, "OK")
    } catch (e: ProviderException) {
        KeyTestResult(false, e.kind, e.message.orEmpty())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other exception becomes BAD_RESPONSE, prefixed with the provider label so the UI
        // still shows which provider failed.
        KeyTestResult(false, ErrorKind.BAD_RESPONSE, "${provider.label}: ${e.message}")
    }
}
