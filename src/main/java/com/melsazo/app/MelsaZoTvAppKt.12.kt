package com.melsazo.app

// Safe-area padding applies to the catalog screens only, never while the guide or a details screen is shown.
fun shouldApplyCatalogSafeArea(
    guideVisible: Boolean,
    movieDetailsVisible: Boolean,
    seriesDetailsVisible: Boolean,
    liveCatalogVisible: Boolean,
    moviesCatalogVisible: Boolean,
    seriesCatalogVisible: Boolean
): Boolean =
    !guideVisible && !movieDetailsVisible && !seriesDetailsVisible &&
        (liveCatalogVisible || moviesCatalogVisible || seriesCatalogVisible)
