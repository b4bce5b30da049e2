/*
 * Holds raw, unvalidated user input for an M3U connection; EPG optional.
 */
package com.melsazo.app.shared.domain.connection

data class M3uConnectionDraft(
    val displayName: String,
    val playlistUrl: String,
    val epgUrl: String? = null,
)
