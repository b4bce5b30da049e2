/*
 * Bundles two callbacks, each taking a CollectionItemRef, that moveOrOpen receives on item clicks.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.CollectionItemRef

class ForgeCollectionItemCallbacks(
    val openDetails: (CollectionItemRef) -> Unit,
    val playLive: (CollectionItemRef) -> Unit,
)
