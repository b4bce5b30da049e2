/*
 * Enumerates four collection actions: open, rename, move and delete.
 */
package com.melsazo.app

enum class ForgeCollectionAction {
    Open,
    Rename,
    Move,
    Delete
}
