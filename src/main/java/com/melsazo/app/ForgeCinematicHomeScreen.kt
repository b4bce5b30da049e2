/*
 * Renders a TV home screen with a hero area above horizontal rows of continue-watching cards and
 * recent channels, all built from one HomeState.Ready. The entry composable derives the hero, rows
 * and items from the state and keeps per-connection focus requesters, a focus-key holder and a
 * focused-card key; card focus writes that key, and CinematicHero reads it to pick a contextual
 * hero whose artwork and logo swap in after a 320 ms hold. CinematicImage loads pictures with Coil
 * and, on success, samples a 16×16 copy for ambient colours, then stores shape, colours and size
 * by URL in AmbientCache or LiveAmbientCache. A load callback then bumps a tick, so the hero reads
 * the cache again and re-tints its gradients. When the connection changes or the screen leaves
 * composition, both rows' scroll positions and the last focused key are handed back through
 * onSnapshot.
 */
package com.melsazo.app

import android.content.Context
import android.text.format.DateFormat
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.request.crossfade
import coil3.size.Size
import coil3.toBitmap
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeItemMeta
import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem
import com.melsazo.app.shared.presentation.home.HomeShortcut
import com.melsazo.app.shared.presentation.home.HomeState
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

// Screen entry point: sets up the remembered home data, focus and scroll state,
// and lays out the hero and the rows.
@Composable
fun ForgeCinematicHomeScreen(
    state: HomeState.Ready,
    callbacks: ForgeCinematicHomeCallbacks,
    modifier: Modifier = Modifier,
    restore: ForgeCinematicHomeSnapshot? = null,
    onSnapshot: (ForgeCinematicHomeSnapshot) -> Unit = {},
    reduceMotion: Boolean = LocalForgeReduceMotion.current,
    refocusKey: Any? = null,
    epgLookup: (LiveChannelId) -> LiveEpgChannelUi? = { null },
    heroMeta: Map<String, HomeItemMeta> = emptyMap(),
    onStableFocus: (String) -> Unit = {},
    allowHistoryRefocus: () -> Boolean = { true },
) {
    ForgeTvCinematicTheme(reduceMotion) {
        val preferences = LocalForgeGeneralPreferences.current
        // These four values are recomputed only when the state parameter changes by equality, so
        // recompositions caused by focus or ticks reuse the same hero, rows, items and key set.
        val hero = remember(state) { resolveCinematicHomeHero(state) }
        val rows = remember(state) { cinematicHomeRows(state) }
        val continueItems = remember(state) { cinematicHomeContinueItems(state) }
        val heroKeys = remember(state) { cinematicHomeFocusKeys(state) }

        // The restore values only seed each list state when it is first created; a later restore
        // passed to a live screen does not move a row that is already scrolled.
        val continueListState = rememberLazyListState(
            initialFirstVisibleItemIndex = restore?.continueIndex ?: 0,
            initialFirstVisibleItemScrollOffset = restore?.continueOffset ?: 0,
        )
        val recentListState = rememberLazyListState(
            initialFirstVisibleItemIndex = restore?.recentIndex ?: 0,
            initialFirstVisibleItemScrollOffset = restore?.recentOffset ?: 0,
        )

        // Keyed by connectionId, so switching connection drops every requester, the focus holder
        // and the focused-card key, and the new holder starts again from restore?.focusedKey.
        val focusTargets = remember(state.connectionId) { mutableMapOf<String, FocusRequester>() }
        val focusHolder = remember(state.connectionId) { FocusKeyHolder(restore?.focusedKey) }
        // Starts as null and is written only from card focus handlers; a non-null value here is
        // what CinematicHero uses to pick a contextual hero.
        val focusedKey = remember(state.connectionId) { mutableStateOf<String?>(null) }

        // Wrapped in updated state so the long-running collector below always calls the newest
        // onStableFocus without being restarted.
        val stableFocusCb by rememberUpdatedState(onStableFocus)
        // snapshotFlow emits only when the value differs from the last one, and nulls are then
        // dropped. For example, focusing card "a", then a button that clears the key, then "a"
        // again gives a, null, a, so the callback runs twice with "a".
        LaunchedEffect(focusedKey) {
            snapshotFlow { focusedKey.value }
                .filterNotNull()
                .collect { key -> stableFocusCb(key) }
        }

        // Kept as a State rather than a plain lambda so restoreCinematicFocus can read whichever
        // allowHistoryRefocus is current when it runs, without the effect being keyed on it.
        val allowRefocus = rememberUpdatedState(allowHistoryRefocus)
        // Re-runs on a connection switch, a new set of hero keys, or a new refocusKey. Focus goes
        // back to the remembered item while it is still part of the home content, else to the
        // hero's primary action.
        LaunchedEffect(state.connectionId, heroKeys, refocusKey) {
            restoreCinematicFocus(
                focusHolder,
                refocusKey,
                heroKeys,
                hero,
                continueItems,
                state,
                allowRefocus,
                continueListState,
                recentListState,
                focusTargets,
            )
        }
        // onDispose runs when connectionId changes or the screen leaves composition, so the scroll
        // positions and focused key saved here belong to the connection being left.
        DisposableEffect(state.connectionId) {
            onDispose {
                onSnapshot(
                    ForgeCinematicHomeSnapshot(
                        continueIndex = continueListState.firstVisibleItemIndex,
                        continueOffset = continueListState.firstVisibleItemScrollOffset,
                        recentIndex = recentListState.firstVisibleItemIndex,
                        recentOffset = recentListState.firstVisibleItemScrollOffset,
                        focusedKey = focusHolder.key,
                    ),
                )
            }
        }

        // The hero gets weight 1f with a minimum height, so the rows keep their natural height and
        // the hero takes whatever vertical space is left.
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(ForgeCinematicColors.bg),
            verticalArrangement = Arrangement.spacedBy(RowSpacing),
        ) {
            // The same focus-modifier factory, built over the shared requester map, holder and
            // focused key, goes to the hero's buttons so they take part in the same focus
            // restoration as the row cards.
            CinematicHero(
                hero,
                state,
                callbacks,
                ForgeCinematicHomeFocusModifier(focusTargets, focusHolder, focusedKey, callbacks),
                focusedKey,
                preferences.dynamicBackground,
                preferences.showClock,
                epgLookup,
                heroMeta,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = HeroMinHeight),
            )

            // Rows appear in the order cinematicHomeRows returns them; a row id that is absent
            // there is not drawn at all.
            rows.forEach { row ->
                when (row) {
                    ForgeHomeRowId.ContinueWatching -> {
                        CinematicRow(
                            stringResource(R.string.nav_continue_watching),
                        ) {
                            continueRowContent(continueListState, continueItems, callbacks, focusTargets, focusHolder, focusedKey)
                        }
                    }
                    ForgeHomeRowId.RecentChannels -> {
                        CinematicRow(
                            stringResource(R.string.home_cinematic_recent_channels),
                        ) {
                            recentRowContent(recentListState, state, callbacks, focusTargets, focusHolder, focusedKey)
                        }
                    }
                }
            }
        }
    }
}

/** The Continue watching row: one [ContinueCard] per item, keyed by its stable key. */
@Composable
private fun continueRowContent(
    listState: LazyListState,
    continueItems: List<HomeContinueWatchingItem>,
    callbacks: ForgeCinematicHomeCallbacks,
    requesters: MutableMap<String, FocusRequester>,
    holder: FocusKeyHolder,
    focusedCard: MutableState<String?>,
) {
    // The LazyRow uses the remembered list state, so its scroll position is the one saved in the
    // snapshot on dispose.
    LazyRow(
        state = listState,
        contentPadding = rowPadding(),
        horizontalArrangement = Arrangement.spacedBy(CardGap),
    ) {
        // Keys come from each item's stableKey, so a reorder of the list keeps each card's scroll
        // anchor and focus with the same item.
        items(
            count = continueItems.size,
            key = ContinueItemKey({ (it as HomeContinueWatchingItem).stableKey }, continueItems),
            contentType = ContinueItemContentType(ContinueItemsDefaultKey, continueItems),
        ) { index ->
            ContinueItemContent(continueItems, callbacks, continueItems, requesters, holder, focusedCard)(this, index)
        }
    }
}

/** The Recent channels row: one [ChannelCard] per channel, keyed by its stable key. */
@Composable
private fun recentRowContent(
    listState: LazyListState,
    state: HomeState.Ready,
    callbacks: ForgeCinematicHomeCallbacks,
    requesters: MutableMap<String, FocusRequester>,
    holder: FocusKeyHolder,
    focusedCard: MutableState<String?>,
) {
    // Read straight from the state on each composition, not from a remembered copy like the
    // continue items.
    val recentItems = state.recentlyWatched
    LazyRow(
        state = listState,
        contentPadding = rowPadding(),
        horizontalArrangement = Arrangement.spacedBy(CardGap),
    ) {
        // Keyed by stableKey through the recent-item key function, matching the continue row's
        // approach.
        items(
            count = recentItems.size,
            key = RecentItemKey({ (it as HomeRecentLiveItem).stableKey }, recentItems),
            contentType = RecentItemContentType(RecentItemsDefaultKey, recentItems),
        ) { index ->
            RecentItemContent(recentItems, callbacks, state, requesters, holder, focusedCard)(this, index)
        }
    }
}

/**
 * Grace period before a non-live hero drops its previous palette while a new image is still
 * decoding.
 */
private const val AmbientHoldMs = 1500L
private const val AmbientSample = 16
/**
 * Left inset shared by the row titles, the row cards and the hero text, so all of them line up on
 * one edge.
 */
private val ContentStart = 32.dp
private val ContentEnd = ForgeCinematicSpacing.safeHorizontal
/**
 * Width in dp also passed to CinematicImage, which turns it into the decode size for continue
 * artwork.
 */
private val ContinueCardWidth = 176.dp
private val ContinueArtHeight = 99.dp
private val ChannelCardWidth = 160.dp
private val CardGap = 12.dp
/**
 * Vertical gap between the hero and each row in the screen's column.
 */
private val RowSpacing = 8.dp
/**
 * Floor on hero height; below 250dp the hero's plot text is also left out.
 */
private val HeroMinHeight = 170.dp
/**
 * Nominal image size handed to CinematicImage for hero artwork; a non-null decodePx decides the
 * decoded pixel size instead.
 */
private val ArtBoundW = 560.dp
private val ArtBoundH = 315.dp
/**
 * Both caches are keyed by image URL: this one holds info for artwork and other images,
 * LiveAmbientCache holds info for images loaded as channel logos.
 */
private val AmbientCache = ForgeAmbientCache(64)
internal val LiveAmbientCache = ForgeAmbientCache(64)

// Content of the cinematic hero: gradients, artwork crossfade, channel logo, clock and
// status overlays, and the hero text and actions.
@Composable
private fun BoxWithConstraintsScope.cinematicHeroBackground(
    base: Color,
    artworkDuration: Int,
    artwork: ForgeArtwork?,
    showClock: Boolean,
    hero: ForgeHomeHero,
    logoRef: String?,
    context: Context,
    ready: HomeState.Ready,
    midTint: State<Color>,
    endTint: State<Color>,
    fallback: (String, ForgeImageInfo) -> Unit,
    animationSnapshotId: MutableIntState,
    displayedLogoRef: MutableState<String?>,
    currentClock: State<Long>,
    resumeByItemId: Map<String, HomeItemMeta>,
    pendingHero: ForgeHomeHero?,
    epgForChannel: (LiveChannelId) -> LiveEpgChannelUi?,
    actionsHero: ForgeHomeHero,
    callbacks: ForgeCinematicHomeCallbacks,
    extraActions: (String, Boolean, Boolean) -> Modifier,
) {
    // Passed to HeroText as showPlot, so the plot line appears only when the hero box is at least
    // 250dp tall.
    val tallEnough = maxHeight >= 250.dp

    // 0) base tinted gradient
    Box(
        Modifier.fillMaxSize().background(
            Brush.horizontalGradient(
                0f to base,
                0.30f to base,
                0.62f to midTint.value.copy(alpha = 0.75f),
                1f to endTint.value.copy(alpha = 0.95f),
            ),
        ),
    )

    // 1) artwork crossfade
    Crossfade(
        targetState = artwork,
        modifier = Modifier.fillMaxSize(),
        animationSpec = tween(durationMillis = artworkDuration),
        label = "hero-art",
    ) { art ->
        cinematicHeroArtwork(fallback, animationSnapshotId, art)
    }

    // 2) left reading gradient
    Box(
        Modifier.fillMaxSize().background(
            Brush.horizontalGradient(
                0f to base,
                0.45f to base.copy(alpha = 0.80f),
                0.80f to Color.Transparent,
            ),
        ),
    )

    // 3) bottom text gradient
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                0.60f to Color.Transparent,
                1f to base,
            ),
        ),
    )

    // 4) top HUD gradient
    if (showClock) {
        // Drawn only with the clock, darkening the top 20% so the clock and notice stay readable
        // over artwork.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to base.copy(alpha = 0.55f),
                    0.20f to Color.Transparent,
                ),
            ),
        )
    }

    // Live channel logo, or its initials when there is no logo or it failed to load.
    if (hero is ForgeHomeHero.Live) {
        // Reset to false whenever logoRef changes, so a failed logo does not hide the next
        // channel's logo.
        var imageUnavailable by remember(logoRef) { mutableStateOf(false) }
        val artworkMaxWidth = 200.dp
        val artworkMaxHeight = 130.dp
        Box(
            Modifier.align(Alignment.CenterEnd)
                .padding(end = ContentEnd + 24.dp)
                .size(artworkMaxWidth, artworkMaxHeight),
            contentAlignment = Alignment.Center,
        ) {
            if (logoRef != null && !imageUnavailable) {
                // The logo is drawn only once the delayed displayed logo has caught up with the
                // target; during the 320 ms hold the box stays empty, showing neither the old logo
                // nor initials.
                if (logoRef == displayedLogoRef.value) {
                    // key(logoRef) gives each URL its own image slot, so a new logo starts a new
                    // load instead of reusing the previous one's state.
                    key(logoRef) {
                        // Loaded as a channel logo with the ambient callback, so its palette goes
                        // into LiveAmbientCache and can tint a live hero.
                        CinematicImage(
                            url = logoRef,
                            width = artworkMaxWidth,
                            height = artworkMaxHeight,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize(),
                            onInfo = fallback,
                            channelLogo = true,
                            onError = { imageUnavailable = true },
                        )
                    }
                }
            } else {
                // Initials of the channel title, shown when there is no logo URL or the load
                // reported an error.
                Text(
                    text = forgeLogoInitials(hero.item.title),
                    style = ForgeCinematicType.titleL,
                )
            }
        }
    }

    if (showClock) {
        // Clock: top-end.
        Text(
            text = formatClock(context, currentClock.value),
            modifier =
                Modifier.align(Alignment.TopEnd)
                    .padding(top = ForgeCinematicSpacing.s16, end = ContentEnd),
            maxLines = 1,
            style = ForgeCinematicType.label,
        )
    }

    // Local status notice.
    if (ready.historyAuthorizationPending || ready.localDataWarning) {
        // A pending history check takes priority; the local-data warning is shown only when no
        // check is pending.
        val warning =
            stringResource(
                if (ready.historyAuthorizationPending) {
                    R.string.home_cinematic_checking_history
                } else {
                    R.string.home_cinematic_local_warning
                },
            )
        Text(
            text = warning,
            modifier =
                Modifier.align(Alignment.TopEnd)
                    .padding(
                        top = if (showClock) 38.dp else ForgeCinematicSpacing.s16,
                        end = ContentEnd,
                    ),
            style = ForgeCinematicType.caption,
        )
    }

    // Bottom metadata block.
    val liveHero = hero as? ForgeHomeHero.Live
    // The text block spans 58% of the width, leaving the right side to the artwork or logo.
    Column(
        Modifier.align(Alignment.BottomStart)
            .fillMaxWidth(0.58f)
            .padding(start = ContentStart, top = ForgeCinematicSpacing.s16, bottom = ForgeCinematicSpacing.s4),
        verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s6),
    ) {
        HeroText(
            hero,
            ready,
            liveHero?.let {
                // EPG lines are built only for a live hero and use the minute tick as "now", so
                // their progress refreshes once a minute.
                forgeHeroEpg(
                    epgForChannel(it.item.channelId),
                    currentClock.value,
                )
            },
            cinematicHeroMeta(hero, resumeByItemId),
            tallEnough,
        )
        // Actions stay laid out but hidden while another hero is pending.
        Box(Modifier.alpha(if (pendingHero != null) 0f else 1f)) {
            // Actions follow the screen's base hero, not the focus-driven one used for the text
            // above.
            HeroActions(actionsHero, ready, callbacks, extraActions)
        }
    }
}

/**
 * One stable [FocusRequester] per card key, created on first use.
 */
internal fun requesterFor(store: MutableMap<String, FocusRequester>, id: String): FocusRequester =
    store.getOrPut(id) { FocusRequester() }

/**
 * When [railEnabled], a D-pad LEFT press (key down only) asks for the
 * navigation rail and consumes the event.
 */
internal fun Modifier.leftEscape(railEnabled: Boolean, onRequestRail: (() -> Unit)?): Modifier =
    if (!railEnabled || onRequestRail == null) this else onPreviewKeyEvent { event ->
        if (event.nativeKeyEvent.action == NativeKeyEvent.ACTION_DOWN &&
            event.nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_LEFT
        ) {
            // Preview handlers see the key before the focused child, so the rail opens before any
            // in-row LEFT movement can happen.
            onRequestRail()
            true
        } else {
            // Key-up events and all other keys are not consumed and continue to normal handling.
            false
        }
    }

/**
 * Shared focus wiring for every focusable card: gives it a stable requester,
 * stores its key in [focusKeys] when it gains focus, sets the focused card key
 * only when [selected], and adds the rail escape when [railEnabled].
 */
internal fun Modifier.cardFocus(
    requesters: MutableMap<String, FocusRequester>,
    focusKeys: FocusKeyHolder,
    focusedCardKeyState: MutableState<String?>,
    callbacks: ForgeCinematicHomeCallbacks,
    key: String,
    railEnabled: Boolean,
    selected: Boolean,
): Modifier = this
    .focusRequester(requesterFor(requesters, key))
    .onFocusChanged {
        // Only gaining focus writes anything; losing focus leaves both the holder key and the
        // focused-card state as they were.
        if (it.isFocused) {
            focusKeys.key = key
            // A card that is not selected clears the focused-card key, which sends the hero back
            // from a contextual item to the base hero.
            focusedCardKeyState.value = if (selected) key else null
        }
    }
    .leftEscape(railEnabled, callbacks.onRequestRail)

/**
 * Start padding equals the title inset, so the first card lines up under its row title.
 */
private fun rowPadding(): PaddingValues =
    PaddingValues(
        start = ContentStart,
        top = ForgeCinematicSpacing.s4,
        end = ContentEnd,
        bottom = ForgeCinematicSpacing.s6,
    )

@Composable
private fun CinematicRow(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s4)) {
        Text(
            title,
            modifier = Modifier.padding(start = ContentStart),
            maxLines = 1,
            style = ForgeCinematicType.titleM.copy(
                fontSize = 15.sp,
                lineHeight = 20.sp,
            ),
        )
        // The row's list content follows the title with the s4 gap.
        content()
    }
}

/**
 * Current time in millis, updated once at every minute boundary via
 * produceState.
 */
@Composable
private fun rememberMinuteTick(): State<Long> =
    produceState(initialValue = System.currentTimeMillis()) {
        // Loops until produceState cancels its coroutine when the caller leaves composition.
        while (true) {
            // Sleep until the next minute boundary, then tick once.
            val now = System.currentTimeMillis()
            delay(millisUntilNextMinute(now))
            // Reads the clock again after waking instead of adding the delay to now, so the value
            // reflects the real wake time.
            value = System.currentTimeMillis()
        }
    }

private fun formatClock(context: Context, timeMillis: Long): String =
    DateFormat.getTimeFormat(context).format(Date(timeMillis))

/**
 * The image whose colours tint the hero: the channel logo for a live hero, the artwork for a
 * resume hero, none for the entry hero.
 */
private fun cinematicAmbientSourceUrl(hero: ForgeHomeHero, meta: HomeItemMeta?): String? =
    when (hero) {
        is ForgeHomeHero.Live -> hero.item.logoUrl?.takeIf { it.isNotBlank() }
        is ForgeHomeHero.Resume -> cinematicHeroArtwork(hero, meta)?.url
        ForgeHomeHero.Entry -> null
    }

/** Palette used while no image colours are known: the live tone for channels, the accent otherwise. */
private fun forgeAmbientFallback(hero: ForgeHomeHero): ForgeAmbientColors {
    // Channels get the live tone and every other hero the accent, mixed over the background at 22%
    // for primary and 10% for secondary.
    val tone = if (hero is ForgeHomeHero.Live) ForgeCinematicColors.live else ForgeCinematicColors.accent
    return ForgeAmbientColors(
        primary = tone.copy(alpha = 0.22f).compositeOver(ForgeCinematicColors.bg),
        secondary = tone.copy(alpha = 0.10f).compositeOver(ForgeCinematicColors.bg),
    )
}

/** Hero area of the cinematic home screen, tinted by the ambient colours of its artwork. */
@Composable
private fun CinematicHero(
    hero: ForgeHomeHero,
    ready: HomeState.Ready,
    callbacks: ForgeCinematicHomeCallbacks,
    focusModifier: (String, Boolean, Boolean) -> Modifier,
    focusedCard: State<String?>,
    dynamicBackground: Boolean,
    showClock: Boolean,
    epgLookup: (LiveChannelId) -> LiveEpgChannelUi?,
    heroMeta: Map<String, HomeItemMeta>,
    modifier: Modifier,
) {
    // Resolved from the focused card key; its non-null value also marks the hero as pending, which
    // hides the action buttons.
    val heroResolved = resolveContextualHero(ready, focusedCard.value)
    val activeHero = cinematicActiveHero(hero, heroResolved)
    val artworkHero = cinematicArtworkHero(hero, heroResolved, dynamicBackground)
    val meta = cinematicHeroMeta(artworkHero, heroMeta)
    val artwork = cinematicHeroArtwork(artworkHero, meta)
    // New artwork is shown only after a short delay; until then no artwork is passed on.
    var shownArtwork by remember { mutableStateOf(artwork) }
    // A new artwork restarts this effect and cancels the previous delay. So if focus moves A to B
    // and then to C within 200 ms, the shown artwork stays A until C has been held for 320 ms.
    LaunchedEffect(artwork) {
        if (artwork != shownArtwork) {
            delay(320L)
            shownArtwork = artwork
        }
    }
    // While the wanted artwork differs from the shown one, null is passed on, so the crossfade
    // goes through an empty frame. If focus returns to the shown artwork, it is revealed at once.
    val revealedArtwork = if (artwork == shownArtwork) shownArtwork else null
    val heroLogoTarget = (activeHero as? ForgeHomeHero.Live)?.item?.logoUrl?.takeIf { it.isNotBlank() }
    // The live logo switches after the same delay as the artwork.
    val heroLogo = remember { mutableStateOf(heroLogoTarget) }
    LaunchedEffect(heroLogoTarget) {
        if (heroLogoTarget != heroLogo.value) {
            delay(320L)
            heroLogo.value = heroLogoTarget
        }
    }
    val minuteTick = rememberMinuteTick()
    val context = LocalContext.current

    // Crossfade duration shared by the ambient glows and the hero content.
    val bg = ForgeCinematicColors.bg
    val motionMs = forgeMotionMs(320)

    // Image whose palette tints the hero.
    val ambientUrl = cinematicAmbientSourceUrl(artworkHero, meta)

    // Latest ambient URL, read by the load callback.
    val currentUrl = rememberUpdatedState(ambientUrl)

    // Bumped when an image for the current ambient URL has loaded, so the cache below is read again.
    val ambientTick = remember { mutableIntStateOf(0) }
    // Remembered against the stable State object, so the callback's identity does not change per
    // composition and image requests are not rebuilt.
    val onAmbientLoaded = remember(currentUrl) {
        { loadedUrl: String, _: ForgeImageInfo ->
            if (acceptAmbientResult(loadedUrl, currentUrl.value)) ambientTick.intValue++
        }
    }

    // The cache is not observable by Compose; reading the tick makes this composition restart after a load.
    ambientTick.intValue

    // Live heroes use their own palette cache.
    val isLive = artworkHero is ForgeHomeHero.Live
    val ambientCache = if (isLive) LiveAmbientCache else AmbientCache
    // No ambient URL means no lookup, so info and rawColors are both null.
    val info = ambientUrl?.let(ambientCache::get)
    val rawColors = info?.colors

    // Last palette resolved for the current ambient request; used for heroes that are not live.
    var lastResolvedColors by remember { mutableStateOf<ForgeAmbientColors?>(null) }
    // Keyed on the presence of info too, so a URL that moves from decoding to cached without
    // colours restarts the effect and resets at once.
    LaunchedEffect(ambientUrl, rawColors, info != null, isLive) {
        lastResolvedColors = when {
            ambientUrl == null -> null
            // Palette already in the cache.
            rawColors != null -> rawColors
            // Cached without a palette: reset at once.
            info != null -> null
            // Still decoding: reset after a grace period.
            else -> {
                // The previous palette stays on screen during this wait; if colours arrive first,
                // the key change cancels the delay and the new palette is used.
                delay(AmbientHoldMs)
                null
            }
        }
    }
    // Live heroes use cached colours directly, with no hold, and fall back straight away; other
    // heroes use the held palette.
    val ambient = (if (isLive) rawColors else lastResolvedColors)
        ?: forgeAmbientFallback(artworkHero)
    // Both glows animate to their new colour over the same duration as the artwork crossfade.
    val primaryGlow = animateColorAsState(
        ambient.primary, tween(motionMs), label = "ambient-primary",
    )
    val secondaryGlow = animateColorAsState(
        ambient.secondary, tween(motionMs), label = "ambient-secondary",
    )

    // BoxWithConstraints supplies the maxHeight that the background uses to decide whether the
    // plot fits.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        cinematicHeroBackground(
            base = bg,
            artworkDuration = motionMs,
            artwork = revealedArtwork,
            showClock = showClock,
            hero = activeHero,
            logoRef = heroLogoTarget,
            context = context,
            ready = ready,
            midTint = secondaryGlow,
            endTint = primaryGlow,
            fallback = onAmbientLoaded,
            animationSnapshotId = ambientTick,
            displayedLogoRef = heroLogo,
            currentClock = minuteTick,
            resumeByItemId = heroMeta,
            pendingHero = heroResolved,
            epgForChannel = epgLookup,
            actionsHero = hero,
            callbacks = callbacks,
            extraActions = focusModifier,
        )
    }
}

/**
 * The hero slot: draws the highlighted artwork, if there is one, together with the
 * image info cached for its URL.
 */
@Composable private fun cinematicHeroArtwork(onInfo: (String, ForgeImageInfo) -> Unit, state: MutableIntState, artwork: ForgeArtwork?) {
    // The passed state is the ambient tick from CinematicHero, bumped after an image's info has
    // been written to AmbientCache, so reading it makes the cache lookup below return fresh shape
    // and size.
    val highlight = artwork ?: return
    // Read so the slot recomposes whenever the hero index changes.
    state.intValue
    // This artwork's cached image info drives how it is rendered below.
    HeroArtwork(highlight, AmbientCache.get(highlight.url), onInfo)
}

// ── Rendered artwork: shape-aware ───────────────────────────────────────────

/**
 * This artwork, drawn for its shape. Panoramic art is cropped into a column of up
 * to 62% of the width; other art is fitted into 30% of the width and leaves 24dp
 * free beneath it. A hidden placement still composes the image, invisibly at 1dp.
 * Both visible cases are aligned to the end and fade in from the left.
 */
@Composable
private fun HeroArtwork(artwork: ForgeArtwork, info: ForgeImageInfo?, onInfo: (String, ForgeImageInfo) -> Unit) {
    // Density turns the placement's pixel sizes back into dp for the size modifiers.
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        /** Whole device pixels to dp. */
        fun dpOf(px: Int): Dp = with(density) { px.toDp() }

        // Until info is cached, the shape counts as poster with a size of 0 by 0 pixels.
        val shape = info?.shape ?: ForgeImageShape.Poster
        val imageW = info?.widthPx ?: 0
        val imageH = info?.heightPx ?: 0
        // Pixel width of the box; the column starts at 62% of it, for example 1190 px on a 1920 px
        // wide box.
        val fullW = constraints.maxWidth.toFloat()
        var columnW = (fullW * 0.62f).toInt()
        var columnH = constraints.maxHeight
        // The decode bound is taken from the 62% column before the non-panoramic narrowing, so it
        // does not depend on the shape.
        val bound = forgeHeroDecodeBound(columnW, columnH)

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
            val panoramic = shape == ForgeImageShape.Panoramic
            if (!panoramic) {
                // Non-panoramic art gets 30% of the width instead, for example 576 px of 1920.
                columnW = (fullW * 0.3f).toInt()
            }
            // Non-panoramic art leaves 24dp free beneath it.
            if (!panoramic) {
                columnH -= with(density) { 24.dp.roundToPx() }
            }

            // The layout rule over the pixels; until the image info is known the art
            // fills its box.
            val placement = if (info == null) {
                // Fill is not a Sized placement, so before info arrives a poster-shaped default
                // lands in the last branch, filling the full height and 30% of the width.
                ForgeArtPlacement.Fill
            } else {
                forgeArtPlacement(shape, imageW, imageH, columnW, columnH)
            }

            when {
                // A hidden placement is still composed, as an invisible 1.dp box.
                placement is ForgeArtPlacement.Hidden -> CinematicImage(
                    artwork.url, width = ArtBoundW, height = ArtBoundH,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(1.dp).alpha(0f),
                    0,
                    onInfo = onInfo,
                    artKind = artwork.kind,
                    decodePx = bound,
                )

                // Panoramic art is cropped: a Sized placement gets exact dimensions with a 24dp
                // end gap, otherwise it fills the height and 62% of the width.
                panoramic -> {
                    val sized = placement as? ForgeArtPlacement.Sized
                    val sizeModifier = sized?.let {
                        Modifier.padding(end = 24.dp).size(dpOf(it.widthPx), dpOf(it.heightPx))
                    } ?: Modifier.fillMaxHeight().fillMaxWidth(0.62f)
                    CinematicImage(
                        artwork.url, width = ArtBoundW, height = ArtBoundH,
                        contentScale = ContentScale.Crop,
                        modifier = sizeModifier.fadeInFromLeft(0.42f),
                        0,
                        onInfo = onInfo,
                        artKind = artwork.kind,
                        decodePx = bound,
                    )
                }

                else -> {
                    // Other shapes are fitted at the end edge inside vertical and end padding,
                    // fading in over only the first 12% of their width.
                    val sized = placement as? ForgeArtPlacement.Sized
                    val sizeModifier = sized?.let {
                        Modifier.size(dpOf(it.widthPx), dpOf(it.heightPx))
                    } ?: Modifier.fillMaxHeight().fillMaxWidth(0.3f)
                    CinematicImage(
                        artwork.url, width = ArtBoundW, height = ArtBoundH,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.padding(top = 12.dp, end = ContentEnd + 16.dp, bottom = 12.dp)
                            .then(sizeModifier)
                            .fadeInFromLeft(0.12f),
                        0,
                        alignment = Alignment.CenterEnd,
                        onInfo = onInfo,
                        artKind = artwork.kind,
                        decodePx = bound,
                    )
                }
            }
        }
    }
}

/**
 * Fades the content in from its left edge: transparent at the left, fully opaque
 * from [endFraction] of the width on.
 */
private fun Modifier.fadeInFromLeft(endFraction: Float): Modifier = this
    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    .drawWithContent {
        drawContent()
        // DstIn keeps the content scaled by the brush alpha: with 0.42, a point at 21% of the
        // width keeps about half its opacity, and beyond 42% it is untouched.
        drawRect(
            brush = Brush.horizontalGradient(
                0f to Color.Transparent,
                endFraction to Color.Black,
            ),
            blendMode = BlendMode.DstIn,
        )
    }

// Lays out the hero's badge, title, subtitle, metadata, progress and EPG lines.
@Composable
private fun HeroText(
    hero: ForgeHomeHero,
    state: HomeState.Ready,
    epg: ForgeHeroEpg?,
    itemMeta: HomeItemMeta? = null,
    showPlot: Boolean = false,
) {
    val context = LocalContext.current
    // Every branch of the when below must assign all of these, which Kotlin checks at compile
    // time.
    val title: String
    val badge: Pair<String, ForgeCinematicBadgeKind>?
    val eyebrow: String?
    val subtitle: String?
    val titleLines: Int
    val liveState = stringResource(R.string.home_cinematic_badge_live)
    val showOverview = hero is ForgeHomeHero.Resume
    // Set only for a resume hero with a percent to show; both must be non-null for the progress
    // row to appear.
    var progressFraction: Float? = null
    var progressPercent: Int? = null

    when (hero) {
        is ForgeHomeHero.Entry -> {
            // The entry hero names the connection above a generic live-TV title and body.
            eyebrow = state.connectionName
            badge = liveState to ForgeCinematicBadgeKind.Live
            title = stringResource(R.string.nav_live_tv)
            subtitle = stringResource(R.string.home_cinematic_live_entry_body)
            titleLines = 2
        }
        is ForgeHomeHero.Live -> {
            title = forgeLiveDisplayName(hero.item.title)
            // With EPG data, a live hero shows only a one-line title and the now/next rows further
            // down.
            if (epg != null) {
                // Show now/next info instead; skip kicker, badge and subtitle entirely
                eyebrow = null
                badge = null
                subtitle = null
                titleLines = 1
            } else {
                eyebrow = stringResource(R.string.home_cinematic_recent_channels)
                badge = liveState to ForgeCinematicBadgeKind.Live
                // The channel-number line appears only when the item has a number.
                subtitle = hero.item.channelNumber?.let {
                    stringResource(R.string.home_cinematic_channel_number, it)
                }
                titleLines = 2
            }
        }
        is ForgeHomeHero.Resume -> {
            val item = hero.item
            eyebrow = stringResource(R.string.nav_continue_watching)
            title = forgeVodDisplayTitle(item.title)
            val typeLabel: String
            val episodeLine: String?
            when (item) {
                is HomeContinueWatchingItem.Episode -> {
                    typeLabel = stringResource(R.string.nav_series)
                    badge = typeLabel to ForgeCinematicBadgeKind.Accent
                    // The season and episode text appears only when both numbers exist; it is
                    // joined with the episode title by " · ", and an all-blank result gives no
                    // subtitle.
                    episodeLine = listOfNotNull(
                        item.seasonNumber?.let { season ->
                            item.episodeNumber?.let { episode ->
                                stringResource(R.string.home_cinematic_season_episode, season, episode)
                            }
                        },
                        forgeEpisodeTitle(item.title, item.episodeTitle),
                    ).joinToString(" · ").takeIf { it.isNotBlank() }
                }
                else -> {
                    typeLabel = stringResource(R.string.home_cinematic_badge_movie)
                    episodeLine = null
                    badge = typeLabel to ForgeCinematicBadgeKind.Accent
                }
            }
            subtitle = episodeLine
            titleLines = 2
            val fraction = item.progressFraction
            // cinematicProgressPercent returning null hides the progress row even when a fraction
            // exists.
            val percent = cinematicProgressPercent(fraction)
            if (percent != null) {
                progressFraction = fraction
                progressPercent = percent
            }
        }
    }

    // The badge row is left out when neither a badge nor an eyebrow is present, as for a live hero
    // with EPG.
    if (eyebrow != null || badge != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            badge?.let { (text, kind) -> ForgeCinematicBadge(text = text, kind = kind) }
            eyebrow?.let {
                Text(
                    text = it.uppercase(),
                    style = ForgeCinematicType.eyebrow,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    Text(
        text = title,
        style = ForgeCinematicType.display.copy(
            fontSize = 36.sp,
            lineHeight = 38.sp,
        ),
        maxLines = titleLines,
        overflow = TextOverflow.Ellipsis,
    )

    subtitle?.let {
        Text(
            text = it,
            style = ForgeCinematicType.body,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }

    // Movie/series metadata for resume heroes
    if (showOverview && itemMeta != null) {
        val yearText = itemMeta.year?.toString()
        // Splits on commas and slashes, trims, drops empties and keeps the first two; "Drama,
        // Crime/Thriller" becomes "Drama / Crime".
        val genreText = itemMeta.genre
            ?.split(',', '/')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.take(2)
            ?.joinToString(" / ")
            ?.takeIf { it.isNotBlank() }
        // Year and genres joined by " · ", for example "2019 · Drama / Crime"; with both missing
        // the line is skipped.
        val metaLine = listOfNotNull(yearText, genreText).joinToString(" · ")
        if (metaLine.isNotBlank()) {
            Text(
                text = metaLine,
                style = ForgeCinematicType.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Show episode plot if available, otherwise the general plot
        val displayPlot = itemMeta.episodePlot ?: itemMeta.plot
        if (showPlot && !displayPlot.isNullOrBlank()) {
            Text(
                text = displayPlot,
                style = ForgeCinematicType.body,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    // Both values are set together in the resume branch, so this row appears only there.
    if (progressFraction != null && progressPercent != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ForgeCinematicProgressBar(
                progress = progressFraction,
                modifier = Modifier.width(140.dp),
            )
            Text(
                text = stringResource(R.string.home_cinematic_percent_watched, progressPercent),
                style = ForgeCinematicType.caption,
            )
        }
    }

    if (epg != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ForgeCinematicBadge(
                text = stringResource(R.string.home_cinematic_now),
                kind = ForgeCinematicBadgeKind.Live,
            )
            Text(
                text = epg.nowTitle,
                style = ForgeCinematicType.titleM,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Programme start and end times use the same device time format as the clock.
            Text(
                text = "${formatClock(context, epg.startMillis)} – ${formatClock(context, epg.stopMillis)}",
                style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.live),
                maxLines = 1,
            )
            ForgeCinematicProgressBar(
                progress = epg.progress,
                modifier = Modifier.width(120.dp),
                color = ForgeCinematicColors.live,
            )
        }
        if (epg.nextTitle != null) {
            // The start time of the next programme is appended only when it is known.
            val nextTime = epg.nextStartMillis?.let { " · ${formatClock(context, it)}" } ?: ""
            Text(
                text = "${stringResource(R.string.home_cinematic_next)} · ${epg.nextTitle}$nextTime",
                style = ForgeCinematicType.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Action buttons shown under the hero; which buttons appear depends on the hero kind.
@Composable
private fun HeroActions(
    hero: ForgeHomeHero,
    state: HomeState.Ready,
    callbacks: ForgeCinematicHomeCallbacks,
    focusModifier: (key: String, enabled: Boolean, selected: Boolean) -> Modifier,
) {
    Row(
        modifier = Modifier.padding(vertical = ForgeCinematicSpacing.s4),
        horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
        verticalAlignment = Alignment.Top,
    ) {
        // Resume heroes get one button, live heroes a watch button plus a live-TV shortcut, and
        // the entry hero a live button plus its secondary shortcuts. Every button passes selected
        // as false; only primary buttons pass enabled as true.
        when (hero) {
            is ForgeHomeHero.Resume -> {
                ForgeCinematicPrimaryButton(
                    text = stringResource(R.string.home_cinematic_resume),
                    onClick = remember(hero, callbacks) {
                        { callbacks.onOpenContinueWatching(hero.item) }
                    },
                    modifier = focusModifier(hero.primaryKey, true, false),
                )
            }
            is ForgeHomeHero.Live -> {
                ForgeCinematicPrimaryButton(
                    text = stringResource(R.string.home_cinematic_watch_channel),
                    onClick = remember(hero, callbacks) {
                        { callbacks.onOpenRecentLive(hero.item) }
                    },
                    modifier = focusModifier(hero.primaryKey, true, false),
                )
                ForgeCinematicSecondaryButton(
                    text = stringResource(R.string.nav_live_tv),
                    onClick = remember(callbacks) {
                        { callbacks.onOpenShortcut(HomeShortcut.LiveTv) }
                    },
                    modifier = focusModifier(
                        cinematicShortcutKey(HomeShortcut.LiveTv),
                        false,
                        false,
                    ),
                )
            }
            ForgeHomeHero.Entry -> {
                ForgeCinematicPrimaryButton(
                    text = stringResource(R.string.home_cinematic_open_live),
                    onClick = remember(callbacks) {
                        { callbacks.onOpenShortcut(HomeShortcut.LiveTv) }
                    },
                    modifier = focusModifier(hero.primaryKey, true, false),
                )
                // cinematicEntrySecondaryShortcuts decides which shortcuts show for this state.
                cinematicEntrySecondaryShortcuts(state).forEach { shortcut ->
                    ForgeCinematicSecondaryButton(
                        text = stringResource(
                            if (shortcut == HomeShortcut.Movies) {
                                // Any shortcut other than Movies is labelled as series here.
                                R.string.nav_movies
                            } else {
                                R.string.nav_series
                            },
                        ),
                        onClick = remember(callbacks, shortcut) {
                            { callbacks.onOpenShortcut(shortcut) }
                        },
                        modifier = focusModifier(
                            cinematicShortcutKey(shortcut),
                            false,
                            false,
                        ),
                    )
                }
            }
        }
    }
}

@Composable
internal fun ContinueCard(
    item: HomeContinueWatchingItem,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The display title is derived once per raw title and used for both the initials and the
    // caption.
    val brandLabel = remember(item.title) { forgeVodDisplayTitle(item.title) }
    ForgeCinematicCard(
        onClick = onClick,
        modifier = modifier.width(ContinueCardWidth),
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ContinueArtHeight)
                    .background(ForgeCinematicColors.surface2),
                contentAlignment = Alignment.Center,
            ) {
                // Drawn under the image, so the initials show while it loads, when it fails, or
                // when there is no URL, because every CinematicImage painter in those cases is
                // transparent.
                Text(
                    text = forgeLogoInitials(brandLabel),
                    style = ForgeCinematicType.titleL.copy(color = ForgeCinematicColors.text3),
                    maxLines = 1,
                )
                CinematicImage(
                    url = item.imageUrl,
                    width = ContinueCardWidth,
                    height = ContinueArtHeight,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            val fraction = item.progressFraction
            if (fraction != null) {
                // A 3dp spacer stands in for a missing progress bar, so all continue cards keep
                // the same height.
                ForgeCinematicProgressBar(
                    progress = fraction,
                    modifier = Modifier.fillMaxWidth(),
                    height = 3.dp,
                )
            } else {
                Spacer(modifier = Modifier.fillMaxWidth().height(3.dp))
            }
            Text(
                text = brandLabel,
                style = ForgeCinematicType.label.copy(color = Color.Unspecified),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}

@Composable
internal fun ChannelCard(
    item: HomeRecentLiveItem,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Remembered per title, like the continue card's label.
    val brandLabel = remember(item.title) { forgeLiveDisplayName(item.title) }
    ForgeCinematicCard(
        onClick = onClick,
        modifier = modifier.width(ChannelCardWidth),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(ForgeCinematicColors.surface1),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = forgeLogoInitials(brandLabel),
                style = ForgeCinematicType.titleL,
                color = ForgeCinematicColors.text3,
            )
            // Drawn over the initials, which stay visible until a logo loads or when none is
            // available.
            CinematicImage(
                url = item.logoUrl,
                width = ChannelCardWidth,
                height = 64.dp,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Text(
            text = brandLabel,
            style = ForgeCinematicType.label.copy(color = Color.Unspecified),
            color = ForgeCinematicColors.text1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        )
    }
}

@Composable
private fun ChannelCardContent(name: String, item: HomeRecentLiveItem) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ForgeCinematicLogoPlate(
            channelName = name,
            logo = item.logoUrl?.let { logoUrl ->
                {
                    CinematicImage(
                        url = logoUrl,
                        width = 44.dp,
                        height = 30.dp,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(3.dp),
                    )
                }
            },
            width = 44.dp,
            height = 30.dp,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                style = ForgeCinematicType.label.copy(color = Color.Unspecified),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            item.channelNumber?.let { number ->
                Text(
                    text = stringResource(R.string.home_cinematic_channel_number, number.toInt()),
                    style = ForgeCinematicType.caption,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun CinematicImage(
    url: String?,
    width: Dp,
    height: Dp,
    contentScale: ContentScale,
    modifier: Modifier,
    fadeMs: Int = forgeMotionMs(260),
    alignment: Alignment = Alignment.Center,
    decodePx: Pair<Int, Int>? = null,
    onInfo: ((String, ForgeImageInfo) -> Unit)? = null,
    artKind: ForgeArtworkKind? = null,
    channelLogo: Boolean = false,
    onError: (() -> Unit)? = null
) {
    // decodePx: a width/height pair in pixels to decode the bitmap at. Null decodes
    // at the given width and height.
    if (url.isNullOrBlank()) return
    // A null or blank URL draws nothing at all, leaving whatever lies beneath visible.
    val context = LocalContext.current
    val density = LocalDensity.current
    // The request is rebuilt only when one of these keys changes; for example, a 176dp width at
    // density 2 decodes at 352 px unless decodePx is given.
    val request = remember(url, width, height, fadeMs, decodePx, onInfo != null) {
        val decodeWidth = decodePx?.first ?: density.run { width.roundToPx() }.coerceAtLeast(1)
        val decodeHeight = decodePx?.second ?: density.run { height.roundToPx() }.coerceAtLeast(1)
        // Requests with an info callback disable hardware bitmaps so that toBitmap and getPixels
        // can read the pixels. Channel logos and decode-sized hero art get their own memory cache
        // keys, and when both apply the hero key is set last.
        ImageRequest.Builder(context)
            .data(url)
            .size(Size(decodeWidth, decodeHeight))
            .crossfade(fadeMs)
            .also { if (onInfo != null) it.allowHardware(false) }
            .also { if (channelLogo) it.memoryCacheKey("live-hero:$url:$decodeWidth:$decodeHeight") }
            .also { if (decodePx != null) it.memoryCacheKey("hero:$url:$decodeWidth:${onInfo != null}") }
            .build()
    }
    // Only channel logos get a scope; their palette work is launched in it and is cancelled when
    // the image leaves composition.
    val scope = if (channelLogo) rememberCoroutineScope() else null
    // Kept as a State so a coroutine that finishes later calls the newest callback rather than the
    // one captured at launch.
    val latestOnInfo = rememberUpdatedState(onInfo)
    val errorHandler: ((AsyncImagePainter.State.Error) -> Unit)? =
        if (onError == null) null else remember(onError) { { _: AsyncImagePainter.State.Error -> onError() } }
    val successHandler: ((AsyncImagePainter.State.Success) -> Unit)? =
        if (onInfo == null) null else remember(scope, url, latestOnInfo, artKind, onInfo) {
            { success: AsyncImagePainter.State.Success ->
                if (scope != null) {
                    // Colour and shape work for logos runs in a coroutine after the success
                    // callback returns, not inside it.
                    scope.launch {
                        // The cache is keyed by url alone, so later successes for the same url
                        // reuse the first result at any decode size. Channel logos go to the live
                        // cache, which the hero reads for live channels.
                        val info = LiveAmbientCache.get(url) ?: run {
                            val image = success.result.image
                            // A failed bitmap conversion or palette derivation gives null colours,
                            // but shape and size are still recorded and cached.
                            val colors = runCatching {
                                // 16×16 = 256 pixels, read row by row with a stride of 16.
                                val pixels = IntArray(16 * 16)
                                image.toBitmap(16, 16).getPixels(pixels, 0, 16, 0, 0, 16, 16)
                                deriveAmbientColors(pixels)
                            }.getOrNull()
                            // Width and height are those of the decoded image, which the decode
                            // size above limits.
                            ForgeImageInfo(classifyImageShape(image.width, image.height), colors, image.width, image.height)
                                .also { LiveAmbientCache.put(url, it) }
                        }
                        readInfoCallback(latestOnInfo)?.invoke(url, info)
                    }
                } else {
                    // Other images do the same work synchronously inside the success callback and
                    // store the result in AmbientCache.
                    val info = AmbientCache.get(url) ?: run {
                        val image = success.result.image
                        val colors = runCatching {
                            val pixels = IntArray(16 * 16)
                            image.toBitmap(16, 16).getPixels(pixels, 0, 16, 0, 0, 16, 16)
                            deriveAmbientColors(pixels)
                        }.getOrNull()
                        ForgeImageInfo(classifyImageShape(image.width, image.height), colors, image.width, image.height)
                            .also { AmbientCache.put(url, it) }
                    }
                    onInfo(url, info)
                }
            }
        }
    // Transparent placeholder, error and fallback painters let whatever is drawn beneath, such as
    // initials, show through until a real image is drawn.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier,
        placeholder = ColorPainter(Color.Transparent),
        error = ColorPainter(Color.Transparent),
        fallback = ColorPainter(Color.Transparent),
        onSuccess = successHandler,
        onError = errorHandler,
        alignment = alignment,
        contentScale = contentScale
    )
}

/**
 * Reads the State at call time, so it returns whichever callback is current then, or null.
 */
internal fun readInfoCallback(state: State<((String, ForgeImageInfo) -> Unit)?>): ((String, ForgeImageInfo) -> Unit)? = state.value

internal fun readSelectCallback(state: State<((String) -> Unit)?>): ((String) -> Unit)? = state.value

internal fun readEnabledCallback(state: State<(() -> Boolean)?>): (() -> Boolean)? = state.value

/**
 * Writes the given artwork, which may be null, into the state.
 */
private fun setHeroArtwork(state: androidx.compose.runtime.MutableState<ForgeArtwork?>, artwork: ForgeArtwork?) { state.value = artwork }

private fun setHeroKey(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }

private fun readHeroLong(state: androidx.compose.runtime.State<Long>): Long = state.value

private fun readHeroString(state: androidx.compose.runtime.State<String?>): String? = state.value

private fun setHeroIndex(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }

private fun setHeroColors(state: androidx.compose.runtime.MutableState<ForgeAmbientColors?>, value: ForgeAmbientColors?) { state.value = value }

/**
 * Returns the Color's packed ULong value rather than the Color itself.
 */
private fun readHeroColorA(state: androidx.compose.runtime.State<androidx.compose.ui.graphics.Color>): ULong = state.value.value

private fun readHeroColorB(state: androidx.compose.runtime.State<androidx.compose.ui.graphics.Color>): ULong = state.value.value
