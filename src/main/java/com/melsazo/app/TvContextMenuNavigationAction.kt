/*
 * Models context-menu navigation outcomes as a closed set; Focus and Activate carry an item index,
 * while Consume, Dismiss and Ignore are data-free singleton objects.
 */
package com.melsazo.app

internal sealed interface TvContextMenuNavigationAction {
    data class Focus(val index: Int) : TvContextMenuNavigationAction
    data class Activate(val index: Int) : TvContextMenuNavigationAction

    data object Consume : TvContextMenuNavigationAction
    data object Dismiss : TvContextMenuNavigationAction

    data object Ignore : TvContextMenuNavigationAction
}
