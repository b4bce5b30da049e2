/*
 * Identifies an episode focus target by index and kind, either row or eye.
 */
package com.melsazo.app

data class SeriesEpisodeFocusNode(
    val index: Int,
    val kind: SeriesEpisodeFocusKind,
)
