package com.melsazo.app

import androidx.annotation.StringRes

/**
 * Per-surface announcement and signature-capsule strings. The announcement (TalkBack) and the
 * visible capsule share a source by construction so a screen-reader user hears the same state
 * the screen paints.
 */
enum class ForgeSkeletonSurface(
    @param:StringRes val announcement: Int,
    @param:StringRes val signatureMessage: Int,
) {
    /**
     * Both strings come from one constant, so a surface cannot exist with an announcement but no
     * capsule text, or the reverse.
     */
    Home(R.string.loading_announce_home, R.string.cs_home_preparing),
    LiveOnAir(R.string.loading_announce_live, R.string.loading_stage_channels),
    Movies(R.string.loading_announce_movies, R.string.catalog_loading_movies),
    Series(R.string.loading_announce_series, R.string.catalog_loading_series),
    MovieDetails(R.string.loading_announce_movie_details, R.string.cin_details_loading_movie),
    SeriesDetails(R.string.loading_announce_series_details, R.string.cin_details_loading_series),
    /**
     * Timeline uses the guide string keys; there are no separate timeline strings.
     */
    Timeline(R.string.loading_announce_guide, R.string.loading_guide_initial),
    Collections(R.string.loading_announce_collections, R.string.collections_loading),
}
