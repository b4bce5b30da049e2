package com.melsazo.app

/**
 * A resolved focus target: the id and its index in the list it was resolved against.
 */
data class ForgeCatalogFocusTarget(
    val id: String,
    val index: Int,
)
