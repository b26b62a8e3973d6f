/*
 * Describes an available update: version, APK URL, and minimum SDK, defaulting to 26.
 */
package com.evtalio.app.update

import kotlinx.serialization.Serializable

@Serializable data class VersionManifest(
    val versionCode: Int, val versionName: String, val apkUrl: String, val minSdk: Int = 26,
)
