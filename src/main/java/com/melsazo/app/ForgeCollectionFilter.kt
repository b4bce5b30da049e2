/*
 * Maps each filter choice to the collection item type it selects; All carries no type.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.CollectionItemType

enum class ForgeCollectionFilter(val type: CollectionItemType?) {
    All(null),
    Movies(CollectionItemType.Movie),
    Series(CollectionItemType.Series),
    Live(CollectionItemType.Live),
}
