/*
 * Enumerates three OK-key hint variants a live row can show.
 */
package com.melsazo.app

enum class ForgeLiveOkHint {
    StartPreview,
    Fullscreen,
    PreviewingOther
}
