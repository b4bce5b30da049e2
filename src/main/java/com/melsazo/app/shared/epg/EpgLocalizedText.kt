/*
 * Text with an optional language tag; toString hides the text, but data-class equality still
 * compares both fields.
 */
package com.melsazo.app.shared.epg

data class EpgLocalizedText(val value: String, val language: String? = null) {
    override fun toString(): String = "EpgLocalizedText([redacted])"
}
