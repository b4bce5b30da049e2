package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodMovie

/**
 * Property reference mapping a movie to providerAddedAt.
 */
private val MoviesPresenterPublishCalculateOrdered2 = VodMovie::providerAddedAt
