package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeShortcut
import com.melsazo.app.shared.presentation.home.HomeState

/**
 * Fixed width keeps every continue card the same size whatever the title length.
 */
private val ContinueCardWidth = 176.dp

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
        when (hero) {
            is ForgeHomeHero.Resume -> {
                // Callbacks are remembered and keyed on hero and callbacks, so the same lambda is
                // reused across recompositions and rebuilt only when either changes.
                ForgeCinematicPrimaryButton(
                    label = stringResource(R.string.home_cinematic_resume),
                    onClick = remember(hero, callbacks) {
                        { callbacks.onOpenContinueWatching(hero.item) }
                    },
                    modifier = focusModifier(hero.primaryKey, true, false),
                )
            }
            is ForgeHomeHero.Live -> {
                ForgeCinematicPrimaryButton(
                    label = stringResource(R.string.home_cinematic_watch_channel),
                    onClick = remember(hero, callbacks) {
                        { callbacks.onOpenRecentLive(hero.item) }
                    },
                    modifier = focusModifier(hero.primaryKey, true, false),
                )
                ForgeCinematicSecondaryButton(
                    label = stringResource(R.string.nav_live_tv),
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
            // Entry carries no item, so its primary action opens the Live TV shortcut.
            ForgeHomeHero.Entry -> {
                ForgeCinematicPrimaryButton(
                    label = stringResource(R.string.home_cinematic_open_live),
                    onClick = remember(callbacks) {
                        { callbacks.onOpenShortcut(HomeShortcut.LiveTv) }
                    },
                    modifier = focusModifier(hero.primaryKey, true, false),
                )
                // The label picks the movies string only for Movies and the series string for
                // anything else, so this list must hold only Movies or Series.
                cinematicEntrySecondaryShortcuts(state).forEach { shortcut ->
                    ForgeCinematicSecondaryButton(
                        label = stringResource(
                            if (shortcut == HomeShortcut.Movies) {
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

/**
 * Card for one continue-watching item: thumbnail with a progress bar, then the title.
 */
@Composable
private fun ContinueCard(
    item: HomeContinueWatchingItem,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The display title is recomputed only when the raw title changes.
    val title = remember(item.title) { forgeVodDisplayTitle(item.title) }
    ForgeCinematicCard(
        onClick = onClick,
        modifier = modifier.width(ContinueCardWidth),
    ) {
        Column {
            ForgeContinueWatchingThumbnail(
                artwork = item.artwork,
                progressFraction = continueWatchingProgressFraction(
                    item.position,
                    item.duration,
                ),
                kindLabel = null,
                contentDescription = title,
                compactTextureBackdrop = true,
            )
            Box(
                modifier = Modifier.padding(
                    horizontal = ForgeCinematicSpacing.s12,
                    vertical = ForgeCinematicSpacing.s10,
                ),
            ) {
                // Titles wrap to at most two lines within the fixed card width, then end in an
                // ellipsis.
                Text(
                    text = title,
                    style = ForgeCinematicTypography.CardTitle,
                    color = ForgeCinematicColors.PrimaryText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
