/*
 * Reads the favorite flag of a series user state as a Boolean predicate.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.preferences.series.SeriesUserState

private val FavoriteSelector: (SeriesUserState) -> Boolean = SeriesUserState::favorite
