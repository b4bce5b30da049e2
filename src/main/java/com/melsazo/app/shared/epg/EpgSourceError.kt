/*
 * Reasons a guide source could not be resolved, each with a fixed message for users.
 */
package com.melsazo.app.shared.epg

public enum class EpgSourceError(public val userMessage: String) {
    PROFILE_NOT_FOUND("The connection is no longer available."),
    INVALID_SOURCE("The programme guide address is not supported."),
    GENERIC("The programme guide could not be prepared."),
}
