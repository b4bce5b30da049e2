/*
 * Checks how MoviesPresenter builds its virtual categories from stored playback progress and
 * watched marks. The fakes supply an Xtream connection and a catalog source with one Films
 * category of four movies. A single Robolectric-backed repository serves the presenter as both its
 * progress store and its movie-state store. Progress is written before the presenter opens, and
 * later changes go through the presenter itself.
 */
package com.melsazo.app.shared.presentation.vod

import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.shared.android.storage.AndroidVodPlaybackProgressRepository
import com.melsazo.app.shared.catalog.vod.VodCatalog
import com.melsazo.app.shared.catalog.vod.VodCatalogSource
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodLoadResult
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionTimestamps
import com.melsazo.app.shared.domain.connection.ConnectionValidationResult
import com.melsazo.app.shared.domain.connection.XtreamConnectionDraft
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateKey
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressKey
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressPolicy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoviesPresenterTest {
    private val home = ConnectionId.from("home")!!
    private val profile = (ConnectionProfileValidator.validateXtream(
        home,
        XtreamConnectionDraft("Home", "http://localhost:8080", "user", "secret"),
        ConnectionTimestamps(ConnectionTimestamp(1)),
    ) as ConnectionValidationResult.Valid).value
    private val films = VodCategory(VodCategoryId("xtream-vod-category-1"), "Films")
    /**
     * Film 1 to Film 4, all in Films. The movies source maps Films to their indexes 0 to 3.
     */
    private val movies = (1..4).map { VodMovie(VodMovieId("xtream-vod-$it"), "Film $it", films.id, null, null, null) }
    private val connections = object : ConnectionRepository {
        override suspend fun list() = listOf<ConnectionProfile>(profile)
        override suspend fun findById(id: ConnectionId) = profile.takeIf { id == home }
        override suspend fun save(profile: ConnectionProfile) = Unit
        override suspend fun delete(id: ConnectionId) = Unit
    }
    private val source = object : VodCatalogSource {
        override suspend fun categories(profile: ConnectionProfile) = VodLoadResult.Success(VodCatalog(listOf(films), emptyList()))
        override suspend fun movies(profile: ConnectionProfile, categoryId: VodCategoryId?) =
            VodLoadResult.Success(VodCatalog(emptyList(), movies, mapOf(films.id to intArrayOf(0, 1, 2, 3))))
    }

    @Test
    fun continueWatchingAndWatchedCategoriesFollowProgressAndMarks() = runBlocking {
        val store = AndroidVodPlaybackProgressRepository.createForTesting(ApplicationProvider.getApplicationContext(), "movies")
        // Writes progress for the numbered movie against a one-hour duration. The number is
        // 1-based, so number 1 is movies[0].
        suspend fun watch(number: Int, positionMs: Long, at: Long) = store.upsert(
            VodPlaybackProgressPolicy.progress(VodPlaybackProgressKey(home, movies[number - 1].id), positionMs, 3_600_000, at)!!,
        )
        // Film 1 and Film 3 stop partway. Film 2 reaches the full hour. Film 4 stops partway but
        // is then marked watched.
        watch(1, 600_000, at = 100)
        watch(2, 3_600_000, at = 200)
        watch(3, 300_000, at = 300)
        watch(4, 900_000, at = 400)
        store.markWatched(VodMovieUserStateKey(home, movies[3].id))
        val presenter = MoviesPresenter(connections, source, progressRepository = store, movieStateRepository = store)

        val loaded = presenter.open(home) as MoviesScreen.Loaded
        // Expected order: All, Continue watching and Watched, then the source category.
        assertEquals(
            listOf(allMoviesCategory, continueWatchingCategory, watchedMoviesCategory, films).map { it.id },
            loaded.categories.map { it.id },
        )
        // A finished movie and one marked watched leave Continue watching for Watched.
        val continuing = presenter.selectCategory(continueWatchingCategory.id) as MoviesScreen.Loaded
        // Sets are compared because only membership is checked here, not order.
        assertEquals(setOf("Film 1", "Film 3"), continuing.movies.map { it.name }.toSet())
        val watched = presenter.selectCategory(watchedMoviesCategory.id) as MoviesScreen.Loaded
        assertEquals(setOf("Film 2", "Film 4"), watched.movies.map { it.name }.toSet())

        // Marking a movie watched takes it out at once, and a favourite adds the Favorites category.
        presenter.setWatched(movies[2].id, true)
        // movies[2] is Film 3, just marked watched, and movies[0] is Film 1.
        presenter.toggleFavorite(movies[0].id)
        val after = presenter.selectCategory(continueWatchingCategory.id) as MoviesScreen.Loaded
        assertEquals(listOf("Film 1"), after.movies.map { it.name })
        // Once a movie is a favourite, the Favorites category takes index 1, right after All.
        assertEquals(favoriteMoviesCategory.id, after.categories[1].id)
    }
}
