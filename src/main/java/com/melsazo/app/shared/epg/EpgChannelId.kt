/*
 * Wraps a trimmed, non-blank guide channel id whose toString hides the value, and from turns null
 * or blank input into null.
 */
package com.melsazo.app.shared.epg

@JvmInline
value class EpgChannelId private constructor(val value: String) {
    override fun toString(): String = "EpgChannelId([redacted])"

    companion object {
        fun from(value: String?): EpgChannelId? = value?.trim()?.takeIf(String::isNotEmpty)?.let(::EpgChannelId)
    }
}
