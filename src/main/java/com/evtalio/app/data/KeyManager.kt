package com.evtalio.app.data

import com.evtalio.app.settings.SecureStore
import com.evtalio.app.settings.SecureStore.SecretKind
import com.evtalio.core.websearch.ErrorKind
import com.evtalio.core.websearch.KeyTestResult
import com.evtalio.core.websearch.ProviderId
import com.evtalio.core.websearch.WebSearchFactory
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * A search provider with usable access: its slot is active and configured.
 */
fun WebSettings.hasUsableActive(): Boolean =
    active.isNotBlank() && rows.any { it.id.wire == active && it.id.isSearch && it.configured }

/**
 * Why web search isn't usable, or null when it is.
 */
fun WebSettings.webIssue(): String? {
    // Either the active or the fallback slot counts here, unlike hasUsableActive, which checks
    // only active.
    val providerUsable = listOf(active, fallback).any { id ->
        id.isNotBlank() && rows.any { it.id.wire == id && it.id.isSearch && it.configured }
    }
    // An enabled Places key alone is enough; otherwise the message separates a saved but
    // unselected key from no key at all.
    return if (providerUsable || (usePlaces && hasPlacesKey)) null
    else if (hasSearchKey) "A search key is saved but no Active provider is selected. " +
        "Choose one in Settings > Search & Data Providers."
    else "No search provider connected. Add a Serper, Tavily or Brave key in Settings."
}

/**
 * Policy for key entry: after a key save configures a search provider and no
 * usable provider existed before, that provider becomes the Active slot (unless
 * one is already usable) and the "osm" and "web" sources are to be enabled.
 *
 * Returns the adjusted settings to persist plus the source IDs to enable, or
 * null when there's nothing to adjust.
 */
fun autoEnableAfterKeySave(
    before: WebSettings,
    after: WebSettings,
    id: ProviderId,
): KeyAutoEnable? {
    if (!id.isSearch) return null
    // A save that leaves this provider unconfigured changes nothing.
    if (after.rows.none { it.id == id && it.configured }) return null
    // Already had a usable provider: leave every setting alone.
    if (before.hasUsableActive()) return null
    // The saved provider becomes Active and is cleared from fallback, so it never fills both
    // slots.
    val next = if (after.hasUsableActive()) after
        else after.copy(
            active = id.wire,
            fallback = after.fallback.takeIf { it != id.wire }.orEmpty(),
        )
    return KeyAutoEnable(next, setOf("osm", "web"))
}

/**
 * Human-readable status line for a key test result.
 */
fun KeyTestResult.userMessage(): String = when {
    ok -> "Key OK"
    // Checked in order, so ok wins over any kind; other kinds show the result's own message.
    kind == ErrorKind.AUTH -> "Key rejected (401/403)"
    kind == ErrorKind.QUOTA -> "Quota or credits exhausted (402)"
    kind == ErrorKind.RATE -> "Rate limited, retry shortly"
    kind == ErrorKind.NETWORK -> "Network error"
    kind == ErrorKind.SERVER -> "Provider error (5xx), retry later"
    else -> message.takeIf { it.isNotBlank() } ?: "Test failed"
}

/**
 * Web-source + AI settings I/O for both modes. Server mode goes through
 * [RemoteApi] (the server runs the key tests); local mode uses the
 * [SecureStore], the selected AI key and a local key test.
 */
class KeyManager(private val store: SecureStore) {

    private suspend fun remote(): RemoteApi {
        val url = store.serverUrl.first()
        val token = store.readSecret(SecretKind.SERVER_TOKEN)
            ?: throw IllegalStateException("Server token missing - add it in Settings")
        return RemoteApi(url, token)
    }

    suspend fun load(mode: String): WebSettings = withContext(Dispatchers.IO) {
        if (mode == "server") {
            try {
                val api = remote()
                val c = api.providers()
                // There is always one row per known provider, and a provider the server does not
                // list shows as "Not set".
                val rows = ProviderId.entries.map { id ->
                    val p = c.providers.firstOrNull { it.id == id.wire }
                    KeyRow(id, p?.configured == true, serverStatus(p))
                }
                // A null active or fallback provider becomes an empty string.
                WebSettings(rows, c.activeProvider ?: "", c.fallbackProvider ?: "",
                    c.usePlaces, c.useFirecrawl, c.depth, c.monthlyCap,
                    usageText(c.usage), c.aiKeyConfigured)
            } catch (e: Exception) {
                // Any failure in server mode, including a missing token, becomes one row per
                // provider carrying the error text, and every other setting keeps its default.
                WebSettings(ProviderId.entries.map {
                    KeyRow(it, false, "Could not reach server: ${e.message}")
                })
            }
        } else {
            val rows = ProviderId.entries.map { id ->
                val kind = SecretKind.forProvider(id)
                val saved = store.hasSecret(kind)
                KeyRow(id, saved, localStatus(saved, store.last4(kind), store.lastTest(kind)))
            }
            WebSettings(
                rows,
                store.webActive.first(),
                store.webFallback.first(),
                store.usePlaces.first(),
                store.useFirecrawl.first(),
                store.webDepth.first(),
                store.webMonthlyCap.first(),
                usageText(store.usageThisMonth().mapKeys { it.key.wire }),
                store.readAiKey(store.aiType.first()) != null,
            )
        }
    }

    suspend fun saveKey(mode: String, id: ProviderId, key: String): Unit = withContext(Dispatchers.IO) {
        // The key is trimmed in both modes.
        if (mode == "server") remote().saveProviderKey(id.wire, key.trim())
        else store.saveSecret(SecretKind.forProvider(id), key.trim())
    }

    suspend fun removeKey(mode: String, id: ProviderId): Unit = withContext(Dispatchers.IO) {
        if (mode == "server") remote().removeProviderKey(id.wire)
        else store.removeSecret(SecretKind.forProvider(id))
    }

    /** Friendly one-line result. */
    suspend fun test(mode: String, id: ProviderId): String = withContext(Dispatchers.IO) {
        if (mode == "server") {
            val r = remote().testProvider(id.wire)
            // A failed test with a blank message falls back to naming the failure kind.
            if (r.ok) "Key OK" else r.message.ifBlank { "Test fail (${r.kind})" }
        } else {
            val kind = SecretKind.forProvider(id)
            // Without a saved key nothing is tested and no test result is stored.
            val key = store.readSecret(kind) ?: return@withContext "Save a key first"
            val res = WebSearchFactory.testKey(id, key)
            val msg = res.userMessage()
            // The stored result feeds the local status line that load shows later.
            store.saveTestResult(kind, res.ok, msg)
            msg
        }
    }

    suspend fun saveConfig(mode: String, ui: WebSettings): Unit = withContext(Dispatchers.IO) {
        if (mode == "server") {
            remote().saveProviderConfig(ui.active, ui.fallback, ui.usePlaces,
                ui.useFirecrawl, ui.depth, ui.monthlyCap)
        } else {
            store.saveWebConfig(ui.active, ui.fallback, ui.usePlaces,
                ui.useFirecrawl, ui.depth, ui.monthlyCap)
        }
    }

    private fun serverStatus(p: RemoteApi.ProviderItem?): String =
        if (p?.configured == true) {
            "Saved on server ...${p.last4 ?: ""}" +
                when (p.lastTestOk) {
                    true -> " - tested OK ${p.lastTestAt?.let { shortDate(it) } ?: ""}"
                    false -> " - last test failed"
                    null -> ""
                }
        } else "Not set"

    /** [lastTest] is stored as "ok|<millis>" or "fail|<millis>|<message>". */
    private fun localStatus(configured: Boolean, last4: String?, lastTest: String?): String {
        if (!configured) return "Not set"
        // The limit of 3 keeps a failure message that itself contains "|" in one piece, so
        // "fail|123|a|b" gives ["fail", "123", "a|b"].
        val parts = lastTest?.split("|", limit = 3)
        val test = when (parts?.firstOrNull()) {
            "ok" -> " - tested OK ${parts.getOrNull(1)?.toLongOrNull()?.let { shortDate(it) } ?: ""}"
            "fail" -> " - last test: ${parts.getOrNull(2) ?: ""}"
            else -> ""
        }
        return "Saved ...${last4 ?: ""}$test"
    }

    private fun shortDate(ms: Long): String =
        DateFormat.getDateInstance(DateFormat.SHORT).format(Date(ms))

    /**
     * For example, {"a"=3} gives "This month: a 3 calls".
     */
    private fun usageText(usage: Map<String, Int>): String =
        if (usage.isEmpty()) "No web searches this month."
        else "This month: " + usage.entries.joinToString(", ") { "${it.key} ${it.value} calls" }
}
