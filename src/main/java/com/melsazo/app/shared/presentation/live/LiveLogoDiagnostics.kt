/*
 * Records what was found in a channel's raw logo value: its scheme, which URL parts were present,
 * and whether it was accepted or why not.
 */
package com.melsazo.app.shared.presentation.live

data class LiveLogoDiagnostics(
    val hasRawLogo: Boolean,
    val scheme: LiveLogoScheme,
    val hasUserInfo: Boolean,
    val hasQuery: Boolean,
    val hasFragment: Boolean,
    val accepted: Boolean,
    val rejectReason: LiveLogoRejectReason?,
) {
    companion object {
        /**
         * Default for a channel with no logo: nothing present, scheme OTHER, not accepted, reason
         * MISSING.
         */
        fun missing(): LiveLogoDiagnostics =
            LiveLogoDiagnostics(
                hasRawLogo = false,
                scheme = LiveLogoScheme.OTHER,
                hasUserInfo = false,
                hasQuery = false,
                hasFragment = false,
                accepted = false,
                rejectReason = LiveLogoRejectReason.MISSING,
            )
    }
}
