/*
 * Builds a spotlight summary of one channel and programme from the guide rows, the focus position
 * and nowMillis. It also offers helpers for progress, durations, midnight marks, remote shortcuts
 * and category search. guideSpotlight resolves the focus to a row, picks a programme and sets its
 * status, then calls guideProgress, ceilMinutes and guideDurationMinutes for the numbers it shows.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideFocusNode
import com.melsazo.app.shared.epg.GuideFocusZone
import com.melsazo.app.shared.epg.LiveGuideProgramme
import com.melsazo.app.shared.epg.LiveGuideRow
import java.util.Calendar
import java.util.TimeZone

    fun guideSpotlight(
        focused: GuideFocusNode,
        fallback: GuideFocusNode?,
        rows: List<LiveGuideRow>,
        nowMillis: Long
    ): GuideSpotlight? {
        // Channel, Programme and Empty use the focus itself, while Earlier, Later and every other
        // zone resolve to fallback; a null result gives no spotlight.
        val target = when (focused.zone) {
            GuideFocusZone.Channel,
            GuideFocusZone.Programme,
            GuideFocusZone.Empty -> focused

            GuideFocusZone.Earlier,
            GuideFocusZone.Later -> fallback?.takeIf {
                it.channelId == focused.channelId
            } ?: fallback

            else -> fallback
        } ?: return null
        val row = rows.firstOrNull { it.channelId == target.channelId } ?: return null
        // A Programme focus looks up its exact id. Otherwise it takes the programme airing now,
        // then the next upcoming one, then the row's last. Example: at 10:05 with slots 9–10 and
        // 11–12, it picks 11–12.
        val programme = when (target.zone) {
            GuideFocusZone.Programme -> row.programmes.firstOrNull { it.id == target.programmeId }
            else -> row.programmes.firstOrNull { nowMillis in it.startMillis until it.stopMillis }
                ?: row.programmes.firstOrNull { it.startMillis > nowMillis }
                ?: row.programmes.lastOrNull()
        }
        // Stop is tested first, so a programme that ends exactly at now counts as Ended, not
        // OnAir.
        val status = when {
            programme == null -> GuideSpotlightStatus.NoData
            programme.stopMillis <= nowMillis -> GuideSpotlightStatus.Ended
            programme.startMillis <= nowMillis -> GuideSpotlightStatus.OnAir
            else -> GuideSpotlightStatus.Upcoming
        }
        return GuideSpotlight(
            channelId = row.channelId,
            channelName = row.channelName,
            channelNumber = row.channelNumber,
            logoUrl = row.logoUrl,
            programme = programme,
            status = status,
            progress = programme?.takeIf { status == GuideSpotlightStatus.OnAir }
                ?.let { guideProgress(nowMillis, it.startMillis, it.stopMillis) },
            minutes = when (status) {
                // OnAir counts minutes until the stop and Upcoming counts minutes until the start,
                // both rounded up.
                GuideSpotlightStatus.OnAir -> programme?.stopMillis?.let { ceilMinutes(it - nowMillis) }
                GuideSpotlightStatus.Upcoming -> programme?.startMillis?.let { ceilMinutes(it - nowMillis) }
                else -> null
            },
            durationMinutes = programme?.let { guideDurationMinutes(it.startMillis, it.stopMillis) }
        )
    }

    fun guideProgress(
        nowMillis: Long,
        startMillis: Long,
        stopMillis: Long
    ): Float {
        val duration = stopMillis - startMillis
        // A zero or negative length returns 0 rather than dividing. Example: start 0, stop 60000,
        // now 15000 gives 0.25, and outside times clamp to 0 or 1.
        if (duration <= 0L) return 0f
        return ((nowMillis - startMillis).toDouble() / duration.toDouble())
            .coerceIn(0.0, 1.0)
            .toFloat()
    }

    fun guideDurationMinutes(startMillis: Long, stopMillis: Long): Int? {
        val millis = stopMillis - startMillis
        if (millis <= 0L) return null
        // Rounds to the nearest minute with a floor of 1: 89 s gives 1, 90 s gives 2 and 10 s
        // gives 1.
        return ((millis + 30_000L) / 60_000L).toInt().coerceAtLeast(1)
    }

    fun guideDurationParts(minutes: Int): Pair<Int, Int> = minutes / 60 to minutes % 60

    private fun ceilMinutes(millis: Long): Int {
        val positive = millis.coerceAtLeast(0L)
        // Negative spans become 0 and the rest round up: 60000 ms gives 1 and 60001 ms gives 2.
        return ((positive + 59_999L) / 60_000L).toInt()
    }

    fun guideMarkIsMidnight(
        markMillis: Long,
        timeZone: TimeZone = TimeZone.getDefault()
    ): Boolean {
        val calendar = Calendar.getInstance(timeZone)
        calendar.timeInMillis = markMillis
        // True for any instant in the first minute of the day in that zone, because seconds are
        // ignored.
        return calendar[Calendar.HOUR_OF_DAY] == 0 && calendar[Calendar.MINUTE] == 0
    }

    // Android key codes: 89/90 media rewind/fast forward, 92/93 page up/down, 166/167 channel up/down.
    fun guideShortcutFor(keyCode: Int): GuideShortcut? = when (keyCode) {
        89 -> GuideShortcut.EarlierTime
        90 -> GuideShortcut.LaterTime
        166, 92 -> GuideShortcut.PreviousPage
        167, 93 -> GuideShortcut.NextPage
        else -> null
    }

    fun filterGuideCategories(
        selectable: List<GuideCategoryEntry>,
        originalNames: Map<LiveCategoryId, String>,
        query: String,
        label: (GuideCategoryEntry) -> String
    ): List<GuideCategoryEntry> {
        // A blank query returns the list unchanged. Otherwise a category matches when its label or
        // original name contains the trimmed text, ignoring case.
        val needle = query.trim()
        if (needle.isEmpty()) return selectable
        return selectable.filter { category ->
            label(category).contains(needle, ignoreCase = true) ||
                originalNames[category.id]?.contains(needle, ignoreCase = true) == true
        }
    }
