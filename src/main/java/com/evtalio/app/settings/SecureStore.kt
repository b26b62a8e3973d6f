/*
 * Keeps the app's settings in a Preferences DataStore. Plain values are exposed as Flows that fall
 * back to defaults when a key is absent, and each suspend save function writes them in one edit
 * transaction. Secrets pass through encrypt, which uses an AES/GCM key held in the Android
 * Keystore under one alias, and are stored as Base64 of the IV followed by the ciphertext.
 * readSecret reverses this and yields null on any failure. AI keys live in one slot per provider
 * type, and migrateLegacyAiKey runs before they are read, written or reconfigured so that a key
 * still in the single legacy slot is moved first.
 */
package com.evtalio.app.settings

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.data.SearchSessionCodec
import com.evtalio.app.data.SearchSessionState
import com.evtalio.core.search.LeadLimit
import com.evtalio.core.websearch.ProviderId
import java.time.YearMonth
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Preferences DataStore with secrets encrypted by an Android Keystore AES/GCM key.
 * The ciphertext is stored in DataStore.
 */
class SecureStore(private val context: Context) {

  /**
   * Keystore entry name shared by getOrCreateKey and encrypt's recovery path; changing it orphans
   * the existing key and makes every stored secret unreadable.
   */
  private val alias = "evtalio_aes"

  /**
   * Each Flow re-emits on every DataStore change and substitutes its default only when the key is
   * missing, so a saved empty string comes back as is.
   */
  val mode: Flow<String> = context.dataStore.data.map { it[KEY_MODE] ?: ServerMode.OFFLINE }
  val serverUrl: Flow<String> = context.dataStore.data.map { it[KEY_SERVER_URL] ?: "" }
  val overpassUrl: Flow<String> = context.dataStore.data.map { it[KEY_OVERPASS] ?: "https://overpass-api.de/api/interpreter" }
  val contactEmail: Flow<String> = ContactEmailFlow(context.dataStore.data)
  val aiType: Flow<String> = context.dataStore.data.map { it[KEY_AI_TYPE] ?: "gemini" }
  val aiBaseUrl: Flow<String> = AiBaseUrlFlow(context.dataStore.data)
  val aiModel: Flow<String> = AiModelFlow(context.dataStore.data)

  // Local monitors, stored as JSON.
  val localMonitorsJson: Flow<String?> = context.dataStore.data.map { it[KEY_LOCAL_MONITORS] }

  /**
   * Reads a single snapshot via first() instead of observing; returns null when nothing was ever
   * written.
   */
  suspend fun readLocalMonitors(): String? = context.dataStore.data.first()[KEY_LOCAL_MONITORS]
  suspend fun writeLocalMonitors(json: String) { context.dataStore.edit { it[KEY_LOCAL_MONITORS] = json } }

  /**
   * Passes the raw stored string, which is null when no session has been saved, straight to
   * SearchSessionCodec.decode.
   */
  suspend fun readSearchSession() = SearchSessionCodec.decode(context.dataStore.data.first()[KEY_SEARCH_SESSION])
  suspend fun writeSearchSession(state: SearchSessionState) {
    context.dataStore.edit { it[KEY_SEARCH_SESSION] = SearchSessionCodec.encode(state) }
  }

  suspend fun saveMode(v: String) = context.dataStore.edit { it[KEY_MODE] = v }
  suspend fun saveServerUrl(v: String) = context.dataStore.edit { it[KEY_SERVER_URL] = v }
  suspend fun saveContactEmail(v: String) = context.dataStore.edit { it.saveContactEmail(v) }
  suspend fun saveOverpass(v: String) = context.dataStore.edit { it[KEY_OVERPASS] = v }
  suspend fun saveAiType(v: String) = context.dataStore.edit { it[KEY_AI_TYPE] = v }
  suspend fun saveAiModel(v: String) = context.dataStore.edit { it[KEY_AI_MODEL] = v }
  /** Saves the AI base URL; clears the legacy AI key when a previously set base URL changes. */
  suspend fun saveAiBaseUrl(v: String) {
    // The old value is read before the edit so the comparison sees the previous URL; a null old
    // value means first setup and leaves the key alone.
    val old = context.dataStore.data.first()[KEY_AI_BASE]
    context.dataStore.edit { it[KEY_AI_BASE] = v }
    // Only the legacy slot is cleared here; the per-provider AI keys are untouched, unlike in
    // saveAiConfig.
    if (old != null && old != v) context.dataStore.edit { it.remove(KEY_AI_KEY_ENC) }
  }

  suspend fun saveSecret(kind: SecretKind, plain: String) {
    // Encryption runs outside the edit block, so a Keystore failure throws before anything is
    // written.
    val enc = encrypt(plain)
    context.dataStore.edit {
      // Ciphertext and the hint are written in one transaction so they stay in step; e.g. plain
      // "sk-abc9876" stores "9876", and a 3-character key is kept whole.
      it[prefKey(kind)] = enc
      // Provider keys also keep their last four characters (see last4).
      if (kind.providerId != null) it[stringPreferencesKey("last4_${kind.name}")] = plain.takeLast(4)
    }
  }

  suspend fun readSecret(kind: SecretKind): String? {
    val enc = context.dataStore.data.first()[prefKey(kind)] ?: return null
    // Any decryption failure (bad Base64, a replaced Keystore key, a GCM tag that fails to verify)
    // becomes null, the same result as an absent secret, while hasSecret still reports true.
    return try { decrypt(enc) } catch (e: Exception) { null }
  }

  suspend fun removeSecret(kind: SecretKind) {
    // Also clears the last4 hint and the saved test result, so no stale hint outlives the key.
    context.dataStore.edit {
      it.remove(prefKey(kind))
      it.remove(stringPreferencesKey("last4_${kind.name}"))
      it.remove(stringPreferencesKey("test_${kind.name}"))
    }
  }

  suspend fun hasSecret(kind: SecretKind): Boolean = context.dataStore.data.first()[prefKey(kind)] != null

  suspend fun last4(kind: SecretKind): String? = context.dataStore.data.first()[stringPreferencesKey("last4_${kind.name}")]

  // --- Key test results ---
  suspend fun saveTestResult(kind: SecretKind, ok: Boolean, message: String) {
    // Stored as "ok|millis|message" or "fail|millis|message"; because the message may itself
    // contain '|', only the first two separators delimit fields.
    context.dataStore.edit { it.saveTestResult(kind, ok, message) }
  }

  suspend fun lastTest(kind: SecretKind): String? = context.dataStore.data.first()[stringPreferencesKey("test_${kind.name}")]

  /** Secret kinds; non-legacy kinds are stored under keys derived from their names. */
  enum class SecretKind(val providerId: ProviderId? = null) {
    /**
     * Only these two map to fixed keys in prefKey; every other constant's storage key comes from
     * its name, so renaming a constant loses its saved value.
     */
    AI_KEY, SERVER_TOKEN, // legacy single-key slots (see prefKey)
    AI_KEY_GEMINI, AI_KEY_OPENAI, AI_KEY_ANTHROPIC, AI_KEY_CUSTOM, // per-provider AI keys
    /**
     * Only constants with a providerId get last4 hints and can be found by forProvider.
     */
    SERPER_KEY(ProviderId.SERPER), TAVILY_KEY(ProviderId.TAVILY), BRAVE_KEY(ProviderId.BRAVE),
    PLACES_KEY(ProviderId.PLACES), FIRECRAWL_KEY(ProviderId.FIRECRAWL),
    SMTP_PASSWORD, RESEND_KEY; // outreach providers
    companion object {
      /** Per-provider AI key slot for a given AI provider type. */
      fun forAiType(type: String): SecretKind = when (type) {
        "openai_compatible" -> AI_KEY_OPENAI; "anthropic" -> AI_KEY_ANTHROPIC
        "custom" -> AI_KEY_CUSTOM; else -> AI_KEY_GEMINI
      }
      /**
       * Throws NoSuchElementException when no constant carries the given id.
       */
      fun forProvider(id: ProviderId): SecretKind = entries.first { it.providerId == id }
    }
  }

  /**
   * Maps a kind to its storage key; e.g. AI_KEY_OPENAI maps to "secret_ai_key_openai".
   */
  internal fun prefKey(kind: SecretKind): Preferences.Key<String> = when (kind) {
    SecretKind.AI_KEY -> KEY_AI_KEY_ENC
    SecretKind.SERVER_TOKEN -> KEY_TOKEN_ENC
    else -> stringPreferencesKey("secret_${kind.name.lowercase()}")
  }

  /** Per-provider AI key (each provider keeps its own key; switching doesn't lose the others'). */
  suspend fun readAiKey(type: String): String? {
    // Migration runs first so a key still in the legacy slot is copied into a per-provider slot
    // before the lookup.
    migrateLegacyAiKey()
    return readSecret(SecretKind.forAiType(type))
  }
  suspend fun saveAiKey(type: String, plain: String) {
    migrateLegacyAiKey()
    saveSecret(SecretKind.forAiType(type), plain)
  }

  /**
   * Copies a legacy single AI key (KEY_AI_KEY_ENC) into the slot for the currently selected
   * AI type unless that slot already has a key, then clears the legacy slot.
   */
  suspend fun migrateLegacyAiKey() {
    // Returns early when the legacy slot is empty or fails to decrypt, so an undecryptable legacy
    // value is never cleared here.
    val legacy = readSecret(SecretKind.AI_KEY) ?: return
    // The target is the currently selected type, not the type passed to readAiKey or saveAiKey;
    // with no saved type it is the Gemini slot.
    val slot = SecretKind.forAiType(aiType.first())
    // An existing per-provider key wins, and the legacy value is then discarded.
    if (!hasSecret(slot)) saveSecret(slot, legacy)
    context.dataStore.edit { it.remove(KEY_AI_KEY_ENC) }
  }

  /** Persist the AI provider config; clears the type's key when its previously set base URL changes. */
  suspend fun saveAiConfig(type: String, baseUrl: String, model: String) {
    // Migrate a legacy single key into the per-provider slot BEFORE any config edit.
    migrateLegacyAiKey()
    // The snapshot is taken after migration and before the edit, so oldType and oldBase reflect
    // the previous config.
    val prefs = context.dataStore.data.first()
    val oldType = prefs[KEY_AI_TYPE] ?: "gemini"
    val oldBase = prefs[KEY_AI_BASE]
    context.dataStore.edit { it[KEY_AI_TYPE] = type; it[KEY_AI_BASE] = baseUrl; it[KEY_AI_MODEL] = model }
    // Only discard the key when an already configured endpoint changes for the same provider type.
    if (oldBase != null && oldBase != baseUrl && oldType == type) {
      // E.g. type stays "anthropic" and the base changes from A to B: AI_KEY_ANTHROPIC, its last4
      // hint and its test result are removed. Switching from "gemini" to "anthropic" removes
      // nothing.
      removeSecret(SecretKind.forAiType(type))
    }
  }

  // --- Web-search discovery config. Provider keys are stored encrypted via SecretKind.forProvider(id). ---
  val webActive: Flow<String> = WebActiveFlow(context.dataStore.data)
  val webFallback: Flow<String> = WebFallbackFlow(context.dataStore.data)
  /**
   * Only the exact string "true" counts as on; a missing value or anything else reads as off.
   */
  val usePlaces: Flow<Boolean> = UsePlacesFlow(context.dataStore.data)
  val useFirecrawl: Flow<Boolean> = UseFirecrawlFlow(context.dataStore.data)
  /**
   * Unparseable values also fall back, so "abc" gives 4, the same as unset.
   */
  val webDepth: Flow<Int> = WebDepthFlow(context.dataStore.data)
  val webMonthlyCap: Flow<Int> = WebCapFlow(context.dataStore.data)
  /** Hide leads already seen in past searches. */
  val excludeSeen: Flow<Boolean> = ExcludeSeenFlow(context.dataStore.data) // default ON
  /**
   * Writes the "true"/"false" encoding that excludeSeen reads, where only "false" turns the filter off.
   */
  suspend fun setExcludeSeen(value: Boolean) { context.dataStore.edit { it.setExcludeSeen(value) } }

  // --- Outreach (email) — non-secret provider/name/limit config; keys stored encrypted via SecretKind. ---
  val outreach: Flow<OutreachSettings> = OutreachSettingsFlow(context.dataStore.data, this)
  /**
   * Writes every field in one transaction and overwrites all stored outreach values; port and
   * dailyLimit are stored as text, and the mode as "ai" or "exact".
   */
  suspend fun saveOutreach(s: OutreachSettings) {
    context.dataStore.edit { it.saveOutreach(s) }
  }

  /**
   * On by default like excludeSeen: only "false" turns it off.
   */
  val requireContact: Flow<Boolean> = RequireContactFlow(context.dataStore.data)
  suspend fun setRequireContact(value: Boolean) { context.dataStore.edit { it.setRequireContact(value) } }

  /**
   * Booleans are stored as "true"/"false" and numbers as decimal strings, matching the readers above.
   */
  suspend fun saveWebConfig(active: String, fallback: String, usePlaces: Boolean, useFirecrawl: Boolean, depth: Int, cap: Int) {
    context.dataStore.edit { it.saveWebConfig(active, fallback, usePlaces, useFirecrawl, depth, cap) }
  }

  // --- Last-used search inputs (country / sources / lead limit). ---
  suspend fun lastSources(): Set<String> =
    (context.dataStore.data.first()[KEY_LAST_SOURCES] ?: "osm").split(",").filter { it.isNotBlank() }.toSet()
  /**
   * An empty string means no saved country.
   */
  suspend fun lastCountry(): String = context.dataStore.data.first()[KEY_LAST_COUNTRY] ?: ""
  /** Last-used lead limit, or 100 when unset or not one of LeadLimit.OPTIONS. */
  suspend fun lastLimit(): Int = (context.dataStore.data.first()[KEY_LAST_LIMIT] ?: LeadLimit.DEFAULT).let { if (it in LeadLimit.OPTIONS) it else LeadLimit.DEFAULT }
  /**
   * Stored under an Int key, unlike most settings. On read, lastLimit replaces any value outside
   * LeadLimit.OPTIONS with 100, so an unlisted limit is not remembered.
   */
  suspend fun saveLastLimit(limit: Int) {
    context.dataStore.edit { it[KEY_LAST_LIMIT] = limit }
  }
  suspend fun saveLastCountry(code: String) { context.dataStore.edit { it[KEY_LAST_COUNTRY] = code } }
  suspend fun saveLastSources(sources: Set<String>) {
    // Sorting makes the stored string independent of set order, e.g. {web, osm} becomes "osm,web".
    // An empty set stores "", which lastSources reads back as an empty set rather than the "osm"
    // default.
    context.dataStore.edit { it[KEY_LAST_SOURCES] = sources.sorted().joinToString(",") }
  }
  /**
   * The niche is trimmed and lowercased, so " Bakery" and "bakery" share one entry.
   */
  suspend fun nicheTags(niche: String): String? = context.dataStore.data.first()[stringPreferencesKey("niche_tags_${niche.trim().lowercase()}")]
  suspend fun saveNicheTags(niche: String, tags: String) {
    context.dataStore.edit { it[stringPreferencesKey("niche_tags_${niche.trim().lowercase()}")] = tags }
  }

  // --- Per-provider monthly usage (provider calls). Stored as "usage_<YYYY-MM>_<provider>". ---
  internal fun monthKey(id: ProviderId): Preferences.Key<String> {
    // YearMonth prints as YYYY-MM, so each new month starts fresh keys; earlier months' entries
    // stay stored but are no longer read.
    val ym = YearMonth.now(); return stringPreferencesKey("usage_${ym}_${id.wire}")
  }
  /** Add newly-made provider calls to this month's tally. */
  suspend fun addUsage(calls: Map<ProviderId, Int>) {
    // Skips the write entirely when nothing is reported.
    if (calls.isEmpty()) return
    context.dataStore.edit { p ->
      calls.forEach { (id, n) ->
        if (n <= 0) return@forEach
        // Counts are read and incremented inside the edit transaction, so concurrent addUsage
        // calls don't lose updates; e.g. stored "3" plus 2 calls gives "5".
        val k = monthKey(id); p[k] = (((p[k] ?: "0").toIntOrNull() ?: 0) + n).toString()
      }
    }
  }
  suspend fun usageThisMonth(): Map<ProviderId, Int> {
    val p = context.dataStore.data.first()
    // Providers with zero usage are dropped by the filter below, so an empty map means no calls
    // this month.
    return ProviderId.entries.associateWith { id -> (p[monthKey(id)] ?: "0").toIntOrNull() ?: 0 }
      .filterValues { it > 0 }
  }
  /**
   * Sums only the providers whose isSearch is true.
   */
  suspend fun searchCallsThisMonth(): Int = usageThisMonth().filterKeys { it.isSearch }.values.sum()

  // --- AES/GCM crypto via AndroidKeyStore ---

  private fun getOrCreateKey(): SecretKey {
    // load(null) must run before the AndroidKeyStore can be queried.
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (ks.getKey(alias, null) as? SecretKey)?.let { return it }
    // A key is generated only when no entry exists under alias; the key material stays in the
    // Keystore and only a SecretKey handle is returned.
    val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    gen.init(
      KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build(),
    )
    return gen.generateKey()
  }

  private fun encryptOnce(plain: String): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // No IV is supplied, so the Keystore generates a fresh random one on every call; the cipher's
    // IV is then read back.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
    val iv = cipher.iv
    val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
    // Payload layout is the IV followed by the ciphertext with its GCM tag appended, in Base64
    // without line breaks; decrypt relies on this order.
    return Base64.encodeToString(iv + ct, Base64.NO_WRAP)
  }

  private fun encrypt(plain: String): String = try {
    encryptOnce(plain)
  } catch (e: Exception) {
    // Delete the possibly unusable Keystore entry and retry once with a fresh key.
    runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias) }
    // A second failure propagates to the saveSecret caller. After the delete, secrets saved under
    // the old key no longer decrypt and read as null.
    encryptOnce(plain)
  }

  private fun decrypt(payload: String): String {
    val all = Base64.decode(payload, Base64.NO_WRAP)
    // Takes the first 12 bytes as the IV, matching the layout encryptOnce writes.
    val iv = all.copyOfRange(0, 12)
    val ct = all.copyOfRange(12, all.size)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // Uses a 128-bit tag; doFinal throws if the tag does not verify, and readSecret turns that
    // into null.
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
    return String(cipher.doFinal(ct), Charsets.UTF_8)
  }

  companion object {
    const val DEFAULT_CONTACT_EMAIL = "app-contact@mailhost.example"

    /**
     * The string names are the identifiers stored on disk, so renaming one drops its saved value.
     */
    internal val KEY_MODE = stringPreferencesKey("mode")
    internal val KEY_LOCAL_MONITORS = stringPreferencesKey("local_monitors")
    internal val KEY_SEARCH_SESSION = stringPreferencesKey("search_session")
    internal val KEY_SERVER_URL = stringPreferencesKey("server_url")
    internal val KEY_OVERPASS = stringPreferencesKey("overpass")
    internal val KEY_CONTACT_EMAIL = stringPreferencesKey("contact_email")
    internal val KEY_AI_TYPE = stringPreferencesKey("ai_type")
    internal val KEY_AI_BASE = stringPreferencesKey("ai_base")
    internal val KEY_AI_MODEL = stringPreferencesKey("ai_model")
    internal val KEY_AI_KEY_ENC = stringPreferencesKey("ai_key_enc")
    internal val KEY_TOKEN_ENC = stringPreferencesKey("token_enc")
    // web-search
    internal val KEY_WEB_ACTIVE = stringPreferencesKey("web_active")
    internal val KEY_WEB_FALLBACK = stringPreferencesKey("web_fallback")
    internal val KEY_USE_PLACES = stringPreferencesKey("use_places")
    internal val KEY_USE_FIRECRAWL = stringPreferencesKey("use_firecrawl")
    internal val KEY_WEB_DEPTH = stringPreferencesKey("web_depth")
    internal val KEY_EXCLUDE_SEEN = stringPreferencesKey("exclude_seen")
    internal val KEY_REQUIRE_CONTACT = stringPreferencesKey("require_contact")
    // outreach (email)
    internal val KEY_OUT_PROVIDER = stringPreferencesKey("outreach_provider")
    internal val KEY_SMTP_HOST = stringPreferencesKey("smtp_host")
    internal val KEY_SMTP_PORT = stringPreferencesKey("smtp_port")
    internal val KEY_SMTP_USER = stringPreferencesKey("smtp_user")
    internal val KEY_SMTP_FROM_NAME = stringPreferencesKey("smtp_from_name")
    internal val KEY_SMTP_FROM_EMAIL = stringPreferencesKey("smtp_from_email")
    internal val KEY_RESEND_FROM = stringPreferencesKey("resend_from_email")
    internal val KEY_OUT_LIMIT = stringPreferencesKey("outreach_daily_limit")
    internal val KEY_OUT_START = stringPreferencesKey("outreach_window_start")
    internal val KEY_OUT_END = stringPreferencesKey("outreach_window_end")
    internal val KEY_OUT_SUBJECT = stringPreferencesKey("outreach_subject")
    internal val KEY_OUT_BODY = stringPreferencesKey("outreach_body")
    internal val KEY_OUT_MODE = stringPreferencesKey("outreach_mode")
    internal val KEY_OUT_OFFER = stringPreferencesKey("outreach_offer")
    internal val KEY_WEB_CAP = stringPreferencesKey("web_cap")
    internal val KEY_LAST_SOURCES = stringPreferencesKey("last_sources")
    internal val KEY_LAST_COUNTRY = stringPreferencesKey("last_country")
    /**
     * The only Int-typed key; it must keep that type to stay readable by lastLimit and
     * saveLastLimit.
     */
    internal val KEY_LAST_LIMIT = intPreferencesKey("last_lead_limit")
  }

}
