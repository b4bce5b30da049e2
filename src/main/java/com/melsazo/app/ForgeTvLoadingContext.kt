/*
 * Enumerates five loading contexts: general, movies, series, live TV and guide.
 */
package com.melsazo.app

enum class ForgeTvLoadingContext { General, Movies, Series, LiveTv, Guide }
