/*
 * Pure helpers that turn load, stage and guide states into what the loading screens show: surface
 * mode, progress figures, actions and focus, and skeleton sizes. Stage reports go through
 * forgeNormalizeStages before forgeOverallProgress adds them up. forgeLoadActions builds the list
 * of actions, and forgeInitialFocus picks its first entry. forgeRetainedOrNull and
 * forgeRetainOnRefresh decide when earlier content may still be shown. None of these functions
 * hold state.
 */
package com.melsazo.app

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.math.floor

/**
 * Content on screen always wins over a skeleton, empty or error surface, so a reload never hides
 * what is already visible. Ready maps to Content even when hasContent is false.
 */
internal fun forgeLoadSurfaceMode(state: ForgeLoadState, hasContent: Boolean): ForgeLoadSurfaceMode = when (state) {
    ForgeLoadState.Initial -> if (hasContent) ForgeLoadSurfaceMode.ContentWithRefresh else ForgeLoadSurfaceMode.Skeleton
    ForgeLoadState.Refreshing -> if (hasContent) ForgeLoadSurfaceMode.ContentWithRefresh else ForgeLoadSurfaceMode.Skeleton
    ForgeLoadState.Partial -> if (hasContent) ForgeLoadSurfaceMode.ContentWithPartialNotice else ForgeLoadSurfaceMode.Skeleton
    ForgeLoadState.Empty -> if (hasContent) ForgeLoadSurfaceMode.Content else ForgeLoadSurfaceMode.Empty
    is ForgeLoadState.Error -> if (hasContent) ForgeLoadSurfaceMode.ContentWithInlineError else ForgeLoadSurfaceMode.Error
    ForgeLoadState.Cancelled -> if (hasContent) ForgeLoadSurfaceMode.Content else ForgeLoadSurfaceMode.Cancelled
    ForgeLoadState.Ready -> ForgeLoadSurfaceMode.Content
}

/**
 * A total of zero or less gives null rather than dividing by it. A done count above the total is
 * clamped, so Determinate(5, 2) gives 1f.
 */
internal fun ForgeLoadProgress.fraction(): Float? = when (this) {
    ForgeLoadProgress.Indeterminate -> null
    is ForgeLoadProgress.Determinate -> if (total <= 0L) null else (done.toDouble() / total).toFloat().coerceIn(0f, 1f)
}

internal fun ForgeLoadProgress.percent(): Int? = fraction()?.let { (it * 100f).toInt().coerceIn(0, 100) }

/**
 * Only the last report for each stage counts, because later entries overwrite earlier ones in the
 * map. The result is sorted by stage ordinal, and at most one stage stays Active: the one with the
 * lowest ordinal.
 */
internal fun forgeNormalizeStages(
    reports: List<ForgeProviderStageReport>,
): List<ForgeProviderStageReport> {
    val latest = LinkedHashMap<ForgeProviderStage, ForgeProviderStageReport>()
    reports.forEach { latest[it.stage] = it }
    var activeAlreadyPresent = false
    return latest.values
        .sortedBy { it.stage.ordinal }
        .map { report ->
            when {
                report.status == ForgeStageStatus.Active && !activeAlreadyPresent -> {
                    activeAlreadyPresent = true
                    report
                }
                // Any later Active stage is demoted to Pending. Every stage except the first
                // Active one loses its progress, so only that one can add a fraction.
                report.status == ForgeStageStatus.Active -> report.copy(
                    status = ForgeStageStatus.Pending,
                    progress = ForgeLoadProgress.Indeterminate,
                )
                else -> report.copy(progress = ForgeLoadProgress.Indeterminate)
            }
        }
}

/**
 * Each stage is worth 1000 units. For example, with 3 stages where one is Done and the active one
 * is Determinate(1, 4), done is (1 + 0.25) × 1000 = 1250 of 3000, which is 41 percent.
 */
internal fun forgeOverallProgress(stages: List<ForgeProviderStageReport>): ForgeLoadProgress {
    val normalized = forgeNormalizeStages(stages)
    if (normalized.isEmpty()) return ForgeLoadProgress.Indeterminate
    val activeIndex = normalized.indexOfFirst { it.status == ForgeStageStatus.Active }.takeIf { it >= 0 }
    val settled = normalized.count { it.status == ForgeStageStatus.Done || it.status == ForgeStageStatus.Unavailable }
    if (activeIndex == null) {
        // With no Active stage, the result is complete only if every stage is Done or Unavailable.
        // Otherwise, for example with Pending stages left, the result is Indeterminate.
        return if (settled == normalized.size) ForgeLoadProgress.Determinate(1L, 1L) else ForgeLoadProgress.Indeterminate
    }
    // If the active stage has no measurable fraction, the overall progress is also Indeterminate.
    val activeProgress = normalized[activeIndex].progress.fraction() ?: return ForgeLoadProgress.Indeterminate
    val overall = ((settled.toFloat() + activeProgress) * 1_000f).toLong()
    return ForgeLoadProgress.Determinate(done = overall, total = normalized.size * 1_000L)
}

/**
 * Walks up to 6 links of the cause chain. A cancellation anywhere in that range returns null, so
 * it is never offered as a recoverable error.
 */
internal fun forgeRecoverableErrorKind(cause: Throwable): ForgeRecoverableErrorKind? {
    var current: Throwable? = cause
    var depth = 0
    while (current != null && depth < 6) {
        when (current) {
            is CancellationException -> return null
            is SocketTimeoutException -> return ForgeRecoverableErrorKind.Timeout
            is UnknownHostException,
            is ConnectException -> return ForgeRecoverableErrorKind.Offline
            else -> Unit
        }
        // Stops when a throwable is its own cause, which would otherwise loop until the depth
        // limit.
        current = current.cause.takeIf { it !== current }
        depth++
    }
    // Only the top-level throwable is checked for IOException here, not its causes.
    return if (cause is IOException) ForgeRecoverableErrorKind.Provider else ForgeRecoverableErrorKind.Unknown
}

/**
 * Retry is always added before Cancel or Back, so forgeInitialFocus lands on Retry when it is
 * offered. For example, an Error with canRetry and canGoBack gives [Retry, Back].
 */
internal fun forgeLoadActions(
    state: ForgeLoadState,
    canRetry: Boolean,
    canGoBack: Boolean,
    canCancel: Boolean,
    retryOnEmpty: Boolean = false,
): List<ForgeLoadAction> {
    val working = state == ForgeLoadState.Initial ||
        state == ForgeLoadState.Refreshing ||
        state == ForgeLoadState.Partial
    val recoverable = state is ForgeLoadState.Error ||
        state == ForgeLoadState.Cancelled ||
        (retryOnEmpty && state == ForgeLoadState.Empty)
    return buildList {
        if (canRetry && recoverable) add(ForgeLoadAction.Retry)
        // Cancel and Back are mutually exclusive. Working states offer only Cancel, and the other
        // states offer only Back.
        if (working && canCancel) add(ForgeLoadAction.Cancel)
        else if (!working && canGoBack) add(ForgeLoadAction.Back)
    }
}

internal fun forgeInitialFocus(actions: List<ForgeLoadAction>): ForgeLoadAction? = actions.firstOrNull()

internal fun forgeGuideIndicator(state: ForgeGuideLoadState): ForgeGuideIndicator? = when (state) {
    ForgeGuideLoadState.Initial -> ForgeGuideIndicator(
        labelResId = R.string.loading_guide_initial,
        tone = ForgeGuideIndicatorTone.Working,
        blocksInteraction = true,
        progress = ForgeLoadProgress.Indeterminate,
    )
    ForgeGuideLoadState.Refreshing -> ForgeGuideIndicator(
        labelResId = R.string.loading_guide_refreshing,
        tone = ForgeGuideIndicatorTone.Working,
        blocksInteraction = true,
        progress = ForgeLoadProgress.Indeterminate,
    )
    is ForgeGuideLoadState.Partial -> ForgeGuideIndicator(
        labelResId = R.string.loading_guide_partial,
        tone = ForgeGuideIndicatorTone.Notice,
        blocksInteraction = false,
        progress = ForgeLoadProgress.of(state.channelsWithGuide?.toLong(), state.channelsInView?.toLong()),
    )
    ForgeGuideLoadState.NoGuide -> ForgeGuideIndicator(
        labelResId = R.string.loading_guide_none,
        tone = ForgeGuideIndicatorTone.Neutral,
        blocksInteraction = false,
        progress = ForgeLoadProgress.Indeterminate,
    )
    ForgeGuideLoadState.Ready -> null
}

internal fun forgeSignatureAction(canCancel: Boolean, canGoBack: Boolean): ForgeSignatureAction? = when {
    canCancel -> ForgeSignatureAction.Cancel
    canGoBack -> ForgeSignatureAction.Back
    else -> null
}

/**
 * Rounds the number of visible rows down and keeps it between 1 and 16.
 */
internal fun forgeTimelineSkeletonRows(screenHeightDp: Float): Int =
    floor(GuideCinematicLayout.visibleRows(screenHeightDp)).toInt().coerceIn(1, 16)

/**
 * Fills one row of the viewport with widths from a repeating pattern, measured in half-viewport
 * units. Each row starts 3 steps further along the pattern, so rows are staggered. For row 0 at
 * 728, the widths are 91, 136.5, 182, 91, then 273 capped to the remaining 227.5, which gives 5
 * cells.
 */
internal fun forgeTimelineSkeletonCells(row: Int, viewportDp: Float = 728f): List<Float> {
    val widths = floatArrayOf(0.25f, 0.375f, 0.5f, 0.25f, 0.75f, 0.375f, 0.5f)
    val unit = viewportDp / 2f
    var used = 0f
    var index = row * 3
    return buildList {
        while (used < viewportDp) {
            val roughWidth = (widths[index % widths.size] * unit).coerceAtLeast(40f)
            // Each width is at most what is left, so the last cell fills the row exactly. A
            // viewport of zero or less gives an empty list.
            val width = minOf(roughWidth, viewportDp - used)
            add(width)
            used += width
            index++
        }
    }
}

/**
 * Content is returned only when a connection is active and both its connection id and
 * authorization epoch match the content's.
 */
internal fun <T : Any> forgeRetainedOrNull(
    retained: ForgeRetainedContent<T>?,
    activeConnectionId: String?,
    authorizationEpoch: Int,
): T? = retained
    ?.takeIf { activeConnectionId != null && it.connectionId == activeConnectionId && it.authorizationEpoch == authorizationEpoch }
    ?.value

/**
 * The order of these checks matters. Loading with no rows counts as Initial, while a finished load
 * with no rows counts as Ready. For example, 3 of 10 rows with programmes gives Partial(3, 10).
 */
internal fun forgeGuideLoadState(
    isLoading: Boolean,
    rowCount: Int,
    rowsWithProgrammes: Int,
): ForgeGuideLoadState = when {
    isLoading && rowCount == 0 -> ForgeGuideLoadState.Initial
    isLoading -> ForgeGuideLoadState.Refreshing
    rowCount == 0 -> ForgeGuideLoadState.Ready
    rowsWithProgrammes == 0 -> ForgeGuideLoadState.NoGuide
    rowsWithProgrammes < rowCount -> ForgeGuideLoadState.Partial(rowsWithProgrammes, rowCount)
    else -> ForgeGuideLoadState.Ready
}

internal fun forgeGuideBlocksChannelNavigation(state: ForgeGuideLoadState): Boolean = false

// While a load is running and there is no current content, the previous content stays visible.
internal fun <T : Any> forgeRetainOnRefresh(
    currentContent: ForgeRetainedContent<T>?,
    currentlyLoading: Boolean,
    previous: ForgeRetainedContent<T>?,
): ForgeRetainedContent<T>? =
    if (currentContent == null && currentlyLoading) previous else currentContent
