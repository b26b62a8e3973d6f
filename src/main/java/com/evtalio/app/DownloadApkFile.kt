/*
 * Fetches the manifest's APK through UpdateChecker, copying each reported progress value into
 * downloadPct and returning the downloaded file.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableIntState
import com.evtalio.app.update.UpdateChecker
import com.evtalio.app.update.VersionManifest
import java.io.File

internal suspend fun downloadApkFile(
    activity: MainActivity,
    manifest: VersionManifest,
    downloadPct: MutableIntState,
): File = UpdateChecker.downloadApk(activity, manifest.apkUrl) { downloadPct.intValue = it }
