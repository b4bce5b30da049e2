/*
 * Suspending function that returns its Boolean argument unchanged.
 */
package com.melsazo.app

internal suspend fun seriesTvCatalogFirstPassThrough(value: Boolean): Boolean = value
