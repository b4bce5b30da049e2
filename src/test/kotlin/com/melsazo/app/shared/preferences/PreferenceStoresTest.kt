/*
 * Exercises three Android preference stores under Robolectric: category display preferences,
 * player preferences, and live favourites and recents. Each test changes a store through its
 * update calls and reads back the effective result. The checks cover the normalization and
 * ordering rules, and that data stays keyed to one connection. For categories the key is one
 * connection together with one catalog.
 */
package com.melsazo.app.shared.preferences

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.shared.android.storage.AndroidCategoryPreferences
import com.melsazo.app.shared.android.storage.AndroidLiveChannelPreferences
import com.melsazo.app.shared.android.storage.AndroidPlayerPreferences
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryMove
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryScope
import com.melsazo.app.shared.preferences.live.LivePlaybackStartedAt
import com.melsazo.app.shared.preferences.live.RecentLiveChannel
import com.melsazo.app.shared.preferences.player.AccountPlayerPreferences
import com.melsazo.app.shared.preferences.player.DevicePlayerPreferences
import com.melsazo.app.shared.preferences.player.PictureMode
import com.melsazo.app.shared.preferences.player.SubtitleMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val home = ConnectionId.from("home")!!
    private val kids = ConnectionId.from("kids")!!

    @Test
    fun categoriesHidePinRenameMoveAndReset() = runBlocking {
        val repository = AndroidCategoryPreferences.create(context)
        val scope = CategoryScope(home, CategoryCatalog.Live)
        // The virtual entry is still shown after setHidden is called on it, as the first assertion
        // shows.
        val all = CategoryEntry("all", "All channels", isVirtual = true)
        val (news, sport, cinema) = listOf("News", "Sport", "Cinema").map { CategoryEntry(it.lowercase(), it) }
        val entries = listOf(all, news, sport, cinema)
        // Applies the stored preferences to the fixed entry list and returns the display names in
        // shown order.
        suspend fun shown() = repository.get(scope).effectiveCategories(entries).map { it.displayName }

        repository.setHidden(scope, cinema, true)
        repository.setHidden(scope, all, true)
        // The new name is stored trimmed and shows as Football.
        repository.rename(scope, sport, "  Football ")
        assertEquals(listOf("All channels", "News", "Football"), shown())
        // Only Cinema is listed as hidden, since the request to hide the virtual entry left no
        // trace.
        assertEquals(listOf("Cinema"), repository.get(scope).hiddenCategories(entries).map { it.displayName })

        // Moving News down swaps it with the next shown entry, Football.
        repository.move(scope, entries, news, CategoryMove.Down)
        assertEquals(listOf("All channels", "Football", "News"), shown())
        repository.setHidden(scope, cinema, false)
        // A pinned category rises above the unpinned ones but stays below the virtual entry.
        repository.setPinned(scope, cinema, true)
        assertEquals(listOf("All channels", "Cinema", "Football", "News"), shown())

        // Another connection, or another catalog of the same one, keeps its own preferences.
        assertEquals(CategoryPreferences(), repository.get(CategoryScope(kids, CategoryCatalog.Live)))
        assertEquals(CategoryPreferences(), repository.get(CategoryScope(home, CategoryCatalog.Movies)))

        // resetOrder drops the manual move but keeps the pin and the rename. Cinema stays on top,
        // and News returns before Football as in the entry list.
        repository.resetOrder(scope)
        assertEquals(listOf("All channels", "Cinema", "News", "Football"), shown())
        repository.restoreName(scope, sport)
        // restoreAll also clears the pin, giving back the entry order and the original names.
        repository.restoreAll(scope)
        assertEquals(listOf("All channels", "News", "Sport", "Cinema"), shown())
    }

    @Test
    fun playerPreferencesSplitDeviceFromAccount() = runBlocking {
        val repository = AndroidPlayerPreferences.create(context)
        // A skip of 7 seconds is read back as the default, so only pictureMode differs from
        // DevicePlayerPreferences().
        repository.updateDevice { it.copy(pictureMode = PictureMode.Zoom, skipForwardSeconds = 7) }
        // " EN_us " is read back as "en-us": trimmed, lowercased and with a hyphen in place of the
        // underscore.
        repository.updateAccount(home) { it.copy(audioLanguage = " EN_us ", subtitleMode = SubtitleMode.Off) }

        // Unsupported values fall back, and languages are normalized.
        assertEquals(DevicePlayerPreferences(pictureMode = PictureMode.Zoom), repository.getDevice())
        assertEquals(AccountPlayerPreferences(audioLanguage = "en-us", subtitleMode = SubtitleMode.Off), repository.getAccount(home))
        // Device preferences are shared; account preferences belong to one connection.
        assertEquals(AccountPlayerPreferences(), repository.getAccount(kids))

        // resetAccount here and clearConnection below both wipe the home account preferences while
        // the device ones stay at Zoom.
        repository.resetAccount(home)
        assertEquals(AccountPlayerPreferences(), repository.getAccount(home))
        assertEquals(PictureMode.Zoom, repository.getDevice().pictureMode)
        repository.updateAccount(home) { it.copy(autoplayNextEpisode = true) }
        repository.clearConnection(home)
        assertEquals(AccountPlayerPreferences(), repository.getAccount(home))
        assertEquals(PictureMode.Zoom, repository.getDevice().pictureMode)
        // resetDevice returns every device field to its default.
        repository.resetDevice()
        assertEquals(DevicePlayerPreferences(), repository.getDevice())
    }

    @Test
    fun liveFavouritesAndRecentsPerConnection() = runBlocking {
        val live = AndroidLiveChannelPreferences.createForTesting(context, "live")
        val (a, b, c) = listOf("a", "b", "c").map(::LiveChannelId)

        live.toggleFavorite(home, a)
        live.toggleFavorite(home, b)
        // Toggling a a second time removes it, and the returned state holds only b.
        assertEquals(listOf(b), live.toggleFavorite(home, a).favorites)

        // Newest first, one entry per channel; a replay keeps the name stored before.
        live.recordRecentlyWatched(home, RecentLiveChannel(a, LivePlaybackStartedAt(10), channelName = "Alpha"))
        live.recordRecentlyWatched(home, b, startedAt = 20)
        // Replaying a at 30 moves it to the front instead of adding a second entry. This overload
        // takes no name, yet Alpha is kept.
        val recent = live.recordRecentlyWatched(home, a, startedAt = 30).recent
        assertEquals(listOf(a, b), recent.map { it.channelId })
        assertEquals("Alpha", recent.first().channelName)
        live.recordRecentlyWatched(home, c, startedAt = 40)
        // After c is played at 40 the list is c, a, b, and removing a leaves c, b.
        assertEquals(listOf(c, b), live.removeRecentlyWatched(home, a).recent.map { it.channelId })

        // Channels the catalog no longer has leave both lists.
        val kept = live.removeUnavailable(home, setOf(a, c))
        // Only a and c are still available. The sole favourite b is dropped, leaving no
        // favourites, and recent b goes, leaving c.
        assertEquals(emptyList<LiveChannelId>(), kept.favorites)
        assertEquals(listOf(c), kept.recent.map { it.channelId })
        assertEquals(0, live.get(kids).recent.size + live.get(kids).favorites.size)
    }
}
