/*
 * Combines several sources of facts about collection members behind one object. info merges an
 * injected lookup, stored presentations and recent live presentations, taking each field from the
 * first source that has it. availability checks observed live provider IDs before the catalog
 * snapshot. cachedMetadata maps member types to metadata types and turns lookup failures into
 * null. Every source defaults to empty.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.catalog.meta.MediaMetadataType
import com.melsazo.app.shared.preferences.collections.CollectionCatalogSnapshot
import com.melsazo.app.shared.preferences.collections.CollectionItemAvailability
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.collections.CollectionPresentation
import java.util.concurrent.CancellationException

/** Catalog facts displayed for a collection member. */
class ForgeCollectionCatalog(
    val snapshot: CollectionCatalogSnapshot = CollectionCatalogSnapshot.Empty,
    private val lookup: (CollectionItemRef) -> ForgeCollectionItemInfo? = { null },
    val metadata: ForgeCatalogMetadataLookup? = null,
    private val presentations: Map<CollectionItemRef, CollectionPresentation> = emptyMap(),
    private val recentLive: Map<CollectionItemRef, CollectionPresentation> = emptyMap(),
    private val observedLiveIds: Set<String> = emptySet(),
) {
    /** Resolves the current catalogue title and artwork for one collection member. */
    fun info(ref: CollectionItemRef): ForgeCollectionItemInfo? {
        val item = lookup(ref)
        val presentation = presentations[ref]
        val recent = recentLive[ref]
        // Lookup title wins, then presentation, then recent live; lookup and recent titles pass
        // through forgeBlankToNull, the presentation title does not.
        val title = item?.title.forgeBlankToNull() ?: presentation?.title ?: recent?.title.forgeBlankToNull()
        // Same precedence for the image, with forgeCollectionImageUrl applied to the lookup and
        // recent URLs but not the presentation URL.
        val imageUrl = forgeCollectionImageUrl(item?.imageUrl)
            ?: presentation?.imageUrl
            ?: forgeCollectionImageUrl(recent?.imageUrl)
        // Null only when no source yields a title or image, so a member with just a title still
        // gets info.
        return if (title == null && imageUrl == null) {
            null
        } else {
            ForgeCollectionItemInfo(
                title = title,
                imageUrl = imageUrl,
            )
        }
    }

    fun availability(ref: CollectionItemRef): CollectionItemAvailability =
        if (ref.type == CollectionItemType.Live && ref.providerId in observedLiveIds) {
            CollectionItemAvailability.Available
        } else {
            snapshot.availability(ref)
        }

    /**
     * Reads cached VOD metadata; live channels have none. Lookup failures
     * other than cancellation yield null.
     */
    suspend fun cachedMetadata(ref: CollectionItemRef): CachedMediaMetadata? {
        val type = when (ref.type) {
            CollectionItemType.Movie -> MediaMetadataType.Movie
            CollectionItemType.Series -> MediaMetadataType.Series
            // Live exits before the metadata source is consulted.
            CollectionItemType.Live -> return null
        }
        val metadata = metadata ?: return null
        return try {
            metadata.lookup(type, ref.providerId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * A catalog with no sources, answering from an empty snapshot.
         */
        val Empty = ForgeCollectionCatalog()
    }
}
