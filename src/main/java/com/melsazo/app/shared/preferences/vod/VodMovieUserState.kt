package com.melsazo.app.shared.preferences.vod

/**
 * Defaults describe a movie the user never touched. toString also omits favoriteUpdatedAtMillis.
 */
data class VodMovieUserState(
    val key: VodMovieUserStateKey,
    val favorite: Boolean = false,
    val favoriteUpdatedAtMillis: Long? = null,
    val explicitlyWatched: Boolean = false,
) {
    // The key identifies the connection and movie, so it is kept out of logs.
    override fun toString(): String =
        "VodMovieUserState(key=[redacted], favorite=$favorite, explicitlyWatched=$explicitlyWatched)"
}
