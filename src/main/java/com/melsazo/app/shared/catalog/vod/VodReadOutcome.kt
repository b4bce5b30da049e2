/*
 * Summary of a VOD read: validity, early stop, byte count and skipped objects.
 */
package com.melsazo.app.shared.catalog.vod

internal data class VodReadOutcome(
    val valid: Boolean,
    val stoppedEarly: Boolean,
    val receivedBytes: Long,
    val skippedObjects: Int,
)
