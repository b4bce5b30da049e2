/*
 * Enumerates five preparation stages, each carrying a string resource id for its label.
 */
package com.melsazo.app

import androidx.annotation.StringRes

/** Provider-preparation stage order and display label. */
internal enum class ForgeProviderStage(@param:StringRes val label: Int) {
    /**
     * Declared first, so it has ordinal 0, and reordering entries changes every ordinal.
     */
    Connecting(R.string.loading_stage_connecting),
    Channels(R.string.loading_stage_channels),
    Movies(R.string.loading_stage_movies),
    Series(R.string.loading_stage_series),
    Guide(R.string.loading_stage_guide),
}
