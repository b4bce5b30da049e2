package com.melsazo.app.shared.preferences.collections

import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.M3uConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import com.melsazo.app.shared.preferences.persistedDisplayImageUrl
import com.melsazo.app.shared.preferences.persistedDisplayText

// Optional display hint (title and image) kept alongside a collection item.
data class CollectionPresentation(
    val title: String?,
    val imageUrl: String?,
    val updatedAtMillis: Long = 0L,
) {
    /**
     * Title and image URL are left out so they never reach logs.
     */
    override fun toString(): String = "CollectionPresentation(updatedAtMillis=$updatedAtMillis)"

    // Returns this hint re-validated for persistence against the owning profile, or null
    // when nothing is safe to store. Titles containing a URL or Xtream secrets are dropped,
    // as are images that match the EPG or playlist URL or use the Xtream credentials.
    internal fun forStorage(
        profile: ConnectionProfile? = null,
        type: CollectionItemType? = null,
    ): CollectionPresentation? {
        // A title is kept only if it passes persistedDisplayText, is non-empty after trimming and
        // contains no "://".
        var title = persistedDisplayText(title)?.trim()?.takeIf { it.isNotEmpty() && !it.contains("://") }
        if (title != null && profile is XtreamConnectionProfile && title.containsXtreamSecret(profile)) {
            title = null
        }

        val isLive = type == CollectionItemType.Live
        val image = persistedDisplayImageUrl(imageUrl, isLiveChannel = isLive)
        val imageReference = when {
            image == null -> null

            // Live logos are checked against the profile; other types go through
            // publicImageReference only.
            isLive -> liveLogoReference(image, profile)

            else -> {
                publicImageReference(image)
            }
        }?.takeIf { reference ->
            !reference.equals(profile?.epgUrl?.value, ignoreCase = true) &&
                !(profile is M3uConnectionProfile && reference.equals(profile.playlistUrl.value, ignoreCase = true))
        }?.takeIf { reference ->
            profile !is XtreamConnectionProfile || !reference.usesXtreamCredentials(profile)
        }

        // A hint with neither title nor image is not stored at all, so callers get null.
        return if (title == null && imageReference == null) {
            null
        } else {
            // updatedAtMillis is carried over unchanged.
            copy(title = title, imageUrl = imageReference)
        }
    }
}
