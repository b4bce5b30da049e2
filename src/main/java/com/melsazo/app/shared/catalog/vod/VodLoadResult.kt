package com.melsazo.app.shared.catalog.vod

/** Result of loading VOD categories and movies, with no provider details in failure values. */
public sealed interface VodLoadResult {
    /** Successful VOD category and movie load. */
    public data class Success(public val catalog: VodCatalog) : VodLoadResult

    /** Load completed without usable VOD data. */
    public data object Unavailable : VodLoadResult

    /** Load failed without provider-sensitive failure details. */
    public data object Failure : VodLoadResult
}
