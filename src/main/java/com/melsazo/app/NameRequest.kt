/*
 * Distinguishes creating a new collection from renaming an existing one by id.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.CollectionId

internal sealed interface NameRequest {
    data object Create : NameRequest

    data class Rename(val id: CollectionId) : NameRequest
}
