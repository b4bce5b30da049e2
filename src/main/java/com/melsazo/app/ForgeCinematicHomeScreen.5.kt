package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeItemMeta
import com.melsazo.app.shared.presentation.home.HomeState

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
    val title: String
    val badge: Pair<String, ForgeCinematicBadgeKind>?
    val eyebrow: String?
    val subtitle: String?
    val titleLines: Int
    // Resolved once and shared by the Entry and Live branches.
    val liveState = stringResource(R.string.home_cinematic_badge_live)
    // The metadata and plot block renders only for Resume heroes, even when itemMeta is supplied.
    val showOverview = hero is ForgeHomeHero.Resume
    var progressFraction: Float? = null
    var progressPercent: Int? = null

    // Every branch must assign title, badge, eyebrow, subtitle and titleLines exactly once,
    // because they are vals read after the when.
    when (hero) {
        is ForgeHomeHero.Entry -> {
            eyebrow = state.connectionName
            badge = liveState to ForgeCinematicBadgeKind.Live
            title = stringResource(R.string.nav_live_tv)
            subtitle = stringResource(R.string.home_cinematic_live_entry_body)
            titleLines = 2
        }
        is ForgeHomeHero.Live -> {
            title = forgeLiveDisplayName(hero.item.title)
            // With EPG data the eyebrow and badge are null, so the header row below is skipped and
            // the title is limited to one line to leave room for the now/next rows.
            if (epg != null) {
                // Show now/next info instead; skip kicker, badge and subtitle entirely
                eyebrow = null
                badge = null
                subtitle = null
                titleLines = 1
            } else {
                eyebrow = stringResource(R.string.home_cinematic_recent_channels)
                badge = liveState to ForgeCinematicBadgeKind.Live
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
                    // Null parts are dropped. For example, a season/episode label and the episode
                    // title give "label · title". If nothing remains, the joined string is empty
                    // and the subtitle becomes null.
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
            // The fraction and percent are set together and only when a percent is returned, so
            // the progress row below is all or nothing.
            val percent = cinematicProgressPercent(fraction)
            if (percent != null) {
                progressFraction = fraction
                progressPercent = percent
            }
        }
    }

    // The row is skipped when it would have neither badge nor eyebrow.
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
        // Splits on commas and slashes, drops empty pieces and keeps the first two. For example,
        // "Drama, Crime/Thriller" gives "Drama / Crime". If no pieces remain, the result is null.
        val genreText = itemMeta.genre
            ?.split(',', '/')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.take(2)
            ?.joinToString(" / ")
            ?.takeIf { it.isNotBlank() }
        // For example, "2019 · Drama / Crime". With no year and no genre this is empty and the
        // line is not drawn.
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
        // The plot also needs showPlot, which defaults to false.
        if (showPlot && !displayPlot.isNullOrBlank()) {
            Text(
                text = displayPlot,
                style = ForgeCinematicType.body,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    if (progressFraction != null && progressPercent != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ForgeCinematicProgressBar(
                fraction = progressFraction,
                modifier = Modifier.width(140.dp),
            )
            Text(
                text = stringResource(R.string.home_cinematic_percent_watched, progressPercent),
                style = ForgeCinematicType.caption,
            )
        }
    }

    // These rows depend only on epg being non-null, not on the hero type.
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
            Text(
                text = "${formatClock(context, epg.startMillis)} – ${formatClock(context, epg.stopMillis)}",
                style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.live),
                maxLines = 1,
            )
            ForgeCinematicProgressBar(
                fraction = epg.progress,
                modifier = Modifier.width(120.dp),
                color = ForgeCinematicColors.live,
            )
        }
        if (epg.nextTitle != null) {
            // Without a start time the suffix is empty, so the line reads "Next · title" instead
            // of "Next · title · time".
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
