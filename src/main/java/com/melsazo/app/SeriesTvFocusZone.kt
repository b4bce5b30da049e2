package com.melsazo.app

/**
 * Internal, so the focus listeners in the other files of this package can read it.
 */
internal enum class SeriesTvFocusZone { Category, CategorySearch, SeriesSearch, Series }
