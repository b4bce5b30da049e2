/*
 * Tests CollectionsRepository against a DataStore-backed AndroidCollectionsStore, with a
 * connection lookup, a fixed clock and a counter for new ids. The single test creates, renames,
 * reorders and deletes collections, and adds, orders and removes their items. It checks the
 * CollectionChange each call reports and that collections stay with their own connection. Which
 * item types a collection accepts depends on the profile the lookup finds for the connection.
 */
package com.melsazo.app.shared.preferences.collections

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.shared.android.storage.AndroidCollectionsStore
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionTimestamps
import com.melsazo.app.shared.domain.connection.ConnectionValidationResult
import com.melsazo.app.shared.domain.connection.XtreamConnectionDraft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionsRepositoryTest {
    private val home = ConnectionId.from("home")!!
    private val m3u = ConnectionId.from("m3u")!!
    /**
     * An Xtream profile for home, unwrapped from a Valid result. Any other result would fail the
     * cast and the test setup.
     */
    private val xtream = (ConnectionProfileValidator.validateXtream(
        home,
        XtreamConnectionDraft("Home", "http://localhost:8080", "user", "secret"),
        ConnectionTimestamps(ConnectionTimestamp(1)),
    ) as ConnectionValidationResult.Valid).value
    /**
     * Counter behind newId, so collections get the ids c1, c2 and so on in creation order.
     */
    private var ids = 0
    private val repository = CollectionsRepository(
        store = AndroidCollectionsStore(
            PreferenceDataStoreFactory.create {
                ApplicationProvider.getApplicationContext<android.content.Context>().preferencesDataStoreFile("collections_test")
            },
        ),
        // Only "home" is an Xtream connection; any other connection is unknown.
        findConnection = { id -> xtream.takeIf { id == home } },
        nowMillis = { 1_000L },
        newId = { CollectionId.from("c${++ids}")!! },
    )
    private val film1 = CollectionItemRef.movie(VodMovieId("xtream-vod-1"))
    private val film2 = CollectionItemRef.movie(VodMovieId("xtream-vod-2"))
    private val news = CollectionItemRef.live(LiveChannelId("news"))

    private suspend fun names(id: ConnectionId) = repository.getCollections(id).map { it.name }
    private suspend fun items(id: CollectionId) = repository.getCollection(home, id)!!.entries.map { it.ref }

    @Test
    fun collectionsAndTheirItemsPerConnection() = runBlocking {
        // The name is stored trimmed, with the inner run of spaces collapsed to one.
        val weekend = repository.createCollection(home, "  Weekend   films ")!!
        val sport = repository.createCollection(home, "Sport")!!
        assertEquals(listOf("Weekend films", "Sport"), names(home))

        assertEquals(CollectionChange.Applied, repository.renameCollection(home, sport, "Football"))
        // Only Sport is listed, so it moves first and the unlisted Weekend films follows it.
        assertEquals(CollectionChange.Applied, repository.reorderCollections(home, listOf(sport)))
        assertEquals(listOf("Football", "Weekend films"), names(home))

        assertEquals(CollectionChange.Applied, repository.addItem(home, weekend, film1))
        // Adding a ref that is already present reports Unchanged and adds no second entry.
        assertEquals(CollectionChange.Unchanged, repository.addItem(home, weekend, film1))
        repository.addItem(home, weekend, film2)
        repository.addItem(home, weekend, news)
        // The listed items take the front in the given order, and the unlisted film1 is kept after
        // them.
        assertEquals(CollectionChange.Applied, repository.reorderItems(home, weekend, listOf(news, film2)))
        assertEquals(listOf(news, film2, film1), items(weekend))
        assertEquals(CollectionChange.Applied, repository.removeItem(home, weekend, film2))
        assertEquals(listOf(news, film1), items(weekend))
        // After the removal the orders are renumbered from 0 with no gap.
        assertEquals(listOf(0, 1), repository.getCollection(home, weekend)!!.entries.map { it.order })
        assertEquals(listOf("Weekend films"), repository.collectionsContaining(home, news).map { it.name })

        // A connection that is not Xtream keeps its own collections and takes live channels only.
        val kids = repository.createCollection(m3u, "Kids")!!
        // The lookup finds no profile for m3u, so the movie is refused while the live channel
        // below is accepted.
        assertEquals(CollectionChange.UnsupportedItemType, repository.addItem(m3u, kids, film1))
        assertEquals(CollectionChange.Applied, repository.addItem(m3u, kids, news))
        assertEquals(listOf("Kids"), names(m3u))

        assertEquals(CollectionChange.Applied, repository.deleteCollection(home, sport))
        // Deleting an id that is already gone reports CollectionNotFound.
        assertEquals(CollectionChange.CollectionNotFound, repository.deleteCollection(home, sport))
        assertEquals(listOf("Weekend films"), names(home))
        // Removes every home collection but leaves m3u's Kids in place.
        repository.clearConnection(home)
        assertNull(repository.getCollection(home, weekend))
        assertEquals(listOf("Kids"), names(m3u))
    }
}
