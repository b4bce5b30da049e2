/*
 * Lists the four arrow directions that catalogHeaderFocusDestination takes for moving header
 * focus.
 */
package com.melsazo.app

enum class CatalogHeaderFocusDirection {
    Up,
    Down,
    Left,
    Right,
}
