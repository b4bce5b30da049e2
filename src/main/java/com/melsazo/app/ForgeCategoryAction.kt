/*
 * Lists the seven category actions, from Rename through Move.
 */
package com.melsazo.app

enum class ForgeCategoryAction {
    Rename,
    RestoreName,
    Pin,
    Unpin,
    Hide,
    Restore,
    Move,
}
