/*
 * Holds two integers, favorite and watched, as an immutable data class.
 */
package com.melsazo.app

data class MovieContextLabels(
    val favorite: Int,
    val watched: Int
)
