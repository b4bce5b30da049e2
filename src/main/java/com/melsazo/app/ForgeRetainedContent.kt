package com.melsazo.app

/**
 * Last successfully loaded content disposition.
 * Ownership is not merely an optional label: a render may use this value only when
 * its connection and authorization epoch still match the identity requested by the UI.
 */
internal data class ForgeRetainedContent<T : Any>(
    val value: T,
    val connectionId: String,
    val authorizationEpoch: Int
)
