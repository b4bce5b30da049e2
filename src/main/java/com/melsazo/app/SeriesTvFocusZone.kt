package com.melsazo.app

/**
 * Private, so this enum is visible only inside this file.
 */
internal enum class SeriesTvFocusZone { Category, CategorySearch, SeriesSearch, Series }
