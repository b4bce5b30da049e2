/*
 * Holds an update manifest whose init block throws IllegalArgumentException unless the minimum
 * code lies in 1..latest, the URL is HTTPS, the timestamp parses, and the notes are few and short.
 */
package com.melsazo.app.shared.updates

data class UpdateManifest(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minimumVersionCode: Int,
    val downloadUrl: String,
    val publishedAt: String,
    val releaseNotes: List<String>,
) {
    init {
        require(latestVersionCode > 0)
        require(minimumVersionCode in 1..latestVersionCode)
        require(latestVersionName.isNotBlank() && latestVersionName.length <= 80)
        require(isHttpsUpdateUrl(downloadUrl))
        require(isUpdateTimestamp(publishedAt))
        require(releaseNotes.size <= 10)
        require(releaseNotes.all { it.isNotBlank() && it.length <= 300 })
    }
}
