/*
 * Declares four focus-zone constants, visible only inside this module since the enum is internal.
 */
package com.melsazo.app

internal enum class MoviesFocusZone {
    Category,
    CategorySearch,
    MovieSearch,
    Movies
}
