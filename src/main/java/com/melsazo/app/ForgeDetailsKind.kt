/*
 * Lists the two detail kinds, Movie and Series.
 */
package com.melsazo.app

enum class ForgeDetailsKind { Movie, Series }
