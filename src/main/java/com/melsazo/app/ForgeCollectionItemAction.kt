/*
 * Names the four actions offered on a collection item.
 */
package com.melsazo.app

enum class ForgeCollectionItemAction {
    Open,
    Watch,
    Move,
    Remove,
}
