package com.evtalio.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.evtalio.app.BuildConfig
import com.evtalio.core.http.ResilientDns
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks a remote version manifest and downloads / installs APK updates.
 */
object UpdateChecker {

    /** Remote version manifest location. */
    const val MANIFEST_URL = BuildConfig.UPDATE_MANIFEST_URL

    /** Defense-in-depth: only allow updates from these hosts. */
    private val allowedHosts = setOf(
        "updates.example",
        "www.updates.example",
    )

    /** This app's installed versionCode. */
    fun currentVersionCode(): Int = BuildConfig.VERSION_CODE

    /** This app's installed versionName. */
    fun currentVersionName(): String = BuildConfig.VERSION_NAME

    // ignoreUnknownKeys lets future manifest additions land cleanly.
    internal val json = Json {
        ignoreUnknownKeys = true
    }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(ResilientDns.shared)
        .connectTimeout(20L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        // Redirects are followed; every hop must pass the allowlist.
        .followRedirects(true)
        .addNetworkInterceptor { chain ->
            val hopUrl = chain.request().url.toString()
            if (!isAllowedHttpsUrl(hopUrl)) {
                throw IOException("Redirect target not allowlisted")
            }
            chain.proceed(chain.request())
        }
        .build()

    /**
     * "Check for update", from Settings or quietly at start-up.
     * Returns Available only if manifest versionCode > current.
     *
     * A manifest response is accepted only when its Content-Type is absent,
     * blank, or a JSON or text/plain type.
     */
    suspend fun checkForUpdate(): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(MANIFEST_URL)
                .header("Accept", "application/json")
                .get()
                .build()

            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return@withContext UpdateCheckResult.Failed(
                        "Update check failed (${resp.code})"
                    )
                }
                val body = resp.body
                    ?: return@withContext UpdateCheckResult.Failed("Empty response")

                // Content-Type gate: accept JSON or text/plain; a blank
                // Content-Type is let through.
                val contentType = body.contentType()?.toString().orEmpty()
                if (contentType.isNotBlank()) {
                    val accepted =
                        contentType.contains("json", ignoreCase = true) ||
                            contentType.contains("text/plain", ignoreCase = true)
                    if (!accepted) {
                        return@withContext UpdateCheckResult.Failed(
                            "Unexpected Content-Type: $contentType"
                        )
                    }
                }

                val raw = body.string()
                val manifest = json.decodeFromString(VersionManifest.serializer(), raw)

                if (!isAllowedHttpsUrl(manifest.apkUrl)) {
                    return@withContext UpdateCheckResult.Failed(
                        "APK URL not allowlisted"
                    )
                }

                if (manifest.minSdk > Build.VERSION.SDK_INT) {
                    return@withContext UpdateCheckResult.Failed(
                        "Update needs Android API ${manifest.minSdk}+"
                    )
                }

                return@withContext if (manifest.versionCode > currentVersionCode()) {
                    UpdateCheckResult.Available(manifest)
                } else {
                    UpdateCheckResult.UpToDate
                }
            }
        } catch (e: Exception) {
            UpdateCheckResult.Failed(e.message ?: "Update check failed")
        }
    }

    /**
     * Download APK to filesDir/updates. Returns the local file.
     *
     * Progress is reported as a percentage while the content length is
     * known, and 100 is always emitted once the file is written and closed.
     */
    suspend fun downloadApk(
        context: Context,
        apkUrl: String,
        onProgress: (Int) -> Unit
    ): File = withContext(Dispatchers.IO) {
        require(isAllowedHttpsUrl(apkUrl)) { "APK URL not allowlisted" }

        val req = Request.Builder().url(apkUrl).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("Download failed (${resp.code})")

            val body = resp.body ?: error("Empty APK body")

            // Accept the common APK content types; any application/* type
            // passes as well, and a blank Content-Type is let through.
            val contentType = body.contentType()?.toString().orEmpty()
            if (contentType.isNotBlank()) {
                val accepted =
                    contentType.contains("apk", ignoreCase = true) ||
                        contentType.contains("octet-stream", ignoreCase = true) ||
                        contentType.contains("zip", ignoreCase = true) ||
                        contentType.contains("binary", ignoreCase = true) ||
                        contentType.startsWith("application/", ignoreCase = true)
                if (!accepted) {
                    error("Unexpected APK Content-Type: $contentType")
                }
            }

            val dir = File(context.filesDir, "updates")
            if (!dir.exists()) dir.mkdirs()
            val out = File(dir, "evtalio-update.apk")

            val totalBytes = body.contentLength()
            var writtenBytes = 0L
            var lastEmitted = -1
            val input: InputStream = body.byteStream()

            input.use { ins ->
                out.outputStream().use { os ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        os.write(buf, 0, n)
                        writtenBytes += n
                        if (totalBytes > 0) {
                            val pct = ((writtenBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
                            if (pct != lastEmitted) {
                                lastEmitted = pct
                                onProgress(pct)
                            }
                        }
                    }
                    os.flush()
                }
            }
            // Always emit 100 at the end so the UI exits the 'Downloading...'
            // state.
            onProgress(100)

            return@withContext out
        }
    }

    /** Supports Android O+ "install unknown apps" gating. */
    fun canRequestInstall(context: Context): Boolean {
        val pm = context.packageManager
        return pm.canRequestPackageInstalls()
    }

    /** Opens system settings to allow installs from this app. */
    fun intentToAllowInstalls(context: Context): Intent {
        return Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )
    }

    /** Starts ACTION_VIEW for the downloaded APK. */
    fun installApk(context: Context, apkFile: File) {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(i)
    }

    /**
     * True only for https URLs whose host is in the allowlist.
     */
    fun isAllowedHttpsUrl(url: String): Boolean {
        return try {
            val u = Uri.parse(url)
            if (!u.scheme.equals("https", ignoreCase = true)) return false
            val host = u.host?.lowercase() ?: return false
            allowedHosts.any { it == host }
        } catch (_: Exception) {
            false
        }
    }
}
