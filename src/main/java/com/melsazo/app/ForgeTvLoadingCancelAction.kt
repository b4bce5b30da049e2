/*
 * Pairs a label with its click handler; as a data class, equality compares both fields.
 */
package com.melsazo.app

data class ForgeTvLoadingCancelAction(
    val label: String,
    val onClick: () -> Unit,
)
