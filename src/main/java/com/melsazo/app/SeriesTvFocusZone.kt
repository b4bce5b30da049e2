package com.melsazo.app

/**
 * Private, so this enum is visible only inside this file.
 */
private enum class SeriesTvFocusZone { Category, CategorySearch, SeriesSearch, Series }
