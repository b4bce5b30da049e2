/*
 * Result of a read: validity, limit flag, and object counts.
 */
package com.melsazo.app.shared.catalog.live

internal data class XtreamReadOutcome(
    val valid: Boolean,
    val limitExceeded: Boolean,
    val objectCount: Int,
    val skippedObjects: Int
)
