/*
 * Posts one outreach e-mail to Resend's e-mail endpoint as a JSON body with a bearer key, and maps
 * the reply to a SendResult: success on 2xx, retryable on 429 or an IOException, and final for
 * anything else. Error text keeps at most 200 characters of the reply body and goes through
 * Redact, which replaces the API key in the message. A coroutine cancellation is rethrown so the
 * caller stops instead of recording a failure. The default client uses the shared ResilientDns
 * with a 15 s connect and a 20 s read timeout.
 */
package com.evtalio.core.outreach

import com.evtalio.core.http.ResilientDns
import com.evtalio.core.http.executeCancellable
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends through Resend's HTTP API:
 *   POST https://api.resend.com/emails
 *   Authorization: Bearer <apiKey>
 *   body: {from: "Name <address>", to: [address], subject, text}
 * A 2xx is a success; 429 and connection problems are transient; any other status is final.
 */
class ResendSender(
    private val apiKey: String,
    private val from: String,
    private val fromName: String,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(ResilientDns.shared)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
) : EmailSender {

    override suspend fun send(email: OutreachEmail): SendResult {
        // The sender line is built by MailText.address from the display name and address, and the
        // recipient and subject pass through MailText.clean, while the body text is sent
        // unchanged.
        val body = buildJsonObject {
            put("from", MailText.address(fromName, from))
            putJsonArray("to") { add(MailText.clean(email.to)) }
            put("subject", MailText.clean(email.subject))
            put("text", email.body)
        }
        val request = Request.Builder()
            .url("https://api.resend.com/emails")
            .header("Authorization", "Bearer $apiKey")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return try {
            // The lambda reads the whole reply body before looking at the status, so a 2xx reply
            // is also read in full.
            http.newCall(request).executeCancellable { resp ->
                val raw = resp.body?.string().orEmpty()
                when {
                    resp.isSuccessful -> SendResult.OK
                    // 429 is the only HTTP status treated as retryable; a 500, for example, falls
                    // to the next branch and is final.
                    resp.code == 429 -> SendResult.transient(Redact.secrets("Resend HTTP 429: ${raw.take(200)}", apiKey))
                    else -> SendResult.permanent(Redact.secrets("Resend HTTP ${resp.code}: ${raw.take(200)}", apiKey))
                }
            }
        } catch (e: CancellationException) {
            // Caught ahead of the general Exception clause, which would otherwise turn a cancelled
            // send into a permanent failure.
            throw e
        } catch (e: IOException) {
            // Timeouts and failed connections are IOExceptions, so they count as transient and the
            // send can be tried again.
            SendResult.transient(Redact.secrets("Connection problem: ${e.message ?: e.javaClass.simpleName}", apiKey))
        } catch (e: Exception) {
            // Any other exception is final. With no message, the exception's simple class name is
            // used instead.
            SendResult.permanent(Redact.secrets(e.message ?: e.javaClass.simpleName, apiKey))
        }
    }
}
