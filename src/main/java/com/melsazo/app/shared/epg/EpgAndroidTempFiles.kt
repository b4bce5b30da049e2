/*
 * Keeps one cache subfolder for EPG temp files: configure must run first and prunes stale epg_
 * files, then create places new temp files there.
 */
package com.melsazo.app.shared.epg

import java.io.File
import java.io.IOException

object EpgAndroidTempFiles {
    private var directory: File? = null

    fun configure(cache: File) {
        val nested = File(cache, "forge_epg_temp").apply { mkdirs() }
        // Drop leftover temp files older than one day.
        nested.listFiles().orEmpty()
            .filter { it.name.startsWith("epg_") && System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L }
            .forEach { it.delete() }
        directory = nested
    }

    /**
     * Throws IllegalStateException if configure was never called.
     */
    @Throws(IOException::class)
    fun create(): File = File.createTempFile("epg_", ".tmp", checkNotNull(directory) { "EPG cache not configured" })
}
