/*
 * Models guide loading as exactly one of five states, with no shared fields.
 */
package com.melsazo.app

sealed interface ForgeGuideLoadState {
    data object Initial : ForgeGuideLoadState
    data object Refreshing : ForgeGuideLoadState
    data object Ready : ForgeGuideLoadState
    /**
     * Partial carries optional channel counts, both null by default.
     */
    data class Partial(
        val channelsWithGuide: Int? = null,
        val channelsInView: Int? = null,
    ) : ForgeGuideLoadState

    data object NoGuide : ForgeGuideLoadState
}
