/*
 * Lists five catalog zones as plain enum constants, with no behavior.
 */
package com.melsazo.app

internal enum class CatalogZone { Header, Search, Filter, Categories, Grid }
