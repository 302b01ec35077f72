/*
 * Accepts an update manifest only when every field passes its check; allowedUrl exposes the URL
 * rule alone.
 */
package com.soltetix.privacyvault.updates

import com.soltetix.privacyvault.BuildConfig

object OfficialUpdatePolicy {
    /**
     * No slash can appear and the name cannot start with a dot, so the path stays under downloads
     * and ends in .apk.
     */
    private val urlRegex =
        Regex("https://vault-updates\\.example/downloads/[a-zA-Z0-9_-][a-zA-Z0-9._-]*\\.apk")
    private val shaRegex = Regex("[a-f0-9]{64}")

    fun allowedUrl(value: String): Boolean = urlRegex.matches(value)

    /**
     * With current 41, version codes 42 through 2,100,000,000 pass; channel must equal the current
     * one, itself stable or beta.
     */
    fun isAllowed(
        current: Int,
        currentChannel: String,
        code: Long,
        versionName: String,
        channel: String,
        packageName: String,
        certificate: String,
        downloadUrl: String,
        sha256: String,
        size: Long,
        notes: String,
    ): Boolean =
        currentChannel in setOf("stable", "beta") &&
            channel == currentChannel &&
            current.toLong() + 1L <= code && code < 2_100_000_001L &&
            packageName == BuildConfig.APPLICATION_ID &&
            certificate == "3e211235f2f4a3133b767820178e7dcfac9f2735b8a215a30a03c80bd0deb1d5" &&
            allowedUrl(downloadUrl) &&
            shaRegex.matches(sha256) &&
            1L <= size && size < 209_715_201L &&
            versionName.length in 1..60 &&
            versionName.none(Char::isISOControl) &&
            notes.length in 1..5000
}
