/*
 * Extracts the series id stored in a user state's key, turning each state into its series id.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.preferences.series.SeriesUserState

private val FavoriteSeriesIdMapper: (SeriesUserState) -> SeriesId = { it.key.seriesId }
