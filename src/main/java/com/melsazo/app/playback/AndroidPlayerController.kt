/*
 * Drives a single lazily created ExoPlayer for one PlaybackSource at a time and reports its state,
 * track lists and positions to callbacks stamped with the caller's attempt number. prepare and
 * prepareAt funnel into prepareInternal, which builds the data-source chain, resets per-media
 * state and sets the media item. Player events come back through the listener into emit,
 * publishTracks, terminalFailure and onRecoveryReady, each of which first checks that the event
 * belongs to the current player and media id. Failures go to PlaybackReconnection, which schedules
 * reopen on the main looper; stop and release tear everything down.
 */
package com.melsazo.app.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.presentation.playback.PlaybackTrack
import com.melsazo.app.shared.presentation.playback.PlaybackTrackType
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import com.melsazo.app.shared.presentation.playback.PlayerSignal
import com.melsazo.app.shared.telemetry.PlaybackTelemetryObserver
import com.melsazo.app.shared.telemetry.TelemetryPlaybackResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every track, quality and subtitle command is gated by PlayerCapabilityEngine, so commands that
 * carry a CapabilityAttempt from older media are ignored.
 */
@OptIn(UnstableApi::class)
class AndroidPlayerController(
    private val context: Context,
    internal val diagnostics: SubtitleDiagnostics = SubtitleDiagnostics.create(),
    private val audioDiagnostics: AudioDiagnostics = AudioDiagnostics.create(),
    internal val telemetry: PlaybackTelemetryObserver = PlaybackTelemetryObserver.None
) : PlayerController {
    /**
     * Created on the first prepare and reused across media. Only release() frees and nulls it;
     * stop() keeps it.
     */
    internal var exoPlayer: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var activeSource: PlaybackSource? = null
    /**
     * Caller-supplied number passed with every state and track callback. stop() sets it to
     * Long.MIN_VALUE so that no later prepare can match it as the same media.
     */
    internal var activeAttempt = 0L
    /**
     * Incremented once for each media item set, so ids run "playback-1", "playback-2" and so on. A
     * media id therefore never repeats within this controller, and events from a retired item can
     * be recognised.
     */
    private var mediaGeneration = 0L
    /**
     * Null whenever no media is current, including while a recovery waits between retire and
     * reopen. emit and publishTracks drop everything while it is null.
     */
    internal var activeMediaId: String? = null
    private var callback: ((Long, PlayerSignal) -> Unit)? = null
    private var tracksCallback: ((Long, PlaybackTracks) -> Unit)? = null
    internal var progressCallback: ((PlayerPositionSnapshot, PlayerProgressReason) -> Unit)? = null
    /**
     * Rebuilt on every publishTracks, keyed by the published track id. Only supported tracks get
     * an entry, which is what lets canChooseTrack reject unsupported ones.
     */
    private val trackOverrides = mutableMapOf<String, TrackSelectionOverride>()
    private val transport = PlaybackTransportGate()
    private var transportSession: PlaybackTransportGate.Session? = null
    /**
     * Replaced for each prepared item, seeded with that item's start position.
     */
    internal var completion = NaturalPlaybackEnd()
    internal val naturalEndAttempt = MutableStateFlow<Long?>(null)
    internal val naturalEnd: StateFlow<Long?> = naturalEndAttempt.asStateFlow()
    internal val capabilities = PlayerCapabilityEngine()
    private var defaultLanguages = PlaybackLanguages()
    private var preferredLanguages = PlaybackLanguages()
    private val qualitySelection = VideoQualitySelection()
    internal val videoQuality: StateFlow<VideoQualityState?> = qualitySelection.state
    private val playbackDiagnostics = PlaybackDiagnosticsCollector { SystemClock.elapsedRealtime() }
    /**
     * Lazy so the Handler is made only when the first recovery delay is scheduled. It posts onto
     * the main looper, the thread the player callbacks run on.
     */
    internal val playerLoop by lazy { Handler(Looper.getMainLooper()) }
    private var foreground = true
    private val recoveryState =
        MutableStateFlow<ReconnectionState>(ReconnectionState.Idle)
    internal val recovery: StateFlow<ReconnectionState> = recoveryState.asStateFlow()
    /**
     * The scheduler posts the operation with a delay and returns a timer whose cancel removes that
     * exact Runnable. When the delay fires, the engine calls reopen.
     */
    internal val recoveryEngine = PlaybackReconnection(
        elapsedMs = { SystemClock.elapsedRealtime() },
        scheduler = { delayMillis, operation ->
            val pending = Runnable { operation() }
            playerLoop.postDelayed(pending, delayMillis)
            val cancel = ReconnectionTimer { playerLoop.removeCallbacks(pending) }
            cancel
        },
        requestRecovery = ::reopen
    )
    internal var recoveryAttempt: ReconnectionAttempt? = null
    /**
     * Bounded at 24 entries by publishRecoveryState and emptied by clearRecovery.
     */
    private val recoveryHistory = mutableListOf<RecoveryEvent>()
    private var recoverySettings: RecoverySettings? = null
    /**
     * The checkpoint to seek to once a reopened VOD item has a real timeline. While it is set,
     * prepareInternal leaves playWhenReady false.
     */
    private var pendingPosition: RecoveryPosition? = null
    private var vodCheckpoint: PlayerPositionSnapshot? = null
    /**
     * Track choices carried across a reopen, held until publishTracks finds a matching track, then
     * cleared.
     */
    private var pendingAudio: RecoveryTrackChoice? = null
    private var pendingSubtitles: RecoveryTrackChoice? = null
    private var lastEmittedSignal: PlayerSignal? = null
    private var requestedAudioId: String? = null
    private var requestedSubtitleId: String? = null
    /**
     * Once the user picks or disables subtitles, applySubtitleDefault stops overriding that
     * choice. The flag survives a reopen through RecoverySettings.
     */
    private var subtitleChoiceExplicit = false
    private val audioDecoderAvailability = AudioDecoderAvailability()

    internal fun recoveryHistorySnapshot(): List<RecoveryEvent> = recoveryHistory.toList()

    /**
     * Compares the source by identity, so an equal but different PlaybackSource instance does not
     * count as presenting this recovery.
     */
    internal fun presentsRecovery(source: PlaybackSource?, attempt: Long?): Boolean =
        source != null && activeSource === source && attempt != null && activeAttempt == attempt

    internal fun hasPendingRecovery(): Boolean =
        recoveryEngine.state is ReconnectionState.RecoveryScheduled ||
            recoveryEngine.state is ReconnectionState.Recovering

    /**
     * Backgrounding cancels a scheduled or running reconnection, and also a player already in
     * error. Coming back to the foreground restarts nothing by itself.
     */
    internal fun setForeground(value: Boolean) {
        foreground = value
        if (!value && (hasPendingRecovery() || exoPlayer?.playerError != null)) {
            cancelRecovery(ReconnectionCancellation.PlayerBackgrounded)
        }
    }

    internal fun cancelRecoveryIfPending(scope: ReconnectionScope) {
        // Cancels only when the pending attempt belongs to the given scope, so a request for one
        // scope cannot end another scope's recovery.
        if (recoveryAttempt?.scope == scope && hasPendingRecovery()) cancelRecovery()
    }

    /**
     * Without a recovery attempt this is a no-op. Otherwise it stops the media, drops the kept
     * quality choice and reports Failure to the caller under the current attempt number.
     */
    private fun cancelRecovery(
        reason: ReconnectionCancellation = ReconnectionCancellation.UserCancelled
    ) {
        val attempt = recoveryAttempt ?: return
        recoveryEngine.cancel(attempt.scope, reason)
        recoveryAttempt = null
        pendingPosition = null
        retireMedia(preserveQuality = false)
        publishRecoveryState()
        callback?.invoke(activeAttempt, PlayerSignal.Failure)
    }

    internal fun retryRecovery(state: ReconnectionState.Exhausted) {
        // Retries only if the Exhausted state passed in is the very instance still published. A
        // retry from a stale UI state is ignored, and so is any retry while in the background.
        if (foreground && recoveryState.value === state) {
            recoveryEngine.retryManually(state.attempt)
        }
    }

    /**
     * The identity check keeps one engine state from being logged twice. The history acts as a
     * ring: at 24 entries the oldest is dropped before appending, so it never holds more than 24.
     */
    internal fun publishRecoveryState() {
        val state = recoveryEngine.state
        if (state === recoveryState.value) return
        RecoveryEvent.from(state)?.let { event ->
            if (recoveryHistory.size == 24) recoveryHistory.removeAt(0)
            recoveryHistory += event
        }
        recoveryState.value = state
    }

    /**
     * Full reset used when new media starts, on stop and on release. Unlike cancelRecovery, it
     * also forgets the settings, checkpoint, history and the kept quality choice.
     */
    private fun clearRecovery(reason: ReconnectionCancellation) {
        recoveryAttempt?.let { recoveryEngine.cancel(it.scope, reason) }
        recoveryAttempt = null
        recoverySettings = null
        pendingPosition = null
        vodCheckpoint = null
        pendingAudio = null
        pendingSubtitles = null
        qualitySelection.retire(false)
        recoveryHistory.clear()
        recoveryState.value = ReconnectionState.Idle
    }

    /**
     * Empties the player without releasing it, so the same ExoPlayer can be prepared again.
     * preserveQuality decides whether the chosen video quality survives into the next item.
     */
    private fun retireMedia(preserveQuality: Boolean) {
        qualitySelection.retire(preserveQuality)
        activeMediaId = null
        naturalEndAttempt.value = null
        transportSession?.retire()
        transportSession = null
        capabilities.end()
        playbackDiagnostics.clear()
        playerView?.keepScreenOn = false
        exoPlayer?.apply {
            stop()
            clearMediaItems()
        }
    }

    internal fun reopen(request: RecoveryRequest) {
        // The engine may have been cancelled or moved on after this delayed request was posted;
        // only a request it still regards as recovering may reload.
        if (!recoveryEngine.isRecovering(request.attempt)) return
        val source = activeSource ?: return
        // Authorization and foreground are checked again at reopen time because they may have
        // changed during the delay.
        if (!foreground || !source.authorizedForTv()) {
            cancelRecovery(
                if (!foreground) ReconnectionCancellation.PlayerBackgrounded
                else ReconnectionCancellation.AuthorizationRevoked
            )
            return
        }
        recoveryAttempt = request.attempt
        publishRecoveryState()
        // Only a LiveEdge position reopens as live. A VOD resume is not passed as
        // initialPositionMs; onRecoveryReady applies it through pendingPosition.
        val kind = if (request.position == RecoveryPosition.LiveEdge)
            PlaybackKind.Live else PlaybackKind.Vod
        // Reuses the existing attempt number so the caller sees the same playback continuing. If
        // stop or release has cleared the callbacks, nothing is prepared.
        prepareInternal(
            source = source,
            attempt = activeAttempt,
            kind = kind,
            initialPositionMs = 0L,
            onState = callback ?: return,
            onTracks = tracksCallback ?: return,
            onProgress = progressCallback,
            recoveryRequest = request
        )
    }

    /**
     * Handles a player error that recovery may retry. It does nothing without a recovery attempt,
     * or unless the error is the current error of the current player on the current media item.
     */
    internal fun terminalFailure(player: ExoPlayer, error: PlaybackException, mediaId: String?) {
        val attempt = recoveryAttempt ?: return
        val source = activeSource ?: return
        if (player !== exoPlayer || activeMediaId != mediaId ||
            player.currentMediaItem?.mediaId != mediaId ||
            player.playerError !== error) return
        // The flag passed is true when the source has lost authorization, letting the classifier
        // treat this as revocation rather than a network fault.
        val failure = classifyMedia3ReconnectionFailure(
            error,
            System.currentTimeMillis(),
            !source.authorizedForTv()
        )
        val alreadyRecovering = recoveryEngine.isRecovering(attempt)
        // Settings and the VOD checkpoint are captured only on the first failure. Failures of
        // later reconnect tries keep what the user had before the first break.
        if (!alreadyRecovering) {
            rememberVodCheckpoint(player)
            val selection = player.trackSelectionParameters
            val capability = capabilities.state.value
            recoverySettings = RecoverySettings(
                playWhenReady = player.playWhenReady,
                speed = capability?.requestedSpeed,
                audio = trackChoice(requestedAudioId) ?: pendingAudio,
                subtitles = trackChoice(requestedSubtitleId) ?: pendingSubtitles,
                subtitlesOff = selection.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT),
                subtitleExplicit = subtitleChoiceExplicit
            )
            vodCheckpoint?.let {
                progressCallback?.invoke(it, PlayerProgressReason.Interrupted)
            }
        }
        // The chosen video quality is kept across a reconnect but dropped when authorization was
        // revoked.
        retireMedia(preserveQuality = failure.kind != ReconnectionFailureKind.AuthorizationRevoked)
        pendingPosition = null
        if (!foreground) {
            cancelRecovery(ReconnectionCancellation.PlayerBackgrounded)
            return
        }
        // The checkpoint, if any, is handed over as a resumable VOD position; live media passes
        // null.
        recoveryEngine.failed(
            attempt,
            failure,
            vodCheckpoint?.let { VodRecoveryPosition(it.positionMs, true) }
        )
        publishRecoveryState()
        // A scheduled retry shows as Buffering so the UI keeps waiting. Any other outcome, such as
        // exhausted or not retryable, is reported as Failure.
        if (recoveryEngine.state is ReconnectionState.RecoveryScheduled) {
            callback?.invoke(activeAttempt, PlayerSignal.Buffering)
        } else {
            callback?.invoke(activeAttempt, PlayerSignal.Failure)
        }
    }

    /**
     * Records a position only for VOD with a real, non-placeholder timeline window. A non-seekable
     * item sets the checkpoint to null, so recovery will not try to seek.
     */
    internal fun rememberVodCheckpoint(player: Player) {
        if (capabilities.state.value?.attempt?.kind != PlaybackKind.Vod ||
            player.currentTimeline.isEmpty ||
            player.currentTimeline.getWindow(player.currentMediaItemIndex, Timeline.Window())
                .isPlaceholder
        ) return
        vodCheckpoint = currentPositionSnapshot()?.takeIf { player.isCurrentMediaItemSeekable }
    }

    /**
     * Called as the reopened player changes state. The pending seek waits until the timeline is
     * real, because seeking into a placeholder window could target the wrong position.
     */
    internal fun onRecoveryReady(player: Player) {
        val attempt = recoveryAttempt ?: return
        if (!recoveryEngine.isRecovering(attempt)) return
        pendingPosition?.let { position ->
            if (player.currentTimeline.isEmpty ||
                player.currentTimeline.getWindow(player.currentMediaItemIndex, Timeline.Window())
                    .isPlaceholder
            ) return
            pendingPosition = null
            recoverySeekPosition(
                position,
                player.isCurrentMediaItemSeekable,
                player.duration
            )?.let { player.seekTo(it) }
            // Restores the pre-failure play or pause state. playWhenReady was held false until the
            // seek, so playback does not start from 0 first.
            player.playWhenReady = recoverySettings?.playWhenReady == true
        }
        // Recovery counts as finished once the player is READY and either actually playing or
        // meant to stay paused.
        if (player.playbackState == Player.STATE_READY &&
            (!player.playWhenReady || player.isPlaying)
        ) {
            recoveryEngine.recovered(attempt)
            publishRecoveryState()
        }
    }

    /**
     * A null or unknown id yields null. Overrides built in publishTracks hold exactly one index,
     * which is why single() is used here.
     */
    private fun trackChoice(id: String?): RecoveryTrackChoice? {
        val override = trackOverrides[id] ?: return null
        val group = override.mediaTrackGroup
        val index = override.trackIndices.single()
        return RecoveryTrackChoice.from(group.getFormat(index))
    }

    internal fun playbackDiagnosticsSnapshot(): PlaybackDiagnosticsSnapshot? =
        playbackDiagnostics.snapshot()

    internal fun subtitleSelectionRequest(): SubtitleSelectionRequest =
        SubtitleSelectionRequest(
            requestedSubtitleId,
            exoPlayer?.trackSelectionParameters
                ?.disabledTrackTypes?.contains(C.TRACK_TYPE_TEXT) == true
        )

    /**
     * Losing authorization releases the player entirely rather than only stopping it.
     */
    fun stopIfAuthorizationChanged() {
        val source = activeSource ?: return
        if (!source.authorizedForTv()) release(ReconnectionCancellation.AuthorizationRevoked)
    }

    override val player: Player?
        get() = exoPlayer

    override fun prepare(
        source: PlaybackSource,
        attempt: Long,
        onState: (Long, PlayerSignal) -> Unit,
        onTracks: (Long, PlaybackTracks) -> Unit
    ) {
        // Plain prepare is always treated as live and starts at the default position.
        prepareInternal(source, attempt, PlaybackKind.Live, 0L, onState, onTracks, null, null)
    }

    /**
     * VOD entry point: starts at initialPositionMs and also reports progress snapshots.
     */
    fun prepareAt(
        source: PlaybackSource,
        attempt: Long,
        initialPositionMs: Long,
        onState: (Long, PlayerSignal) -> Unit,
        onTracks: (Long, PlaybackTracks) -> Unit,
        onProgress: (PlayerPositionSnapshot, PlayerProgressReason) -> Unit
    ) {
        prepareInternal(
            source = source,
            attempt = attempt,
            kind = PlaybackKind.Vod,
            initialPositionMs = initialPositionMs,
            onState = onState,
            onTracks = onTracks,
            onProgress = onProgress,
            recoveryRequest = null
        )
    }

    private fun prepareInternal(
        source: PlaybackSource,
        attempt: Long,
        kind: PlaybackKind,
        initialPositionMs: Long,
        onState: (Long, PlayerSignal) -> Unit,
        onTracks: (Long, PlaybackTracks) -> Unit,
        onProgress: ((PlayerPositionSnapshot, PlayerProgressReason) -> Unit)?,
        recoveryRequest: RecoveryRequest?
    ) {
        // With no authorized connection id the controller is released and the caller gets Failure
        // straight away; nothing is loaded.
        val connectionId = source.authorizedConnectionId() ?: run {
            release()
            onState(attempt, PlayerSignal.Failure)
            return
        }
        // The same source instance and attempt again, such as a screen re-binding, only swaps the
        // callbacks and returns at the next check, without reloading the stream.
        val sameLiveMedia = activeSource === source && activeAttempt == attempt
        // Real new media ends any recovery of the previous one. A reopen keeps it, since it is
        // that recovery.
        if (recoveryRequest == null && !sameLiveMedia) clearRecovery(
            ReconnectionCancellation.NewMedia
        )
        activeSource = source
        activeAttempt = attempt
        callback = onState
        tracksCallback = onTracks
        progressCallback = onProgress
        val player = exoPlayer ?: createPlayer().also {
            exoPlayer = it
            playerView?.player = it
        }
        if (sameLiveMedia && recoveryRequest == null) return

        if (recoveryRequest == null) {
            // A new recovery attempt starts only for a fresh prepare; reopen continues the
            // engine's existing attempt.
            recoveryAttempt = recoveryEngine.begin(connectionId, attempt, kind)
            publishRecoveryState()
        }
        mediaGeneration += 1
        val mediaId = "playback-$mediaGeneration"
        // Saved settings apply only when reopening for recovery; a normal prepare starts from
        // defaults.
        val settings = recoverySettings?.takeIf { recoveryRequest != null }
        pendingAudio = settings?.audio
        pendingSubtitles = settings?.subtitles
        pendingPosition =
            recoveryRequest?.position?.let { it as? RecoveryPosition.VodCheckpoint }
        // Must run before activeMediaId is set, because retireMedia nulls it.
        retireMedia(preserveQuality = recoveryRequest != null)
        activeMediaId = mediaId
        completion = NaturalPlaybackEnd(initialPositionMs)
        // Language preferences are reset for new media but carried over a recovery reopen.
        if (settings == null) preferredLanguages = PlaybackLanguages()
        telemetry.prepared(source.telemetry)
        trackOverrides.clear()
        // Ids from the previous item's track list would be meaningless for the new one. Only
        // choices that travel as pendingAudio and pendingSubtitles survive.
        requestedSubtitleId = null
        requestedAudioId = null
        lastEmittedSignal = null
        subtitleChoiceExplicit = settings?.subtitleExplicit == true
        // Each media item gets its own transport session, and every data source it creates checks
        // authorization. Retiring the session in retireMedia cuts off loads for that item.
        val session = transport.newSession().also { transportSession = it }
        val upstream = DefaultHttpDataSource.Factory()
            .setUserAgent("MelsaZo/1.0")
            .setAllowCrossProtocolRedirects(true)
        val mediaSourceFactory = DefaultMediaSourceFactory {
            session.wrap(upstream.createDataSource(), source::authorizedForTv)
        }.setLoadErrorHandlingPolicy(SessionLoadErrorPolicy())

        // Starts from a clean track selection: no overrides, audio on, default languages from
        // player creation. Text stays off only when a recovery restores a subtitles-off state.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, settings?.subtitlesOff == true)
            .setPreferredAudioLanguages(*defaultLanguages.audio.toTypedArray())
            .setPreferredTextLanguages(*defaultLanguages.subtitles.toTypedArray())
            .build()
        // The guard lambda lets capabilities refuse commands once the source, authorization,
        // player, attempt or media id has changed since this call.
        capabilities.begin(attempt, kind, player, settings?.speed ?: VodSpeed.Normal) {
            this@AndroidPlayerController.activeSource === source &&
                source.authorizedForTv() &&
                exoPlayer === player &&
                activeAttempt == attempt && player.currentMediaItem?.mediaId == mediaId
        }
        // Diagnostics are bound to this identity instance and stop counting once the active source
        // reports another identity.
        val mediaAuthorization = source.authorizedMediaIdentity()?.let { identity ->
            playbackDiagnostics.begin(attempt) {
                this@AndroidPlayerController.activeSource
                    ?.authorizedMediaIdentity() === identity
            }
        }
        source.useUrl { pinnedUrl ->
            player.setMediaSource(
                mediaSourceFactory.createMediaSource(
                    MediaItem.Builder()
                        .setUri(pinnedUrl)
                        .setMediaId(mediaId)
                        .setTag(mediaAuthorization)
                        .build()
                )
            )
        }
        // Zero or negative positions leave the player at its default start.
        if (initialPositionMs > 0) player.seekTo(initialPositionMs)
        // False while a recovery seek is pending, or when the saved settings recorded a paused
        // player.
        player.playWhenReady = pendingPosition == null &&
            settings?.playWhenReady != false
        player.prepare()
        // Runs after prepare() so capabilities read the player in its prepared state.
        capabilities.refresh()
    }

    @OptIn(UnstableApi::class)
    private fun createPlayer(): ExoPlayer {
        // The true flag on setAudioAttributes lets ExoPlayer manage audio focus.
        // setHandleAudioBecomingNoisy pauses playback when audio output becomes noisy, such as
        // headphones being unplugged.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        val ffmpegReady = FfmpegLibrary.isAvailable()
        val decoderAvailability = audioDecoderAvailability
        // The MIME types that get software decoding depend on the decoder check and on FFmpeg
        // being loaded and supporting that format.
        val softwareMimeTypes = softwareDtsFallbackMimeTypes(decoderAvailability::hasDecoder) { mimeType ->
            ffmpegReady && FfmpegLibrary.supportsFormat(mimeType)
        }
        audioDiagnostics.event("audio_renderer_configuration") {
            val version = FfmpegLibrary.getVersion()
                ?.safeCodecName() ?: "unavailable"
            val diagnosticMimeTypes = softwareMimeTypes.joinToString(",")
            "ffmpeg_available=$ffmpegReady ffmpeg_version=$version " +
                "extension_mode=on software_fallback_mimes=" +
                diagnosticMimeTypes.ifEmpty { "none" }
        }
        // Audio MIME types in softwareMimeTypes are decoded by FFmpeg.
        val renderersFactory = ForgeDtsRenderersFactory(context, softwareMimeTypes)

        return ExoPlayer.Builder(context, renderersFactory)
            .setHandleAudioBecomingNoisy(true)
            .build().apply {
                setAudioAttributes(audioAttributes, true)
                // Captures the fresh player's preferred languages once. prepareInternal and
                // updatePreferredLanguages fall back to these defaults.
                defaultLanguages = PlaybackLanguages(
                    trackSelectionParameters.preferredAudioLanguages,
                    trackSelectionParameters.preferredTextLanguages
                )
                // Cue events are logged only when subtitle diagnostics are enabled; a count of 0
                // is logged as cleared cues.
                addAnalyticsListener(
                    Media3PlaybackDiagnostics(playbackDiagnostics) { attempt, event ->
                        if (diagnostics.enabled) {
                            diagnostics.event(
                                if (event.count == 0) "cues_cleared" else "cues_received"
                            ) {
                                "attempt=$attempt total=${event.count} text=${event.text} " +
                                    "bitmap=${event.bitmap} position=${event.positionMs}"
                            }
                            diagnostics.viewState(attempt, playerView)
                        }
                    }
                )
                addListener(AndroidPlayerControllerPlayerListener(this, this@AndroidPlayerController))
            }
    }

    internal fun emit(signal: PlayerSignal) {
        // Signals from a media item other than the current one, such as a retired item still
        // stopping, are dropped.
        if (activeMediaId == null || exoPlayer?.currentMediaItem?.mediaId != activeMediaId) return
        // During a reconnect the player is held paused until its seek, so Paused is hidden to
        // avoid flashing a paused state.
        if (signal == PlayerSignal.Paused &&
            recoveryAttempt != null && recoveryEngine.isRecovering(recoveryAttempt!!)) return
        debugPlayerState("exposed_signal transition=${lastEmittedSignal ?: "none"}->$signal", exoPlayer)
        lastEmittedSignal = signal
        callback?.invoke(activeAttempt, signal)
        // The screen stays on only while Playing or Buffering.
        playerView?.keepScreenOn = signal == PlayerSignal.Playing || signal == PlayerSignal.Buffering
    }

    internal fun debugPlayerState(event: String, player: Player?) {}

    /**
     * Rebuilds the audio and subtitle lists from scratch on every track change. Only audio and
     * text groups are read.
     */
    internal fun publishTracks(current: Tracks) {
        if (activeMediaId == null || exoPlayer?.currentMediaItem?.mediaId != activeMediaId) return
        trackOverrides.clear()
        diagnostics.event("tracks_changed") {
            "attempt=$activeAttempt groups=${current.groups.size}"
        }
        val audio = mutableListOf<PlaybackTrack>()
        val subtitles = mutableListOf<PlaybackTrack>()
        val subtitleKinds = mutableMapOf<String, SubtitleKind>()
        val subtitleMetadata = mutableMapOf<String, SubtitleTrackMetadata>()
        var subtitleIndex = 0
        var audioIndex = 0
        current.groups.forEachIndexed { groupIndex, group ->
            if (group.type != C.TRACK_TYPE_AUDIO && group.type != C.TRACK_TYPE_TEXT) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                val support = group.getTrackSupport(trackIndex)
                val audioSupport = classifyAudioTrackSupport(support)
                val supported = group.isTrackSupported(trackIndex)
                val selected = group.isTrackSelected(trackIndex)
                val label = when (group.type) {
                    C.TRACK_TYPE_AUDIO -> {
                        // Audio and subtitle counters run separately across all groups. For
                        // example, the second unlabeled audio track overall becomes "Audio 2".
                        audioIndex += 1
                        format.label?.safeTrackLabel() ?: format.language?.safeTrackLabel()
                            ?: "Audio $audioIndex"
                    }
                    else -> {
                        subtitleIndex += 1
                        format.label?.safeTrackLabel() ?: format.language?.safeTrackLabel()
                            ?: "Subtitles $subtitleIndex"
                    }
                }
                // Ids combine attempt, kind, group and track index. Attempt 7, audio group 2,
                // track 0 gives "7-a-2-0", so ids from earlier attempts never match.
                val rawId = "${activeAttempt}-${if (group.type == C.TRACK_TYPE_AUDIO) "a" else "s"}-$groupIndex-$trackIndex"
                val track = PlaybackTrack(
                    rawId,
                    if (group.type == C.TRACK_TYPE_AUDIO)
                        PlaybackTrackType.Audio else PlaybackTrackType.Subtitle,
                    label,
                    format.language?.takeIf { it.isNotBlank() }?.take(32),
                    selected,
                    supported
                )
                if (supported) {
                    trackOverrides[rawId] = TrackSelectionOverride(
                        group.mediaTrackGroup,
                        listOf(trackIndex)
                    )
                }
                if (group.type == C.TRACK_TYPE_AUDIO) {
                    audioDiagnostics.event("audio_track_discovered") {
                        "attempt=$activeAttempt track=$rawId group=$groupIndex " +
                            "index=$trackIndex type=audio language=${format.language.safeLanguage()} " +
                            "mime=${format.sampleMimeType.safeMime()} " +
                            "codecs=${format.codecs.safeCodecs()} " +
                            "channels=${format.channelCount} sample_rate=${format.sampleRate} " +
                            "bitrate=${format.bitrate} role_flags=${format.roleFlags} " +
                            "support=${audioSupport.logLabel} support_code=$support " +
                            "decoder_available=${audioDecoderAvailability.diagnosticValue(format.sampleMimeType)} " +
                            "selected=$selected selectable=$supported"
                    }
                }
                if (group.type == C.TRACK_TYPE_AUDIO) audio += track else {
                    subtitles += track
                    val diagnosticLabel = format.label.safeTrackLabel()
                        ?: format.labels.firstNotNullOfOrNull { it.value.safeTrackLabel() }
                    // 1-based position among all subtitle tracks, taken after this track's
                    // increment.
                    val ordinal = subtitleIndex
                    val metadata = SubtitleTrackMetadata(
                        ordinal,
                        diagnosticLabel,
                        format.language.safeSubtitleLanguage(),
                        format.sampleMimeType.safeSubtitleMime(),
                        subtitleFormatMime(format.sampleMimeType, format.codecs).safeSubtitleMime(),
                        format.roleFlags,
                        format.selectionFlags,
                        support
                    )
                    val kind = subtitleKind(format.sampleMimeType, format.codecs)
                    subtitleKinds[rawId] = kind
                    subtitleMetadata[rawId] = metadata
                    diagnostics.event("subtitle_track_discovered") {
                        "attempt=$activeAttempt track=$rawId ordinal=$ordinal " +
                            "language=${metadata.language} mime=${metadata.sampleMime} " +
                            "format=${metadata.formatMime} kind=$kind " +
                            "role_flags=${metadata.roleFlags} " +
                            "selection_flags=${metadata.selectionFlags} " +
                            "support_code=$support supported=$supported " +
                            "selected=$selected"
                    }
                }
            }
        }
        // Restoration runs after the overrides are rebuilt, because it matches against them.
        restoreRecoveredTrack(C.TRACK_TYPE_AUDIO, pendingAudio)?.let {
            requestedAudioId = it
            pendingAudio = null
        }
        restoreRecoveredTrack(C.TRACK_TYPE_TEXT, pendingSubtitles)?.let {
            requestedSubtitleId = it
            pendingSubtitles = null
        }
        requestedAudioId?.let { selected ->
            val selectionConfirmed = audio.any { it.id == selected && it.selected }
            audioDiagnostics.event(
                if (selectionConfirmed) "audio_selection_confirmed"
                else "audio_selection_not_confirmed"
            ) { "attempt=$activeAttempt track=$selected" }
            // A requested audio id that no longer exists falls back to automatic. One that exists
            // but is not yet selected is kept.
            if (!selectionConfirmed && audio.none { it.id == selected }) requestedAudioId = null
        }
        audioDiagnostics.event("audio_tracks_summary") {
            val supported = audio.count { it.supported }
            val selected = audio.count { it.selected }
            "attempt=$activeAttempt total=${audio.size} supported=$supported " +
                "selected=$selected automatic=${requestedAudioId == null}"
        }
        requestedSubtitleId?.let { selected ->
            val selectionConfirmed = subtitles.any { it.id == selected && it.selected }
            diagnostics.event(
                if (selectionConfirmed) "subtitle_selection_confirmed"
                else "subtitle_selection_not_confirmed"
            ) {
                "attempt=$activeAttempt track=$selected"
            }
        }
        // Labels are made unique before publishing, and capabilities see the same list as the
        // caller.
        val publishedTracks = PlaybackTracks(uniqueLabels(audio), uniqueLabels(subtitles))
        capabilities.updateTracks(publishedTracks, subtitleKinds, subtitleMetadata)
        tracksCallback?.invoke(activeAttempt, publishedTracks)
    }

    /**
     * Finds the track that best matches a choice kept across recovery. Candidates must have the
     * same track type and role. One exact match wins; otherwise a single candidate is used. With
     * several and no single exact match, nothing is applied and the choice stays pending for the
     * next publishTracks.
     */
    private fun restoreRecoveredTrack(
        type: Int,
        choice: RecoveryTrackChoice?
    ): String? {
        choice ?: return null
        val matches = trackOverrides.keys.mapNotNull { id ->
            val candidate = trackChoice(id)
                ?.takeIf { trackOverrides[id]?.type == type && choice.sameRole(it) }
            candidate?.let { id to it }
        }
        val selected = matches.singleOrNull { it.second == choice }?.first ?: matches.singleOrNull()?.first
        selected?.let { applyOverride(type, it, disabled = false) }
        return selected
    }

    internal fun acceptsPresentation(
        attempt: CapabilityAttempt,
        source: PlaybackSource
    ): Boolean = activeSource === source && capabilities.accepts(attempt)

    internal fun authorizedConnectionId() = activeSource?.authorizedConnectionId()

    internal fun applySubtitleDefault(attempt: CapabilityAttempt, off: Boolean) {
        // A user's explicit subtitle choice always beats the default. It also skips the update
        // when the disabled state already matches.
        if (subtitleChoiceExplicit || !capabilities.acceptsTrackCommand(attempt)) return
        val player = exoPlayer ?: return
        if (player.trackSelectionParameters.disabledTrackTypes
                .contains(C.TRACK_TYPE_TEXT) == off) return
        applyOverride(C.TRACK_TYPE_TEXT, null, disabled = off)
    }

    internal fun applyLanguagePreferences(
        attempt: CapabilityAttempt,
        preferences: PlaybackLanguages
    ): Boolean {
        if (!capabilities.acceptsTrackCommand(attempt)) return false
        // Stored normalized before being applied to the current tracks.
        preferredLanguages = preferences.normalized()
        updatePreferredLanguages(attempt)
        return true
    }

    internal fun updatePreferredLanguages(attempt: CapabilityAttempt) {
        if (!capabilities.acceptsTrackCommand(attempt)) return
        val player = exoPlayer ?: return
        val tracks = capabilities.state.value?.tracks ?: return
        val languages = preferredLanguages.forTracks(tracks, defaultLanguages)
        val current = player.trackSelectionParameters
        // Leaving identical parameters alone avoids a needless track re-selection.
        if (current.preferredAudioLanguages == languages.audio &&
            current.preferredTextLanguages == languages.subtitles) return
        player.trackSelectionParameters = current.buildUpon()
            .setPreferredAudioLanguages(*languages.audio.toTypedArray())
            .setPreferredTextLanguages(*languages.subtitles.toTypedArray())
            .build()
    }

    internal fun refreshVideoQuality(attempt: CapabilityAttempt, player: Player) {
        // Quality state is refreshed for any accepted attempt. Whether it may also change the
        // selection depends on track commands being accepted.
        if (!capabilities.accepts(attempt)) return
        val current = player.trackSelectionParameters
        val updated = qualitySelection.refresh(
            attempt,
            player.currentTracks,
            current,
            capabilities.acceptsTrackCommand(attempt)
        )
        if (updated != current) player.trackSelectionParameters = updated
    }

    internal fun chooseVideoQuality(
        attempt: CapabilityAttempt,
        catalog: VideoQualityCatalog,
        variantIndex: Int?
    ) {
        val player = exoPlayer ?: return
        // No quality changes while the player has an error or has ended. A null result from select
        // means nothing to apply.
        if (player.playerError != null || player.playbackState == Player.STATE_ENDED) return
        val current = player.trackSelectionParameters
        val updated = qualitySelection.select(
            attempt,
            catalog,
            player.currentTracks,
            variantIndex,
            current,
            capabilities.acceptsTrackCommand(attempt)
        ) ?: return
        if (updated != current) player.trackSelectionParameters = updated
    }

    internal fun chooseAudio(attempt: CapabilityAttempt, id: String?): Boolean {
        if (!canChooseTrack(attempt, id, C.TRACK_TYPE_AUDIO)) return false
        // A direct choice replaces any choice still pending from recovery.
        pendingAudio = null
        requestedAudioId = id
        audioDiagnostics.event("audio_selection_requested") {
            "attempt=$activeAttempt track=${id ?: "automatic"}"
        }
        applyOverride(C.TRACK_TYPE_AUDIO, id, disabled = false)
        return true
    }

    internal fun chooseSubtitles(attempt: CapabilityAttempt, id: String?): Boolean {
        if (!canChooseTrack(attempt, id, C.TRACK_TYPE_TEXT)) return false
        pendingSubtitles = null
        subtitleChoiceExplicit = true
        requestedSubtitleId = id
        diagnostics.event("subtitle_selection_requested") {
            "attempt=$activeAttempt track=${id ?: "automatic"}"
        }
        applyOverride(C.TRACK_TYPE_TEXT, id, disabled = false)
        return true
    }

    /**
     * Records an explicit off choice, so later defaults and recovery keep subtitles off.
     */
    internal fun turnOffSubtitles(attempt: CapabilityAttempt): Boolean {
        if (!capabilities.acceptsTrackCommand(attempt)) return false
        requestedSubtitleId = null
        pendingSubtitles = null
        subtitleChoiceExplicit = true
        applyOverride(C.TRACK_TYPE_TEXT, null, disabled = true)
        diagnostics.event("subtitle_selection_requested") {
            "attempt=$activeAttempt track=off"
        }
        return true
    }

    private fun canChooseTrack(attempt: CapabilityAttempt, id: String?, type: Int): Boolean {
        if (!capabilities.acceptsTrackCommand(attempt)) return false
        // Null means automatic selection. Otherwise the id must be a known supported track of the
        // requested type.
        return id == null || trackOverrides[id]?.type == type
    }

    override fun selectAudio(id: String?) {
        // Uses whatever attempt capabilities currently hold, so these public calls act on the
        // current media only.
        val attempt = capabilities.state.value?.attempt ?: return
        chooseAudio(attempt, id)
    }

    override fun selectSubtitles(id: String?) {
        val attempt = capabilities.state.value?.attempt ?: return
        chooseSubtitles(attempt, id)
    }

    override fun subtitlesDisabled() {
        val attempt = capabilities.state.value?.attempt ?: return
        turnOffSubtitles(attempt)
    }

    /**
     * Always clears the type's overrides first, so at most one override per type is active. An id
     * with no override just returns that type to automatic selection and is logged as not
     * confirmed. Without a player nothing is changed or logged.
     */
    private fun applyOverride(type: Int, id: String?, disabled: Boolean) {
        val player = exoPlayer
        val override = trackOverrides[id]
        if (player != null) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(type)
                .setTrackTypeDisabled(type, disabled)
                .also { builder ->
                    if (override != null) builder.setOverrideForType(override)
                }.build()
            if (type == C.TRACK_TYPE_TEXT && id != null) {
                val overrideConfirmed = override != null
                diagnostics.event(
                    if (overrideConfirmed) "subtitle_override_applied"
                    else "subtitle_selection_not_confirmed"
                ) {
                    "attempt=$activeAttempt track=$id"
                }
            }
            if (type == C.TRACK_TYPE_AUDIO && id != null) {
                val overrideConfirmed = override != null
                audioDiagnostics.event(
                    if (overrideConfirmed) "audio_override_applied"
                    else "audio_selection_not_confirmed"
                ) { "attempt=$activeAttempt track=$id" }
            }
        }
    }

    fun attach(view: PlayerView) {
        val player = exoPlayer
        // Binding the same view to the same player twice is a no-op.
        if (playerView === view && view.player === player) return
        // A previously attached different view is unbound so the player does not render into two
        // views.
        playerView?.takeIf { it !== view }?.player = null
        playerView = view
        view.useController = false
        if (view.player !== player) view.player = player
        capabilities.attach(PlayerViewPresentation(view))
        // keepScreenOn is derived from the player's current state, because no signal may arrive
        // right after attaching.
        view.keepScreenOn = player?.isPlaying == true || player?.playbackState == Player.STATE_BUFFERING
        diagnostics.event("player_view_attached") {
            "attempt=$activeAttempt attached=${view.player === player}"
        }
        diagnostics.viewState(activeAttempt, view)
    }

    fun detach(view: PlayerView) {
        // Ignores views that are not the current one, so a late detach from an old screen cannot
        // unbind the new one.
        if (playerView !== view) return
        capabilities.attach(null)
        view.keepScreenOn = false
        view.player = null
        playerView = null
    }

    override fun toggle() {
        // Runs first; if authorization was lost the player is released, exoPlayer becomes null and
        // the toggle does nothing.
        stopIfAuthorizationChanged()
        exoPlayer?.apply {
            debugPlayerState(if (isPlaying) "user_play_pause action=pause" else "user_play_pause action=play", this)
            if (isPlaying) pause() else play()
        }
    }
    override fun pause() { exoPlayer?.pause() }

    /**
     * Unlike release, this keeps the ExoPlayer and its view binding for reuse but drops all
     * callbacks and the media.
     */
    override fun stop() {
        clearRecovery(ReconnectionCancellation.NewMedia)
        activeMediaId = null
        naturalEndAttempt.value = null
        playbackDiagnostics.clear()
        transportSession?.retire()
        activeSource = null
        capabilities.end()
        preferredLanguages = PlaybackLanguages()
        telemetry.ended(TelemetryPlaybackResult.Stopped)
        activeAttempt = Long.MIN_VALUE
        callback = null
        tracksCallback = null
        progressCallback = null
        lastEmittedSignal = null
        playerView?.keepScreenOn = false
        exoPlayer?.apply {
            stop()
            clearMediaItems()
        }
    }

    /**
     * With no current media it returns the VOD checkpoint, which is set while a recovery is
     * pending. A mismatched media item gives null. Negative positions are clamped to 0, and a
     * duration that is unset or not positive is reported as null.
     */
    fun currentPositionSnapshot(): PlayerPositionSnapshot? {
        val player = exoPlayer ?: return null
        if (activeMediaId == null) return vodCheckpoint
        if (player.currentMediaItem?.mediaId != activeMediaId) return null
        return PlayerPositionSnapshot(
            activeAttempt,
            player.currentPosition.coerceAtLeast(0L),
            player.duration
                .takeIf { it != C.TIME_UNSET && it > 0L },
            player.bufferedPosition.coerceAtLeast(0L)
        )
    }

    override fun release() {
        release(ReconnectionCancellation.PlayerExited)
    }

    /**
     * Full teardown: the player is released and nulled, the view is unbound and all track and
     * recovery state is reset. The next prepare creates a new player.
     */
    private fun release(reason: ReconnectionCancellation) {
        clearRecovery(reason)
        activeMediaId = null
        naturalEndAttempt.value = null
        playbackDiagnostics.clear()
        transportSession?.retire()
        transportSession = null
        activeSource = null
        capabilities.end()
        preferredLanguages = PlaybackLanguages()
        telemetry.released()
        playerView?.keepScreenOn = false
        playerView?.player = null
        exoPlayer?.release()
        exoPlayer = null
        callback = null
        tracksCallback = null
        progressCallback = null
        trackOverrides.clear()
        requestedSubtitleId = null
        requestedAudioId = null
        lastEmittedSignal = null
    }

    /**
     * Snapshot taken on the first failure of a recovery and reapplied by each reopen until new
     * media clears it.
     */
    private data class RecoverySettings(
        val playWhenReady: Boolean,
        val speed: VodSpeed?,
        val audio: RecoveryTrackChoice?,
        val subtitles: RecoveryTrackChoice?,
        val subtitlesOff: Boolean,
        val subtitleExplicit: Boolean
    )
}
