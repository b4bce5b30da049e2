package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.domain.connection.ConnectionId

internal data class MetadataState(
    val profiles: List<MetadataProfile> = emptyList(),
    val lastSelectedId: ConnectionId? = null,
) {
    // Drops any profile with the same id and appends the given one at the end.
    fun upsert(profile: MetadataProfile): MetadataState = copy(
        profiles = profiles.filterNot { it.id == profile.id } + profile,
    )

    /**
     * Also clears the last selection when it pointed at the removed id; an unknown id leaves the
     * state unchanged.
     */
    fun remove(id: ConnectionId): MetadataState = copy(
        profiles = profiles.filterNot { it.id == id },
        lastSelectedId = lastSelectedId?.takeIf { it != id },
    )
}
