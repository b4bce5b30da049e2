/*
 * Maps one focus move in the catalog header to the node that should take focus, or to null when no
 * destination is defined for that node and direction. Only exact node/direction pairs match,
 * checked top to bottom.
 */
package com.melsazo.app

/** Back ↔ Sort ↔ Refresh across the header; Back leads down to the primary search, Sort and Refresh to the category search. */
fun catalogHeaderFocusDestination(
    from: CatalogHeaderFocusNode,
    direction: CatalogHeaderFocusDirection,
    refreshEnabled: Boolean = true,
): CatalogHeaderFocusNode? = when {
    from == CatalogHeaderFocusNode.Back && direction == CatalogHeaderFocusDirection.Right -> CatalogHeaderFocusNode.Sort
    from == CatalogHeaderFocusNode.Back && direction == CatalogHeaderFocusDirection.Down -> CatalogHeaderFocusNode.PrimarySearch

    from == CatalogHeaderFocusNode.Sort && direction == CatalogHeaderFocusDirection.Left -> CatalogHeaderFocusNode.Back
    // With refresh disabled, Sort has no right neighbour, so Sort plus Right with refreshEnabled
    // false gives null. Refresh still maps Left and Down, since refreshEnabled is only checked
    // here.
    from == CatalogHeaderFocusNode.Sort && direction == CatalogHeaderFocusDirection.Right ->
        if (refreshEnabled) CatalogHeaderFocusNode.Refresh else null
    from == CatalogHeaderFocusNode.Sort && direction == CatalogHeaderFocusDirection.Down -> CatalogHeaderFocusNode.CategorySearch

    from == CatalogHeaderFocusNode.Refresh && direction == CatalogHeaderFocusDirection.Left -> CatalogHeaderFocusNode.Sort
    from == CatalogHeaderFocusNode.Refresh && direction == CatalogHeaderFocusDirection.Down -> CatalogHeaderFocusNode.CategorySearch

    from == CatalogHeaderFocusNode.PrimarySearch && direction == CatalogHeaderFocusDirection.Up -> CatalogHeaderFocusNode.Back
    // CategorySearch goes up to Sort, not Refresh, so Refresh, then Down, then Up lands on Sort.
    from == CatalogHeaderFocusNode.CategorySearch && direction == CatalogHeaderFocusDirection.Up -> CatalogHeaderFocusNode.Sort

    else -> null
}
