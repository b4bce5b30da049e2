/*
 * Pairs diagnostic text with its source; `known` needs a non-Unknown source and non-blank text.
 */
package com.melsazo.app

data class CinematicDiagValue(
    val text: String?,
    val source: CinematicDiagSource,
) {
    val known: Boolean get() = source != CinematicDiagSource.Unknown && !text.isNullOrBlank()
}
