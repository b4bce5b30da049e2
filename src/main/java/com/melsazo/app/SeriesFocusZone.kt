package com.melsazo.app

/**
 * Private, so this enum is visible only inside this file.
 */
private enum class SeriesFocusZone { Category, CategorySearch, SeriesSearch, Series }
