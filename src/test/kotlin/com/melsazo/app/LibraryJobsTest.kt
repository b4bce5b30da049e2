package com.melsazo.app

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.window.DialogWindowProvider
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalResult
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryScope
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library jobs (collections, categories, parental control) from the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHarness.TV)
class LibraryJobsTest {
    @get:Rule
    val app = AppHarness()

    /** A collection name left empty is refused with its message and nothing is created. */
    @Test
    fun emptyCollectionNameIsRefused() {
        val profile = app.saveXtream("Home")
        app.start()
        openCollections()
        app.focus(app.context.getString(R.string.collections_create_first))
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(app.context.getString(R.string.collections_name_field))
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitForText(app.context.getString(R.string.collections_name_empty))
        assertEquals(emptyList<String>(), names(profile.id))
    }

    /** Collections: one created with the name typed, then renamed from its card's menu. */
    @Test
    fun collectionsCreateAndRename() {
        val profile = app.saveXtream("Home")
        app.start()
        openCollections()
        app.focus(app.context.getString(R.string.collections_create_first))
        app.press(KEYCODE_DPAD_CENTER)
        saveName("Faves")
        app.waitForText(app.context.getString(R.string.collections_feedback_created))
        app.waitUntil { app.focused("Faves") }
        assertEquals(listOf("Faves"), names(profile.id))
        cardAction(1)
        saveName("Weekend")
        app.waitUntil { app.focused("Weekend") && names(profile.id) == listOf("Weekend") }
    }

    /**
     * In the name dialog: OK to edit, [name] typed, Down out of editing, Down to the save button, OK.
     */
    private fun saveName(name: String) {
        val field = app.context.getString(R.string.collections_name_field)
        app.waitUntil { app.compose.onAllNodes(isFocused() and hasContentDescription(field)).fetchSemanticsNodes().isNotEmpty() }
        fillDialogWindow()
        app.press(KEYCODE_DPAD_CENTER)
        app.typeText(name)
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
    }

    /**
     * Under Robolectric a wrap-content dialog around a focused text field lays itself out again on
     * every pass and never settles, so the topmost dialog's window is given the whole screen.
     */
    private fun fillDialogWindow() {
        val view = app.compose.onAllNodes(isRoot()).fetchSemanticsNodes().mapNotNull { (it.root as? ViewRootForTest)?.view }.last()
        app.compose.runOnUiThread { (view.parent as DialogWindowProvider).window.setLayout(MATCH_PARENT, MATCH_PARENT) }
    }

    /** Collections: move one after another (the order is saved), then delete one. */
    @Test
    fun collectionsReorderAndDelete() {
        val profile = app.saveXtream("Home")
        collections(profile.id, "Faves", "Evening")
        app.start()
        openCollections()
        app.focus("Faves")
        cardAction(2)
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText(app.context.getString(R.string.collections_feedback_order_saved))
        assertEquals(listOf("Evening", "Faves"), names(profile.id))
        cardAction(3)
        app.waitForText("Delete Faves?")
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitUntil { names(profile.id) == listOf("Evening") }
    }

    /** A collection's detail: OK on a movie opens its details, Back returns; an item's menu (held OK) removes an item. */
    @Test
    fun collectionDetailOpensAndRemovesAnItem() {
        val profile = app.saveXtream("Home")
        collections(profile.id, "Faves")
        runBlocking {
            val faves = app.stores.collections.getCollections(profile.id).single().id
            app.stores.collections.addItem(profile.id, faves, CollectionItemRef(CollectionItemType.Live, "101"))
            app.stores.collections.addItem(profile.id, faves, CollectionItemRef(CollectionItemType.Movie, "xtream-vod-1001"))
        }
        app.start()
        openCollections()
        app.focus("Faves")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("2 items")
        app.waitUntil { app.focused("LIVE") }
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("The Quiet Harbour")
        app.press(KEYCODE_BACK)
        app.waitForText("2 items")
        app.press(KEYCODE_DPAD_LEFT)
        app.waitUntil { app.focused("LIVE") }
        app.hold(KEYCODE_DPAD_CENTER)
        app.waitForText("Remove from collection")
        app.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitUntil { items(profile.id, "Faves") == listOf(CollectionItemRef(CollectionItemType.Movie, "xtream-vod-1001")) }
    }

    /** A collection's detail: OK on a channel opens Live TV and previews it. */
    @Test
    fun collectionDetailWatchesAChannel() {
        val profile = app.saveXtream("Home")
        collections(profile.id, "Faves")
        add(profile.id, "Faves", CollectionItemRef(CollectionItemType.Live, "xtream-channel-101"))
        app.start()
        openCollections()
        app.focus("Faves")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { app.focused("LIVE") }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil(15_000) { app.provider.requests.any { it.path.endsWith("/101.ts") } }
        app.waitForText("Harbour Today")
    }

    /** A collection's detail: the Movies filter shows only the movie, All both; an item moved after the other is saved. */
    @Test
    fun collectionDetailFiltersAndMovesItems() {
        val profile = app.saveXtream("Home")
        collections(profile.id, "Faves")
        val live = CollectionItemRef(CollectionItemType.Live, "xtream-channel-101")
        val movie = CollectionItemRef(CollectionItemType.Movie, "xtream-vod-1001")
        add(profile.id, "Faves", live, movie)
        app.start()
        openCollections()
        app.focus("Faves")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { app.focused("LIVE") }
        app.press(KEYCODE_DPAD_UP)
        app.waitUntil { app.focused(app.context.getString(R.string.collection_filter_all)) }
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitUntil { !app.shows("LIVE") && app.shows("Not found in the catalog") }
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        app.waitForText("LIVE")
        app.press(KEYCODE_DPAD_DOWN)
        app.waitUntil { app.focused("LIVE") }
        app.hold(KEYCODE_DPAD_CENTER)
        app.waitForText("Remove from collection")
        app.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText(app.context.getString(R.string.collections_feedback_order_saved))
        assertEquals(listOf(movie, live), items(profile.id, "Faves"))
    }

    /** A channel's menu › Collections: the picker adds the channel to the collection chosen. */
    @Test
    fun channelMenuAddsToACollection() {
        val profile = app.saveXtream("Home")
        collections(profile.id, "Faves", "Evening")
        app.start()
        openChannelPicker()
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitUntil { items(profile.id, "Evening").map { it.type } == listOf(CollectionItemType.Live) }
        assertEquals(emptyList<CollectionItemRef>(), items(profile.id, "Faves"))
    }

    /** A channel's menu › Collections › New collection: created with the channel in it; the picker then removes it. */
    @Test
    fun channelMenuCreatesAndAddsThenRemoves() {
        val profile = app.saveXtream("Home")
        app.start()
        openChannelPicker()
        app.waitUntil { app.focused(app.context.getString(R.string.collections_new)) }
        app.press(KEYCODE_DPAD_CENTER)
        saveName("Faves")
        app.waitUntil { items(profile.id, "Faves").map { it.type } == listOf(CollectionItemType.Live) }
        app.waitUntil { app.focused("Faves") }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { items(profile.id, "Faves").isEmpty() }
    }

    /** A movie's details › Collections: the picker adds the movie to the collection, and OK again removes it. */
    @Test
    fun movieDetailsAddsToAndRemovesFromACollection() {
        val profile = app.saveXtream("Home")
        collections(profile.id, "Faves")
        app.start()
        focusNightTrain()
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("Strangers share a sleeper car.")
        app.waitUntil { app.focused("Play") }
        repeat(8) { if (!app.focused(app.context.getString(R.string.cin_details_collections))) app.press(KEYCODE_DPAD_RIGHT) }
        app.press(KEYCODE_DPAD_CENTER)
        addAndRemoveNightTrain(profile.id)
    }

    /** A movie poster's menu (held OK) › Collections: the picker adds the movie to the collection, and OK again removes it. */
    @Test
    fun posterMenuAddsToAndRemovesFromACollection() {
        val profile = app.saveXtream("Home")
        collections(profile.id, "Faves")
        app.start()
        focusNightTrain()
        app.hold(KEYCODE_DPAD_CENTER)
        app.waitForText("MOVIE ACTIONS")
        app.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        addAndRemoveNightTrain(profile.id)
    }

    /** Home › Movies, focus on Night Train's poster. */
    private fun focusNightTrain() {
        app.home()
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("4 titles")
        repeat(8) { if (!app.focused("Night Train")) app.press(KEYCODE_DPAD_RIGHT) }
    }

    /** In the collection picker: OK on Faves adds Night Train, OK again removes it. */
    private fun addAndRemoveNightTrain(connectionId: ConnectionId) {
        app.waitForText("ADD TO COLLECTION")
        app.waitUntil { app.focused("Faves") }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { items(connectionId, "Faves") == listOf(CollectionItemRef(CollectionItemType.Movie, "xtream-vod-1002")) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { items(connectionId, "Faves").isEmpty() }
    }

    /** Manage categories › Live TV: Sports pinned and Kids hidden from each row's menu; the Live TV catalog follows. */
    @Test
    fun manageCategoriesHidesAndPins() {
        val profile = app.saveXtream("Home")
        app.start()
        openLiveCategories()
        rowMenuAction("Sports", R.string.category_manager_action_pin)
        val scope = CategoryScope(profile.id, CategoryCatalog.Live)
        app.waitUntil { preferences(scope).customizations["xtream-category-2"]?.pinned == true }
        rowMenuAction("Kids", R.string.category_manager_action_hide)
        app.waitUntil { preferences(scope).customizations["xtream-category-3"]?.hidden == true }
        app.openLiveTv()
        assertEquals(emptyList<Any>(), app.compose.onAllNodes(hasText("Kids")).fetchSemanticsNodes())
        assertTrue(top("Sports") < top("News"))
    }

    /** Manage categories › Restore all, confirmed: a hidden and a renamed category are back as the provider names them. */
    @Test
    fun manageCategoriesRestoresAll() {
        val profile = app.saveXtream("Home")
        val scope = CategoryScope(profile.id, CategoryCatalog.Live)
        runBlocking {
            app.stores.categoryPreferences.setHidden(scope, CategoryEntry("xtream-category-3", "Kids"), true)
            app.stores.categoryPreferences.rename(scope, CategoryEntry("xtream-category-1", "News"), "Headlines")
        }
        app.start()
        openLiveCategories()
        app.press(KEYCODE_DPAD_LEFT)
        val restoreAll = app.context.getString(R.string.category_manager_restore_all)
        repeat(8) { if (!app.focused(restoreAll)) app.press(KEYCODE_DPAD_DOWN) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(app.context.getString(R.string.category_manager_restore_all_title))
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitUntil { preferences(scope) == CategoryPreferences() }
        app.waitUntil { app.shows("Kids") && app.shows("News") && !app.shows("Headlines") }
    }

    /** Manage categories › News › Rename: the name typed is kept and Live TV shows it; Restore name brings the provider's back. */
    @Test
    fun manageCategoriesRenamesAndRestoresName() {
        val profile = app.saveXtream("Home")
        val scope = CategoryScope(profile.id, CategoryCatalog.Live)
        app.start()
        openLiveCategories()
        rowMenuAction("News", R.string.category_manager_action_rename)
        app.waitUntil { app.focused(app.context.getString(R.string.category_manager_rename_field)) }
        fillDialogWindow()
        app.press(KEYCODE_DPAD_CENTER)
        app.typeText("Headlines")
        app.press(KEYCODE_BACK, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitUntil { preferences(scope).customizations["xtream-category-1"]?.alias == "Headlines" }
        app.openLiveTv()
        app.waitUntil { app.shows("Headlines") && app.compose.onAllNodes(hasText("News")).fetchSemanticsNodes().isEmpty() }
        app.home()
        openLiveCategories()
        rowMenuAction("Headlines", R.string.category_manager_action_restore_name)
        app.waitUntil { preferences(scope) == CategoryPreferences() && app.shows("News") }
    }

    /** Manage categories › Kids › Move: Up twice and OK saves it above News; Reset order, confirmed, brings the provider's order back. */
    @Test
    fun manageCategoriesMovesAndResetsOrder() {
        val profile = app.saveXtream("Home")
        val scope = CategoryScope(profile.id, CategoryCatalog.Live)
        app.start()
        openLiveCategories()
        rowMenuAction("Kids", R.string.category_manager_action_move)
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        app.waitUntil { preferences(scope).order == listOf("uncategorized", "xtream-category-3", "xtream-category-1", "xtream-category-2") }
        assertTrue(top("Kids") < top("News"))
        app.press(KEYCODE_DPAD_LEFT)
        val reset = app.context.getString(R.string.category_manager_reset_order)
        repeat(8) { if (!app.focused(reset)) app.press(KEYCODE_DPAD_DOWN) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(app.context.getString(R.string.category_manager_reset_order_title))
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitUntil { preferences(scope).order.isEmpty() && top("News") < top("Kids") }
    }

    /** Manage categories: the Hidden filter lists the hidden Kids alone; back under All, the search "sp" leaves Sports alone. */
    @Test
    fun manageCategoriesFiltersAndSearches() {
        val profile = app.saveXtream("Home")
        runBlocking { app.stores.categoryPreferences.setHidden(CategoryScope(profile.id, CategoryCatalog.Live), CategoryEntry("xtream-category-3", "Kids"), true) }
        app.start()
        openLiveCategories()
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitUntil { app.shows("Kids") && !app.shows("Sports") && !app.shows("News") }
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP)
        app.waitUntil { app.focused(app.context.getString(R.string.category_manager_search)) }
        app.press(KEYCODE_DPAD_CENTER)
        app.typeText("sp")
        app.waitUntil { app.shows("Sports") && !app.shows("Kids") && !app.shows("News") }
    }

    /** Manage categories › Movies: Comedy hidden from its row's menu; the Movies catalog no longer lists it. */
    @Test
    fun manageCategoriesHidesAMovieCategory() {
        val profile = app.saveXtream("Home")
        app.start()
        app.openLibrarySetting(0, app.context.getString(R.string.settings_manage_categories))
        app.waitUntil { app.focused("Live TV") }
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitUntil { app.focused("All movies") }
        rowMenuAction("Comedy", R.string.category_manager_action_hide)
        val scope = CategoryScope(profile.id, CategoryCatalog.Movies)
        app.waitUntil { preferences(scope).customizations["xtream-vod-category-11"]?.hidden == true }
        app.home()
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("Drama")
        assertEquals(emptyList<Any>(), app.compose.onAllNodes(hasText("Comedy", substring = true)).fetchSemanticsNodes())
    }

    /** Settings › Library › Manage categories › Live TV, focus on its first row. */
    private fun openLiveCategories() {
        app.openLibrarySetting(0, app.context.getString(R.string.settings_manage_categories))
        app.waitUntil { app.focused("Live TV") }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { app.focused("All channels") }
    }

    private fun preferences(scope: CategoryScope) = runBlocking { app.stores.categoryPreferences.get(scope) }

    private fun top(text: String) = app.compose.onAllNodes(hasText(text)).fetchSemanticsNodes().single().boundsInRoot.top

    /** Moves down the category manager to [name], opens its menu with OK and runs [action] (Rename, Pin, Move, Hide). */
    private fun rowMenuAction(name: String, action: Int) {
        repeat(8) { if (!app.focused(name)) app.press(KEYCODE_DPAD_DOWN) }
        app.waitUntil { app.focused(name) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { app.focused(app.context.getString(R.string.category_manager_action_rename)) }
        repeat(3) { if (!app.focused(app.context.getString(action))) app.press(KEYCODE_DPAD_DOWN) }
        app.press(KEYCODE_DPAD_CENTER)
    }

    /** Live TV › All channels › Metro 24, its menu (held OK) › Collections: the collection picker. */
    private fun openChannelPicker() {
        app.openLiveTv()
        // Right once the channels have loaded, down from the first.
        app.waitForText("Metro 24")
        app.press(KEYCODE_DPAD_RIGHT)
        app.waitUntil { app.focused("Harbour News") }
        app.press(KEYCODE_DPAD_DOWN)
        app.waitUntil { app.focused("Metro 24") }
        app.hold(KEYCODE_DPAD_CENTER)
        app.waitForText("CHANNEL ACTIONS")
        app.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitForText("ADD TO COLLECTION")
    }

    /** Parental controls turned on with a PIN (the recovery code shown); a locked category asks for it: wrong refused, right unlocks. */
    @Test
    fun parentalLockAsksForThePin() {
        val profile = app.saveXtream("Home")
        app.start()
        app.openLibrarySetting(1, app.context.getString(R.string.parental_title))
        app.waitUntil { app.focused(app.context.getString(R.string.parental_action_enable)) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(app.context.getString(R.string.parental_setup_pin_title))
        app.enterPin("123456")
        app.waitForText(app.context.getString(R.string.parental_confirm_pin_title))
        app.enterPin("123456")
        app.waitForText(app.context.getString(R.string.parental_code_title))
        app.waitUntil { app.focused(app.context.getString(R.string.parental_code_saved)) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { app.focused(app.context.getString(R.string.parental_continue)) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(app.context.getString(R.string.parental_feedback_enabled))
        val control = checkNotNull(app.session).parentalControl
        val kids = listOf(CategoryEntry("xtream-category-3", "Kids"))
        assertEquals(ParentalResult.Success, app.await { control.setCategoryLocks(CategoryScope(profile.id, CategoryCatalog.Live), kids, true, "123456") })
        app.openLiveTv()
        repeat(6) { if (!app.focused("Kids") && !app.shows("Enter PIN")) app.press(KEYCODE_DPAD_DOWN) }
        if (!app.shows("Enter PIN")) app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("Enter PIN")
        app.enterPin("111111")
        app.waitForText(app.context.getString(R.string.parental_error_wrong_pin))
        assertEquals(false, app.await { control.settings(profile.id) }.isUnlocked)
        app.enterPin("123456")
        app.waitUntil { !app.shows("Enter PIN") }
        assertEquals(true, app.await { control.settings(profile.id) }.isUnlocked)
        app.waitForText("Little Stars")
    }

    /** Opens the focused card's menu (held OK) and activates its [index]th action (Open, Rename, Move, Delete). */
    private fun cardAction(index: Int) {
        app.hold(KEYCODE_DPAD_CENTER)
        app.waitForText(app.context.getString(R.string.collections_action_delete))
        app.press(KEYCODE_DPAD_CENTER)
        repeat(index) { app.press(KEYCODE_DPAD_DOWN) }
        app.press(KEYCODE_DPAD_CENTER)
    }

    private fun collections(connectionId: ConnectionId, vararg names: String) = runBlocking {
        names.forEach { app.stores.collections.createCollection(connectionId, it) }
    }

    private fun add(connectionId: ConnectionId, name: String, vararg refs: CollectionItemRef) = runBlocking {
        val id = app.stores.collections.getCollections(connectionId).first { it.name == name }.id
        refs.forEach { app.stores.collections.addItem(connectionId, id, it) }
    }

    private fun names(connectionId: ConnectionId) = runBlocking { app.stores.collections.getCollections(connectionId).map { it.name } }

    private fun items(connectionId: ConnectionId, name: String) = runBlocking {
        app.stores.collections.getCollections(connectionId).first { it.name == name }.entries.map { it.ref }
    }

    /** Home › rail › Collections (Home, Live TV, Guide, Movies, Series, Collections). */
    private fun openCollections() {
        app.home()
        app.press(KEYCODE_DPAD_LEFT)
        repeat(5) { app.press(KEYCODE_DPAD_DOWN) }
        app.press(KEYCODE_DPAD_CENTER)
    }
}
