/*
 * Pairs a catalog title string with its list of tags.
 */
package com.melsazo.app

data class ForgeCatalogTitle(
    val title: String,
    val tags: List<String>,
)
