/*
 * Public two-value enum naming what a search targets, unlike the internal MoviesFocusZone.
 */
package com.melsazo.app

enum class MoviesSearchTarget {
    Movies,
    Categories
}
