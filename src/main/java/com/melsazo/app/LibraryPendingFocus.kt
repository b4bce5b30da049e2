/*
 * Stores a prior list of strings together with an optional focused id.
 */
package com.melsazo.app

internal class LibraryPendingFocus(
    val before: List<String>,
    val focusedId: String?
)
