/*
 * Rebuilds the live-channel zapping session from the catalog and parental state. Without a
 * connection it cancels zapping and clears the session. Otherwise it keeps only the rows that
 * parental controls allow and orders their channels by the given category list. It then pushes a
 * snapshot stamped with the current authorization epoch into the session. Next, it closes live
 * playback if the session's request has become unauthorized. Last, if a channel is still playing
 * on this connection, it reports that to the session.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.playback.zapping.ZapCatalogSnapshot
import com.melsazo.app.shared.playback.zapping.ZapChannel
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlayerSignal
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

internal fun refreshZapSession(
    zap: LiveZapSession,
    catalogPresenter: LiveCatalogPresenter,
    zapCategories: List<LiveCategoryRow>,
    playbackPresenter: PlaybackPresenter,
    parentalSession: State<ParentalControl.Session>,
    zapSubmissionParent: CompletableJob,
    zapOpen: MutableState<Boolean>,
    zapNotice: MutableState<Int?>,
    parental: ParentalCatalogAccess,
    zapAuthorizationEpoch: MutableIntState,
    overlayAutoHide: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    livePlaybackJob: MutableState<Job?>,
    playerScreen: MutableState<PlaybackScreen?>,
    livePlaybackMode: MutableState<LiveTvPlaybackMode>,
) {
    // With no connection id, any pending zap is cancelled and the session is cleared before any
    // catalog lookup.
    val connectionId = parentalSession.value.connectionId ?: run {
        cancelZap(zapSubmissionParent, zap, zapOpen, zapNotice)
        zap.clear()
        return
    }
    // The rows are keyed by id so that the parental filter and the channel filter can look them
    // up. If two rows share an id, associateBy keeps the last one.
    val rows = catalogPresenter.zapRows(connectionId).associateBy { row -> row.id }
    // Only rows the parental controls allow to be shown take part in zapping.
    val authorizedRows = rows.filterKeys { id ->
        parental.canPresent(
            connectionId,
            ParentalContentRef(CategoryCatalog.Live, id.value),
        )
    }
    // Maps each category id to its position in zapCategories. For example, categories A, B, C give
    // A→0, B→1, C→2. A repeated id keeps its last index.
    val categoryOrder = zapCategories.mapIndexed { index, category ->
        category.id to index
    }.toMap()
    // sortedBy is stable, so channels keep their catalog order within a category. A channel whose
    // category is not in zapCategories gets Int.MAX_VALUE and sorts after all the others.
    val channels = catalogPresenter.liveChannels()
        .asSequence()
        .filter { channel -> channel.id in authorizedRows }
        .sortedBy { channel -> categoryOrder[channel.categoryId] ?: Int.MAX_VALUE }
        .map { channel ->
            ZapChannel(
                id = channel.id,
                order = channel.order,
                categoryId = channel.categoryId,
                additionalCategoryIds = channel.additionalCategoryIds,
            )
        }
        .toList()
    // The epoch is read once here. A later change to zapAuthorizationEpoch reaches the session
    // only on the next refresh.
    zap.update(
        snapshot = ZapCatalogSnapshot(
            connectionId = connectionId,
            channels = channels,
            favoriteChannelIds = catalogPresenter.zapFavorites(connectionId),
            hiddenCategoryIds = catalogPresenter.zapHiddenCategories(connectionId),
            authorizationEpoch = zapAuthorizationEpoch.intValue.toLong(),
        ),
        authorizedRows = authorizedRows,
    )
    // A missing request gives null, not false. Only an existing request that reports itself
    // unauthorized closes playback.
    if (zap.request?.isAuthorized() == false) {
        closeLivePlayback(
            zap = zap,
            overlayAutoHide = overlayAutoHide,
            playerController = playerController,
            playbackPresenter = playbackPresenter,
            zapSubmissionParent = zapSubmissionParent,
            zapOpen = zapOpen,
            zapNotice = zapNotice,
            livePlaybackJob = livePlaybackJob,
            playerScreen = playerScreen,
            livePlaybackMode = livePlaybackMode,
        )
    }
    val currentPlayback = playerScreen.value as? PlaybackScreen.Playing
    val playingChannelId = playbackPresenter.currentChannelId()
    // The Playing signal is sent only when the screen is Playing, the presenter has a current
    // channel, and that channel belongs to this connection. The signal carries the attempt from
    // the screen.
    if (currentPlayback != null && playingChannelId != null && playbackPresenter.currentConnectionId() == connectionId) {
        zap.signal(
            connectionId = connectionId,
            channelId = playingChannelId,
            attempt = currentPlayback.attempt,
            signal = PlayerSignal.Playing,
        )
    }
}
