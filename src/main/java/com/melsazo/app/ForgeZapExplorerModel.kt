/*
 * Stateless helpers behind the live-TV zap explorer panel. They turn remote key codes into digits
 * or zap commands, choose the channels and categories to list, and derive per-row roles and a
 * status kind from ZapState. They also place focus and restore the list index, filter rows by a
 * typed query, and size the panel. Callers pass the current rows, focus and ZapState on every
 * call. A row's roles come from zapRowRoles first and are then fed to zapRowStatus.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.playback.zapping.ZapCommand
import com.melsazo.app.shared.playback.zapping.ZapDirection
import com.melsazo.app.shared.playback.zapping.ZapScope
import com.melsazo.app.shared.playback.zapping.ZapState
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import java.text.Normalizer
import java.util.Locale

/**
 * The Category tab drops the category id. zapScopeCategoryName looks up the matching name.
 */
internal fun zapScopeTab(scope: ZapScope): ZapScopeTab = when (scope) {
    ZapScope.All -> ZapScopeTab.All
    ZapScope.Favorites -> ZapScopeTab.Favorites
    is ZapScope.Category -> ZapScopeTab.Category
}

/**
 * Returns null when the scope is not a category, or when its id is missing from the list.
 */
internal fun zapScopeCategoryName(scope: ZapScope, categories: List<LiveCategoryRow>): String? =
    (scope as? ZapScope.Category)?.let { s -> categories.firstOrNull { it.id == s.id }?.name }

/**
 * Drops categories with no channels, and any category for which forgeLiveVirtualOf returns
 * non-null.
 */
internal fun zapPickableCategories(categories: List<LiveCategoryRow>): List<LiveCategoryRow> =
    categories.filter { it.channelCount > 0 && forgeLiveVirtualOf(it.id) == null }

internal fun zapCategoryScope(id: LiveCategoryId): ZapScope = ZapScope.Category(id)

// Android-Keycodes: 7..16 = Ziffern 0-9, 144..153 = Numpad 0-9.
internal fun zapRemoteDigit(code: Int): Int? = when (code) {
    in 7 until 17 -> code - 7
    in 144 until 154 -> code - 144
    else -> null
}

// 19/20 = D-Pad hoch/runter, 166/167 = Kanal hoch/runter, 229 = letzter Kanal.
internal fun liveZapRemoteCommand(code: Int): ZapCommand? = when (code) {
    // D-pad up and channel up both step to the next channel.
    19, 166 -> zapStepCommand(true)
    20, 167 -> zapStepCommand(false)
    229 -> ZapCommand.Last
    else -> null
}

/**
 * true gives Next and false gives Previous.
 */
internal fun zapStepCommand(next: Boolean): ZapCommand =
    ZapCommand.Step(if (next) ZapDirection.Next else ZapDirection.Previous)

/**
 * distinct keeps the first occurrence and its order. Ids missing from authorized are dropped, so
 * the result can be shorter than candidates.
 */
internal fun zapExplorerChannels(
    candidates: List<LiveChannelId>,
    authorized: Map<LiveChannelId, LiveChannelRow>,
): List<LiveChannelRow> =
    candidates.distinct().mapNotNull { authorized[it] }

/**
 * Positional order: focused, requested, tuned, tunedActive, previous. With a null zap, every flag
 * except focused is false. previous is only set when that channel is not also the tuned one.
 */
internal fun zapRowRoles(
    id: LiveChannelId,
    focusedId: LiveChannelId?,
    zap: ZapState?,
): ZapRowRoles = ZapRowRoles(
    focusedId != null && focusedId == id,
    zap?.requested == id,
    zap?.tuned == id,
    zap?.tuned == id && zap?.tunedActive == true,
    zap?.previous == id && zap?.tuned != id,
)

/**
 * Requested shows only while the request is not yet tuned. Once requested equals tuned, the status
 * falls through to Guide or Name.
 */
internal fun zapRowStatus(roles: ZapRowRoles, hasGuide: Boolean): ZapRowStatus = when {
    roles.requested && !roles.tuned -> ZapRowStatus.Requested
    hasGuide -> ZapRowStatus.Guide
    else -> ZapRowStatus.Name
}

internal fun zapExplorerInitialFocus(
    rows: List<LiveChannelRow>,
    zap: ZapState?,
): LiveChannelId? {
    val ids = rows.map { it.id }.toSet()
    // Priority is focused, then requested, then tuned, each counted only if it is in rows.
    // Otherwise the first row is used, and null is returned for empty rows.
    return listOf(zap?.focused, zap?.requested, zap?.tuned)
        .firstOrNull { it != null && it in ids }
        ?: rows.firstOrNull()?.id
}

internal fun zapExplorerRestoreIndex(
    rows: List<LiveChannelRow>,
    focusedId: LiveChannelId?,
    previousIndex: Int,
): Int = when {
    // Empty rows give -1. If focusedId is not found, previousIndex is clamped: 5 rows with
    // previousIndex 9 gives 4.
    rows.isEmpty() -> -1
    else -> (focusedId?.let { id -> rows.indexOfFirst { it.id == id } } ?: -1).takeIf { it >= 0 }
        ?: previousIndex.coerceIn(0, rows.lastIndex)
}

/**
 * An open picker is closed before an active number entry is cancelled. Only when neither is active
 * does Back close the panel.
 */
internal fun zapExplorerBack(picker: Boolean, numberActive: Boolean): ZapBackResult = when {
    picker -> ZapBackResult.ClosePicker
    numberActive -> ZapBackResult.CancelNumber
    else -> ZapBackResult.Close
}

internal fun zapExplorerFilter(rows: List<LiveChannelRow>, query: String): List<LiveChannelRow> {
    val needle = query.zapFold()
    if (needle.isEmpty()) return rows
    // Reine Zifferneingabe trifft zusätzlich Kanalnummern, die mit ihr beginnen.
    val numericOnly = needle.all(Char::isDigit)
    return rows.filter { row ->
        val numberHit = numericOnly && row.number?.toString()?.startsWith(needle) == true
        numberHit || forgeLiveName(row.name).name.zapFold().contains(needle)
    }
}

/**
 * NFD splits accents into marks, which are then stripped. Whitespace runs collapse to one space,
 * so " Café  Plus" becomes "cafe plus".
 */
private fun String.zapFold(): String = Normalizer
    .normalize(trim(), Normalizer.Form.NFD)
    .replace(Regex("\\p{Mn}+"), "")
    .lowercase(Locale.ROOT)
    .replace(Regex("\\s+"), " ")

/**
 * 1920 gives 768, clamped to 520. At 600, 240 is raised to 360 but then capped at 270, because the
 * 45% cap wins over the floor.
 */
internal fun zapExplorerPanelWidth(screenWidthDp: Int): Int =
    (screenWidthDp * 0.40f).toInt().coerceIn(360, 520).coerceAtMost((screenWidthDp * 0.45f).toInt())

internal const val ZapExplorerRowDp = 42

/** Zap-Eingabe nur, wenn kein Overlay- oder Selector-Layer offen ist. */
internal fun liveZapInputAvailable(
    enabled: Boolean,
    overlayVisible: Boolean,
    selectorOpen: Boolean,
): Boolean = enabled && !overlayVisible && !selectorOpen
