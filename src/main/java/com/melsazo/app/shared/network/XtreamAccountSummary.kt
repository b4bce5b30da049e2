package com.melsazo.app.shared.network

/** Xtream account summary fields. */
data class XtreamAccountSummary(
    val accountStatus: String?,
    val expiresAt: String?,
    val activeConnections: Int?,
    val maximumConnections: Int?,
    val serverName: String?
)
