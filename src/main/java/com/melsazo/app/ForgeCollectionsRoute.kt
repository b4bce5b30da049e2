package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemRef

/**
 * A collections route for one connection: the open detail, the collection and
 * item to focus, and the active filter.
 */
public data class ForgeCollectionsRoute(
    public val connectionId: ConnectionId,
    public val connectionName: String,
    public val connectionType: ConnectionType?,
    /** The open collection, when the surface is showing its detail. */
    public val detailId: CollectionId? = null,
    /** The collection to focus. */
    public val focusCollectionId: CollectionId? = null,
    /** The saved item to focus. */
    public val focusItem: CollectionItemRef? = null,
    /** The active text filter. */
    public val filterName: String? = null,
) {
    /**
     * True only while detailId is set; focus and filter fields alone never put the route in
     * detail.
     */
    public val inDetail: Boolean get() = detailId != null

    /** A library row opened its collection. */
    public fun openCollection(id: CollectionId): ForgeCollectionsRoute =
        copy(
            detailId = id,
            focusCollectionId = id,
            focusItem = null,
            filterName = null,
        )

    /**
     * The detail leaves to show the saved item on the owning catalog screen.
     */
    public fun leaveToItem(ref: CollectionItemRef): ForgeCollectionsRoute =
        copy(focusItem = ref)

    /**
     * The surface reports its text filter as it changes; unchanged text
     * returns the same route.
     */
    public fun withFilter(name: String): ForgeCollectionsRoute =
        if (filterName == name) {
            // Returning this instance lets an identity check see that nothing changed; a copy
            // would compare equal but be a new object.
            this
        } else {
            // Only the filter changes here; detail and focus are kept, unlike openCollection and
            // backToLibrary, which clear the filter.
            copy(filterName = name)
        }

    /** The detail collapses back to the library. */
    public fun backToLibrary(): ForgeCollectionsRoute =
        copy(detailId = null, focusItem = null, filterName = null)

    /**
     * A delete landed elsewhere — close the detail and any focus into a
     * collection that no longer exists.
     */
    public fun afterDeleted(): ForgeCollectionsRoute =
        copy(
            detailId = null,
            focusCollectionId = null,
            focusItem = null,
            filterName = null,
        )

    /** Whether this route belongs to [connection]. */
    public fun belongsTo(connection: ConnectionId?): Boolean =
        connection != null && connection == connectionId
}
