/*
 * Names the five nodes catalogHeaderFocusDestination moves focus between: three header nodes and
 * two searches.
 */
package com.melsazo.app

enum class CatalogHeaderFocusNode {
    Back,
    Sort,
    Refresh,
    PrimarySearch,
    CategorySearch,
}
