/*
 * Selects whether a search is aimed at series or at categories.
 */
package com.melsazo.app

enum class SeriesSearchTarget {
    Series,
    Categories,
}
