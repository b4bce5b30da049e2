/*
 * Enumerates two catalog title placements, Below and Inside.
 */
package com.melsazo.app

enum class ForgeCatalogTitlePlacement {
    Below, Inside
}
