/*
 * Property reference mapping a movie to its name.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodMovie

private val MoviesPresenterPublishCalculateOrdered1 = VodMovie::name
