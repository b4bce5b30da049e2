/*
 * Holds optional display details for a home item, each of them null when unknown.
 */
package com.melsazo.app.shared.presentation.home

data class HomeItemMeta(
    val backdropUrl: String? = null,
    val posterUrl: String? = null,
    val year: Int? = null,
    val genre: String? = null,
    val plot: String? = null,
    val episodePlot: String? = null,
    val episodeThumbnailUrl: String? = null,
) {
    /**
     * True when any field but episodeThumbnailUrl is set, so a thumbnail alone counts as no
     * content.
     */
    val hasContent: Boolean
        get() = backdropUrl != null || posterUrl != null || year != null || genre != null || plot != null || episodePlot != null
}
