/*
 * Holds raw Xtream form input, including password; EPG URL optional.
 */
package com.melsazo.app.shared.domain.connection

data class XtreamConnectionDraft(
    val displayName: String,
    val serverUrl: String,
    val username: String,
    val password: String,
    val epgUrl: String? = null,
)
