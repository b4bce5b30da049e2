package com.melsazo.app.shared.catalog.vod

/**
 * Summary of one read, with counts of bytes and skipped objects.
 */
private data class VodReadOutcome(
    val valid: Boolean,
    val stoppedEarly: Boolean,
    val receivedBytes: Long,
    val skippedObjects: Int,
)
