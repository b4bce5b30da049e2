/*
 * Summary of one read: validity, early stop, bytes received, objects skipped.
 */
package com.melsazo.app.shared.catalog.series

internal data class SeriesReadOutcome(
    val valid: Boolean,
    val stoppedEarly: Boolean,
    val receivedBytes: Long,
    val skippedObjects: Int,
)
