/*
 * Declares suspending loads of categories and movies for a connection profile, where movies may be
 * asked for with a null category id.
 */
package com.melsazo.app.shared.catalog.vod

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.domain.connection.ConnectionProfile

interface VodCatalogSource {
    suspend fun categories(profile: ConnectionProfile): VodLoadResult

    /**
     * The trace overloads ignore the trace and call the plain overload by default, so an
     * implementation overrides them only to record progress.
     */
    suspend fun categories(
        profile: ConnectionProfile,
        trace: CatalogLoadTrace,
    ): VodLoadResult = categories(profile)

    suspend fun movies(
        profile: ConnectionProfile,
        categoryId: VodCategoryId?,
    ): VodLoadResult

    suspend fun movies(
        profile: ConnectionProfile,
        categoryId: VodCategoryId?,
        trace: CatalogLoadTrace,
    ): VodLoadResult = movies(profile, categoryId)
}
