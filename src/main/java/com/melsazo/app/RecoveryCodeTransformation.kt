package com.melsazo.app

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Display-only grouping for recovery codes: joins the code groups with "-".
 * It never changes the underlying field value.
 */
private object RecoveryCodeTransformation : VisualTransformation {
    /**
     * Display-only: the field value keeps the raw code without dashes.
     */
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val groups = forgeRecoveryCodeGroups(raw)
        val formatted = groups.joinToString("-")
        // The offset mapping is built from the raw length, so cursor positions translate between
        // raw and dashed text.
        return TransformedText(AnnotatedString(formatted), recoveryCodeOffsetMapping(raw.length))
    }
}
