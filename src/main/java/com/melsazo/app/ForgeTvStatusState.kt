/*
 * Draws the TV status panels for loading, error and empty states with Compose. ForgeTvLoadingState
 * picks a localized phrase pool for the loading context and wraps ForgeTvLoadingAnimatedContent in
 * the shared ForgeTvStatusLayout. That content waits out a show delay, focuses an optional cancel
 * button, then rotates phrases through one file-level session object. The error and empty panels
 * reuse the same layout and ForgeTvStatusGlyph, and after one frame they move focus to their
 * action button. The English phrase lists feed only forgeTvLoadingPhrases, while the composables
 * read string-array resources.
 */
package com.melsazo.app

import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * Base pool of 52 phrases that forgeTvLoadingPhrases places ahead of any context-specific ones.
 */
private val ForgeCommonLoadingPhrases = listOf(
    "Charging the flux capacitor…",
    "Looking for the remote…",
    "Untangling the cables…",
    "Waking up the server…",
    "Convincing the pixels…",
    "Warming up the tubes…",
    "Rewinding the tape…",
    "Polishing the pixels…",
    "Feeding the hamsters…",
    "Aligning the satellites…",
    "Negotiating with the buffering gods…",
    "Asking the server nicely…",
    "Counting the channels…",
    "Organizing the digital shelves…",
    "Checking behind the sofa…",
    "Calibrating the couch…",
    "Making the pixels behave…",
    "Dusting off the VHS player…",
    "Loading snacks…",
    "Finding something worth watching…",
    "Reticulating splines…",
    "Teaching the remote new tricks…",
    "Checking if anyone is still watching…",
    "Turning it off and on again…",
    "Making sure the red wire is connected…",
    "Pretending this is instantaneous…",
    "Summoning the content…",
    "Indexing the entertainment archive…",
    "Asking the internet for permission…",
    "Waiting for the tiny people inside the TV…",
    "Almost there. Probably…",
    "This seemed faster in testing…",
    "Please stand by…",
    "Doing very important television things…",
    "Applying cinematic magic…",
    "Buffering responsibly…",
    "Preparing a perfectly timed reveal…",
    "Checking the back catalogue…",
    "Synchronizing couch coordinates…",
    "Deploying entertainment…",
    "Optimizing your procrastination…",
    "Making tonight’s plans easier…",
    "Loading pixels at incredible speed…",
    "Consulting the TV oracle…",
    "Looking busy…",
    "Performing highly technical TV operations…",
    "Refreshing the digital marquee…",
    "Routing photons to the screen…",
    "Asking the cables to cooperate…",
    "Reassembling the entertainment matrix…",
    "Verifying the couch is ready…",
    "Making the screen worth staring at…",
)

/**
 * Each context pool below is appended after the common pool, so it only adds to the rotation and
 * never replaces it.
 */
private val ForgeMovieLoadingPhrases = listOf(
    "Preparing the popcorn…",
    "Checking the movie shelf…",
    "Rolling the opening credits…",
    "Finding the director’s cut…",
)

private val ForgeSeriesLoadingPhrases = listOf(
    "Looking for the next episode…",
    "Previously, on MelsaZo…",
    "Avoiding spoilers…",
    "Finding where you left off…",
)

private val ForgeLiveTvLoadingPhrases = listOf(
    "Tuning frequencies…",
    "Adjusting the antenna…",
    "Checking the signal…",
    "Finding the right channel…",
)

private val ForgeGuideLoadingPhrases = listOf(
    "Checking what’s on…",
    "Reading the TV schedule…",
    "Looking into the television future…",
    "Organizing tonight’s lineup…",
)

/**
 * One session for the whole process, so every loading panel draws its phrases from the same object
 * through next().
 */
private val ForgeTvLoadingPhraseSessionState = ForgeTvLoadingPhraseSession()

/**
 * General adds nothing, so its pool is the common list alone.
 */
internal fun forgeTvContextualLoadingPhrases(context: ForgeTvLoadingContext): List<String> = when (context) {
    ForgeTvLoadingContext.General -> emptyList()
    ForgeTvLoadingContext.Movies -> ForgeMovieLoadingPhrases
    ForgeTvLoadingContext.Series -> ForgeSeriesLoadingPhrases
    ForgeTvLoadingContext.LiveTv -> ForgeLiveTvLoadingPhrases
    ForgeTvLoadingContext.Guide -> ForgeGuideLoadingPhrases
}

/**
 * Common phrases come first. For example, Movies gives 52 common plus 4 movie phrases, which makes
 * 56 in total.
 */
internal fun forgeTvLoadingPhrases(context: ForgeTvLoadingContext): List<String> =
    ForgeCommonLoadingPhrases + forgeTvContextualLoadingPhrases(context)

/**
 * Supplies the headline for ForgeTvInitialLoadingState, one string resource per context.
 */
@StringRes
internal fun forgeTvInitialLoadingTitleRes(context: ForgeTvLoadingContext): Int = when (context) {
    ForgeTvLoadingContext.General -> R.string.cs_loading
    ForgeTvLoadingContext.Movies -> R.string.cs_loading_movies
    ForgeTvLoadingContext.Series -> R.string.cs_loading_series
    ForgeTvLoadingContext.LiveTv -> R.string.cs_loading_channels
    ForgeTvLoadingContext.Guide -> R.string.cs_loading_guide
}

/**
 * Returns the full localized common+contextual pool.
 */
@Composable
internal fun forgeTvLocalizedLoadingPhrases(context: ForgeTvLoadingContext): List<String> {
    // The resource arrays are read again on each composition, so the result follows the current
    // locale.
    val common = stringArrayResource(R.array.loading_phrases_common).toList()
    val specific = when (context) {
        ForgeTvLoadingContext.General -> emptyList()
        ForgeTvLoadingContext.Movies -> stringArrayResource(R.array.loading_phrases_movies).toList()
        ForgeTvLoadingContext.Series -> stringArrayResource(R.array.loading_phrases_series).toList()
        ForgeTvLoadingContext.LiveTv -> stringArrayResource(R.array.loading_phrases_live).toList()
        ForgeTvLoadingContext.Guide -> stringArrayResource(R.array.loading_phrases_guide).toList()
    }
    // remember keys on list equality, so it returns the first instance for as long as the contents
    // stay the same. A locale change produces different contents and a new list. That new list
    // then resets the phrase state and restarts the rotation effect downstream.
    val all = common + specific
    return remember(all) { all }
}

/**
 * With no callback this returns null, and the panel then shows no cancel button and requests no
 * focus.
 */
internal fun forgeTvLoadingCancelAction(label: String, onCancel: (() -> Unit)?): ForgeTvLoadingCancelAction? =
    onCancel?.let { ForgeTvLoadingCancelAction(label, it) }

@Composable
fun ForgeTvInitialLoadingState(
    context: ForgeTvLoadingContext,
    onCancel: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The fullscreen placement draws the opaque background and the logo card, and it uses defaults
    // for the delay, interval and rotation.
    ForgeTvLoadingState(
        title = stringResource(forgeTvInitialLoadingTitleRes(context)),
        context = context,
        placement = ForgeTvLoadingPlacement.InitialFullscreen,
        onCancel = onCancel,
        modifier = modifier,
    )
}

@Composable
fun ForgeTvLoadingState(
    title: String?,
    modifier: Modifier = Modifier,
    context: ForgeTvLoadingContext = ForgeTvLoadingContext.General,
    rotatingPhrases: Boolean = true,
    message: String? = null,
    showAfterMillis: Long = 200L,
    phraseIntervalMillis: Long = 3_000L,
    compact: Boolean = false,
    placement: ForgeTvLoadingPlacement = ForgeTvLoadingPlacement.Embedded,
    onCancel: (() -> Unit)? = null,
    headerContent: (@Composable () -> Unit)? = null,
) {
    val phrases = forgeTvLocalizedLoadingPhrases(context)
    val cancelLabel = stringResource(R.string.action_cancel)
    // Keyed on both the label and the callback, so passing a new lambda instance builds a new
    // action object.
    val cancelAction = remember(cancelLabel, onCancel) {
        forgeTvLoadingCancelAction(cancelLabel, onCancel)
    }
    // Fullscreen sets surface to false because the branding branch draws its own card. This avoids
    // nesting two cards.
    ForgeTvStatusLayout(
        modifier = modifier.then(
            if (placement == ForgeTvLoadingPlacement.InitialFullscreen) {
                Modifier.background(ForgeTvColors.background)
            } else {
                Modifier
            },
        ),
        compact = compact,
        surface = placement != ForgeTvLoadingPlacement.InitialFullscreen,
        headerContent = if (placement.showsSectionHeader) headerContent else null,
    ) {
        ForgeTvLoadingAnimatedContent(
            title = title,
            phrases = phrases,
            rotatingPhrases = rotatingPhrases,
            message = message,
            showAfterMillis = showAfterMillis,
            phraseIntervalMillis = phraseIntervalMillis,
            compact = compact,
            showBranding = placement == ForgeTvLoadingPlacement.InitialFullscreen,
            cancelAction = cancelAction,
        )
    }
}

@Composable
private fun ForgeTvLoadingAnimatedContent(
    title: String?,
    phrases: List<String>,
    rotatingPhrases: Boolean,
    message: String?,
    showAfterMillis: Long,
    phraseIntervalMillis: Long,
    compact: Boolean,
    showBranding: Boolean,
    cancelAction: ForgeTvLoadingCancelAction?,
) {
    val cancelFocus = remember { FocusRequester() }
    // Holds the latest onClick of the action, and the cancel button invokes that.
    val currentOnCancel by rememberUpdatedState(cancelAction?.onClick)
    // The first phrase is drawn right away so text is ready once the panel appears. With rotation
    // off it holds an empty string, and ForgeTvLoadingBody shows nothing for that.
    var phrase by remember(phrases, rotatingPhrases) {
        mutableStateOf(if (rotatingPhrases) ForgeTvLoadingPhraseSessionState.next(phrases) else "")
    }
    // Starts visible only when showAfterMillis is 0 or less. With the default of 200, nothing at
    // all is drawn for the first 200 ms, so a caller that removes this state within that window
    // never shows it.
    var visible by remember { mutableStateOf(showAfterMillis <= 0L) }
    // The effect is keyed on whether a cancel action exists, not on the action itself, so a new
    // callback does not restart the timers. On a restart visible is already true, so the show
    // delay is skipped.
    LaunchedEffect(phrases, rotatingPhrases, showAfterMillis, phraseIntervalMillis, cancelAction != null) {
        if (!visible) {
            delay(showAfterMillis)
            visible = true
        }
        if (cancelAction != null) {
            // The button is composed only after visible turns true. Waiting one frame lets its
            // focusRequester attach before requestFocus is called.
            withFrameNanos {}
            cancelFocus.requestFocus()
        }
        // Without rotation the effect ends here and the initial empty phrase stays.
        if (!rotatingPhrases) return@LaunchedEffect
        // The phrase set when the state was created counts as the first, so the loop waits a full
        // interval before switching. With the defaults, the second phrase appears about 3.2 s
        // after start and then one more every 3 s.
        delay(phraseIntervalMillis)
        // Runs until the effect is cancelled, either by a key change or by leaving composition.
        while (true) {
            phrase = ForgeTvLoadingPhraseSessionState.next(phrases)
            delay(phraseIntervalMillis)
        }
    }

    // Before the delay passes, not even the spinner is emitted.
    if (!visible) return
    // This card copies the styling that ForgeTvStatusLayout gives non-compact surfaces, with the
    // logo placed above it.
    if (showBranding) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            ForgeBrandLogo(null, Modifier.width(170.dp).aspectRatio(3.4509804f))
            Spacer(Modifier.height(24.dp))
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .background(ForgeTvColors.surface.copy(alpha = 0.74f), RoundedCornerShape(ForgeTvShapes.large))
                    .border(1.dp, ForgeTvColors.border, RoundedCornerShape(ForgeTvShapes.large))
                    .padding(horizontal = 34.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ForgeTvLoadingBody(
                    title = title,
                    phrase = phrase,
                    rotatingPhrases = rotatingPhrases,
                    message = message,
                    compact = compact,
                    cancelAction = cancelAction,
                    currentOnCancel = currentOnCancel,
                    cancelFocus = cancelFocus,
                )
            }
        }
    } else {
        ForgeTvLoadingBody(
            title = title,
            phrase = phrase,
            rotatingPhrases = rotatingPhrases,
            message = message,
            compact = compact,
            cancelAction = cancelAction,
            currentOnCancel = currentOnCancel,
            cancelFocus = cancelFocus,
        )
    }
}

@Composable
private fun ForgeTvLoadingBody(
    title: String?,
    phrase: String,
    rotatingPhrases: Boolean,
    message: String?,
    compact: Boolean,
    cancelAction: ForgeTvLoadingCancelAction?,
    currentOnCancel: (() -> Unit)?,
    cancelFocus: FocusRequester,
) {
    // Order inside the column is spinner, title, message line, then the cancel button.
    CircularProgressIndicator(
        modifier = Modifier.size(if (compact) 28.dp else 38.dp),
        color = ForgeTvColors.accent,
        strokeWidth = 3.dp,
    )
    // A null title skips both the text and its spacer.
    if (title != null) {
        Spacer(Modifier.height(if (compact) 10.dp else 14.dp))
        Text(
            text = title,
            color = ForgeTvColors.textPrimary,
            fontSize = if (compact) 15.sp else 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
    // An explicit message always wins. Otherwise the phrase is used only when rotation is on and
    // the phrase is non-empty. For example, with message null and rotation off, displayedMessage
    // is null and the line is skipped.
    val displayedMessage = message ?: phrase.takeIf { rotatingPhrases && it.isNotEmpty() }
    if (displayedMessage != null) {
        Spacer(Modifier.height(6.dp))
        // The slot has a minimum height of 20 or 24 dp, and maxLines = 2 caps how tall a long
        // phrase can grow it.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = if (compact) 20.dp else 24.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Text(
                text = displayedMessage,
                color = ForgeTvColors.textMuted,
                fontSize = if (compact) 12.sp else 14.sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
    if (cancelAction != null) {
        Spacer(Modifier.height(if (compact) 10.dp else 16.dp))
        // The click goes through currentOnCancel, so it reaches whatever onClick was last
        // remembered.
        ForgeTvButton(
            text = cancelAction.label,
            onClick = { currentOnCancel?.invoke() },
            modifier = Modifier.focusRequester(cancelFocus),
            primary = false,
            compact = true,
            focusedScale = 1f,
        )
    }
}

/**
 * Non-compact uses slightly larger type and spacing. The action button appears only when onAction
 * is given.
 */
@Composable
fun ForgeTvErrorState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String = stringResource(R.string.action_retry),
    onAction: (() -> Unit)? = null,
    requestActionFocus: Boolean = true,
    compact: Boolean = false,
    headerContent: (@Composable () -> Unit)? = null,
) {
    val focus = remember { FocusRequester() }
    // Fetched again so the label can be compared with the default. The check compares text, so a
    // custom label with the same text also gets the glyph.
    val retryLabel = stringResource(R.string.action_retry)
    // Focus goes to the button one frame after composition, once its requester is attached. It is
    // skipped when there is no action or when the caller opts out.
    LaunchedEffect(onAction, requestActionFocus) {
        if (onAction != null && requestActionFocus) {
            withFrameNanos {}
            focus.requestFocus()
        }
    }
    ForgeTvStatusLayout(
        modifier = modifier,
        compact = compact,
        headerContent = headerContent,
    ) {
        // The glyph shows a "!" in the danger tint.
        ForgeTvStatusGlyph(ForgeTvStatusKind.Error, compact)
        Spacer(Modifier.height(if (compact) 9.dp else 13.dp))
        Text(
            text = title,
            color = ForgeTvColors.textPrimary,
            fontSize = if (compact) 15.sp else 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(5.dp))
        // The message is capped at three lines.
        Text(
            text = message,
            color = ForgeTvColors.textSecondary,
            fontSize = if (compact) 12.sp else 14.sp,
            textAlign = TextAlign.Center,
            maxLines = 3,
        )
        if (onAction != null) {
            Spacer(Modifier.height(if (compact) 10.dp else 16.dp))
            ForgeTvButton(
                text = actionLabel,
                onClick = onAction,
                modifier = Modifier.focusRequester(focus),
                compact = true,
                focusedScale = 1f,
                // The default retry label gets a retry glyph in front of it.
                leadingContent = if (actionLabel == retryLabel) {
                    { Text("↻") }
                } else {
                    null
                },
            )
        }
    }
}

/**
 * Unlike the error panel, focus is not requested by default, and the button needs both a label and
 * a callback.
 */
@Composable
fun ForgeTvEmptyState(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    requestActionFocus: Boolean = false,
    compact: Boolean = false,
    headerContent: (@Composable () -> Unit)? = null,
) {
    val focus = remember { FocusRequester() }
    // Keyed on whether a label exists, not on its text, so renaming the label does not request
    // focus again.
    LaunchedEffect(actionLabel != null, onAction, requestActionFocus) {
        if (actionLabel != null && onAction != null && requestActionFocus) {
            withFrameNanos {}
            focus.requestFocus()
        }
    }
    ForgeTvStatusLayout(
        modifier = modifier,
        compact = compact,
        headerContent = headerContent,
    ) {
        // The glyph is a muted circle with a bar through it.
        ForgeTvStatusGlyph(ForgeTvStatusKind.Empty, compact)
        Spacer(Modifier.height(if (compact) 8.dp else 12.dp))
        Text(
            text = title,
            color = ForgeTvColors.textPrimary,
            fontSize = if (compact) 14.sp else 19.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // A null message removes both the text and its spacer.
        if (message != null) {
            Spacer(Modifier.height(5.dp))
            Text(
                text = message,
                color = ForgeTvColors.textMuted,
                fontSize = if (compact) 12.sp else 14.sp,
                textAlign = TextAlign.Center,
                maxLines = 3,
            )
        }
        // A label without a callback, or a callback without a label, shows no button.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(if (compact) 10.dp else 16.dp))
            ForgeTvButton(
                text = actionLabel,
                onClick = onAction,
                modifier = Modifier.focusRequester(focus),
                compact = true,
                focusedScale = 1f,
            )
        }
    }
}

/**
 * Stacks the optional header above a Box that takes all remaining height through weight(1f) and
 * centers the content.
 */
@Composable
private fun ForgeTvStatusLayout(
    modifier: Modifier,
    compact: Boolean,
    surface: Boolean = true,
    headerContent: (@Composable () -> Unit)?,
    content: @Composable () -> Unit,
) {
    Column(modifier.fillMaxSize()) {
        headerContent?.invoke()
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = if (compact) 14.dp else 28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The content column is capped at 420 dp when compact and 560 dp otherwise. It gets
            // the rounded surface card only when it is not compact and surface is true, so compact
            // panels are never carded.
            Column(
                modifier = Modifier
                    .widthIn(max = if (compact) 420.dp else 560.dp)
                    .then(
                        if (!compact && surface) {
                            Modifier
                                .background(
                                    ForgeTvColors.surface.copy(alpha = 0.74f),
                                    RoundedCornerShape(ForgeTvShapes.large),
                                )
                                .border(1.dp, ForgeTvColors.border, RoundedCornerShape(ForgeTvShapes.large))
                                .padding(horizontal = 34.dp, vertical = 27.dp)
                        } else {
                            Modifier
                        },
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
                content = { content() },
            )
        }
    }
}

/**
 * The tint picks the accent, danger or muted color, and the box is drawn with 11% fill and 52%
 * border alpha of that tint.
 */
@Composable
private fun ForgeTvStatusGlyph(kind: ForgeTvStatusKind, compact: Boolean) {
    val tint = when (kind) {
        ForgeTvStatusKind.Loading -> ForgeTvColors.accent
        ForgeTvStatusKind.Error -> ForgeTvColors.danger
        ForgeTvStatusKind.Empty -> ForgeTvColors.textMuted
    }
    Box(
        modifier = Modifier
            .size(if (compact) 30.dp else 40.dp)
            .background(tint.copy(alpha = 0.11f), RoundedCornerShape(ForgeTvShapes.small))
            .border(1.dp, tint.copy(alpha = 0.52f), RoundedCornerShape(ForgeTvShapes.small)),
        contentAlignment = Alignment.Center,
    ) {
        when (kind) {
            // Loading draws only the tinted box, with no mark inside.
            ForgeTvStatusKind.Loading -> Unit
            ForgeTvStatusKind.Error -> Text("!", color = tint, fontSize = if (compact) 17.sp else 22.sp, fontWeight = FontWeight.Bold)
            // The bar runs across the circle's center from 27% to 73% of the canvas width. For
            // example, at 20 dp it spans from 5.4 dp to 14.6 dp.
            ForgeTvStatusKind.Empty -> Canvas(Modifier.size(if (compact) 16.dp else 20.dp)) {
                drawCircle(tint, style = Stroke(width = 1.5.dp.toPx()))
                drawLine(
                    tint,
                    Offset(size.width * 0.27f, center.y),
                    Offset(size.width * 0.73f, center.y),
                    strokeWidth = 1.5.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
