/*
 * A catalog category made of an id, a name and an optional ForgeCatalogVirtual, which is null by
 * default.
 */
package com.melsazo.app

data class ForgeCatalogCategory(
    val id: String,
    val name: String,
    val virtual: ForgeCatalogVirtual? = null,
)
