/*
 * Wraps Media3's default load error policy so loads judged session failures get neither retry nor
 * fallback, while other loads keep the default behaviour. The judgement passes the exception to
 * classifyMedia3ReconnectionFailure with an unspecified IO code and zero time. Non-permanent
 * results count as session failures, and so do permanent ones with a known permanent transport
 * cause.
 */
package com.melsazo.app.playback

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Disables retries and fallbacks for loads that are classified as session failures.
 */
@OptIn(UnstableApi::class)
class SessionLoadErrorPolicy : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
        if (isSessionFailure(loadErrorInfo)) {
            // TIME_UNSET tells the loader not to retry, so the error surfaces at once.
            C.TIME_UNSET
        } else {
            super.getRetryDelayMsFor(loadErrorInfo)
        }

    override fun getFallbackSelectionFor(
        fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
        loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
    ): LoadErrorHandlingPolicy.FallbackSelection? =
        if (isSessionFailure(loadErrorInfo)) {
            // Null picks no fallback, so no track or location is excluded.
            null
        } else {
            super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo)
        }

    // A permanent failure only counts when it has a known permanent transport cause.
    private fun isSessionFailure(info: LoadErrorHandlingPolicy.LoadErrorInfo): Boolean =
        classifyMedia3ReconnectionFailure(
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            info.exception,
            0L
        ).kind != ReconnectionFailureKind.Permanent ||
            info.exception.hasKnownPermanentTransportCause()
}
