/*
 * Holds search state under an identity string, with the mode defaulting to Browse.
 */
package com.melsazo.app

internal data class TvSearchState(
    val identity: String,
    val mode: TvSearchMode = TvSearchMode.Browse,
)
