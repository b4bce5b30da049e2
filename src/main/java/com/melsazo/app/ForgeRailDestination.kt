/*
 * Gives each navigation rail destination a string-resource label and an icon written as path-data
 * text. A rail item wraps one of these values. inFooter places Connections and Settings in the
 * rail footer and every other destination in the middle, and it does this by identity, so
 * reordering the entries does not change the split.
 */
package com.melsazo.app

import androidx.annotation.StringRes

/**
 * Each iconPath is path-data text made of M, L, H, V, A, Q and Z commands, and every endpoint lies
 * between 2 and 22.
 */
internal enum class ForgeRailDestination(
    @param:StringRes val labelRes: Int,
    val iconPath: String,
) {
    Home(
        labelRes = R.string.nav_home,
        iconPath = "M3 10 L12 3 L21 10 V21 H15 V15 H9 V21 H3 Z",
    ),
    /**
     * The first piece ends in a space so the closing Z and the next M stay separate commands once
     * the pieces are joined; Connections and Settings depend on the same spacing.
     */
    LiveTv(
        labelRes = R.string.nav_live_tv,
        iconPath = "M4 8 H20 Q21 8 21 9 V20 Q21 21 20 21 H4 Q3 21 3 20 V9 Q3 8 4 8 Z " +
            "M8 3 L12 7 L16 3",
    ),
    Guide(
        labelRes = R.string.nav_guide,
        iconPath = "M3 4 H21 V20 H3 Z M3 9 H21 M3 14 H21 M9 9 V20",
    ),
    Movies(
        labelRes = R.string.nav_movies,
        iconPath = "M3 3 H21 V21 H3 Z M7 3 V21 M17 3 V21 M3 9 H7 M3 15 H7 M17 9 H21 M17 15 H21",
    ),
    Series(
        labelRes = R.string.nav_series,
        iconPath = "M3 8 H17 V21 H3 Z M7 4 H21 V17",
    ),
    Search(
        labelRes = R.string.nav_search,
        iconPath = "M17 10 A7 7 0 1 1 3 10 A7 7 0 1 1 17 10 Z M15 15 L21 21",
    ),
    Collections(
        labelRes = R.string.nav_collections,
        iconPath = "M3 5 H10 L12 8 H21 V20 H3 Z M3 11 H21",
    ),
    Connections(
        labelRes = R.string.nav_connections,
        iconPath = "M10 14 L14 10 M8 16 L6 18 A3 3 0 0 1 2 14 L7 9 A3 3 0 0 1 11 9 " +
            "M16 8 L18 6 A3 3 0 0 1 22 10 L17 15 A3 3 0 0 1 13 15",
    ),
    Settings(
        labelRes = R.string.nav_settings,
        iconPath = "M3 6 H10 M14 6 H21 M10 6 A2 2 0 1 0 14 6 A2 2 0 1 0 10 6 " +
            "M3 12 H6 M10 12 H21 M6 12 A2 2 0 1 0 10 12 A2 2 0 1 0 6 12 " +
            "M3 18 H14 M18 18 H21 M14 18 A2 2 0 1 0 18 18 A2 2 0 1 0 14 18",
    );

    /** Utility destinations stay out of the content area: rail footer, not rail middle. */
    val inFooter: Boolean get() = this == Connections || this == Settings
}
