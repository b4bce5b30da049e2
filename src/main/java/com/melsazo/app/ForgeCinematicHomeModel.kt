/*
 * Works out the cinematic home screen from a ready home state: its hero, rows, shortcuts, progress
 * labels and focusable keys. Any connection other than Xtream is treated as live-only, which hides
 * continue-watching items and cuts shortcuts down to Live TV. The hero and row choices both read
 * the same filtered continue list, so they stay consistent.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeShortcut
import com.melsazo.app.shared.presentation.home.HomeState
import kotlin.math.roundToInt

internal fun HomeState.Ready.isLiveOnly(): Boolean = connectionType != ConnectionType.Xtream

internal fun cinematicHomeContinueItems(state: HomeState.Ready): List<HomeContinueWatchingItem> =
    if (state.isLiveOnly()) emptyList() else state.continueWatching

internal fun cinematicHomeShortcuts(state: HomeState.Ready): List<HomeShortcut> = when {
    state.isLiveOnly() -> listOf(HomeShortcut.LiveTv)
    // An empty shortcut list falls back to Live TV, so this never returns an empty list.
    state.shortcuts.isEmpty() -> listOf(HomeShortcut.LiveTv)
    else -> state.shortcuts
}

/**
 * Priority is the first continue item, then the first recently watched channel, then Entry.
 */
internal fun resolveCinematicHomeHero(state: HomeState.Ready): ForgeHomeHero {
    val resume = cinematicHomeContinueItems(state).firstOrNull()
    return when {
        resume != null -> ForgeHomeHero.Resume(resume)
        state.recentlyWatched.isNotEmpty() -> ForgeHomeHero.Live(state.recentlyWatched.first())
        else -> ForgeHomeHero.Entry
    }
}

internal fun cinematicHeroArtworkUrl(hero: ForgeHomeHero): String? =
    (hero as? ForgeHomeHero.Resume)?.item?.imageUrl?.takeIf { it.isNotBlank() }

internal fun cinematicHomeRows(state: HomeState.Ready): List<ForgeHomeRowId> = buildList {
    if (cinematicHomeContinueItems(state).isNotEmpty()) add(ForgeHomeRowId.ContinueWatching)
    if (state.recentlyWatched.isNotEmpty()) add(ForgeHomeRowId.RecentChannels)
}

/**
 * Null or NaN gives null, and so does a value that rounds to 0 percent, so no "0%" label appears.
 */
internal fun cinematicProgressPercent(fraction: Float?): Int? {
    if (fraction == null || fraction.isNaN()) return null
    val raw = (forgeProgressFraction(fraction) * 100f).roundToInt()
    return raw.takeIf { it > 0 }
}

internal fun cinematicEntrySecondaryShortcuts(state: HomeState.Ready): List<HomeShortcut> =
    cinematicHomeShortcuts(state).filter { it != HomeShortcut.LiveTv }

internal fun cinematicShortcutKey(shortcut: HomeShortcut): String = "shortcut:${shortcut.name}"

/**
 * Collects every key that can take focus for this state; because it is a set, duplicate keys
 * collapse into one.
 */
internal fun cinematicHomeFocusKeys(state: HomeState.Ready): Set<String> = buildSet {
    add(resolveCinematicHomeHero(state).primaryKey)
    when (resolveCinematicHomeHero(state)) {
        is ForgeHomeHero.Entry -> cinematicEntrySecondaryShortcuts(state).forEach { add(cinematicShortcutKey(it)) }
        is ForgeHomeHero.Live -> add(cinematicShortcutKey(HomeShortcut.LiveTv))
        is ForgeHomeHero.Resume -> Unit
    }
    cinematicHomeContinueItems(state).forEach { add(it.stableKey) }
    state.recentlyWatched.forEach { add(it.stableKey) }
}

/**
 * A restored key is reused only if it is still available; a null or stale key falls back to the
 * default.
 */
internal fun resolveCinematicHomeFocusKey(
    restoredKey: String?,
    available: Set<String>,
    defaultKey: String,
): String = restoredKey?.takeIf { it in available } ?: defaultKey
