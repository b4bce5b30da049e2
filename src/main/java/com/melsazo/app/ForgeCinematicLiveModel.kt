package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.epg.LiveEpgState
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.live.allChannelsCategory
import com.melsazo.app.shared.presentation.live.favoritesCategory
import com.melsazo.app.shared.presentation.live.recentlyWatchedCategory

/**
 * Sanal kategoriler: "Tümü", "Favoriler", "Son İzlenenler". Sağlayıcı
 * kategorileri için null döner.
 */
internal fun forgeLiveVirtualOf(id: LiveCategoryId): ForgeLiveVirtual? = when (id) {
    allChannelsCategory -> ForgeLiveVirtual.All
    favoritesCategory -> ForgeLiveVirtual.Favorites
    recentlyWatchedCategory -> ForgeLiveVirtual.Recent
    else -> null
}

/** Liste satırının görsel durumu. İkisi bir arada olabilir; çakışmada odak kazanır. */
internal fun forgeLiveRowState(focused: Boolean, playing: Boolean): ForgeLiveRowState =
    when {
        // Focus is checked first, so a focused playing row shows as Focused.
        focused -> ForgeLiveRowState.Focused
        playing -> ForgeLiveRowState.Playing
        else -> ForgeLiveRowState.Rest
    }

/** Ham satırı çizim modeline çevirir (saf — yan etkisiz). */
internal fun forgeLiveRowModel(row: LiveChannelRow, nowMillis: Long): ForgeLiveRowModel =
    ForgeLiveRowModel(
        name = forgeLiveName(row.name),
        epg = forgeLiveEpg(row.epg, nowMillis),
    )

/**
 * Görünen addaki sondaki kalite etiketlerini (`Spor · FHD HDR`) en fazla iki turda
 * soyar. Ad boş kalacaksa etiket soyulmaz. Etiketler tekilleştirilip kaliteye göre
 * sıralanır.
 */
internal fun forgeLiveName(raw: String): ForgeLiveName {
    var rest = forgeLiveDisplayName(raw)
    val badges = ArrayList<String>()
    // Each round strips one trailing tag, so "Spor · FHD HDR" loses HDR, then FHD.
    repeat(2) {
        TrailingQuality.find(rest)?.let { match ->
            val newRest = rest.substring(0, match.range.first).trimEnd()
            // If stripping would leave an empty name, the tag stays in the name and is not added
            // as a badge.
            if (newRest.isNotBlank()) {
                // Uppercasing lets distinct merge "fhd" and "FHD".
                badges.add(match.groupValues[1].uppercase())
                rest = newRest
            }
        }
    }
    // Tags outside the rank table, like HDR or HEVC, share rank 4 and keep their order after
    // ranked ones.
    return ForgeLiveName(rest, badges.distinct().sortedBy { qualityRank(it) })
}

private fun qualityRank(tag: String): Int = when (tag) {
    "UHD", "4K" -> 0
    "FHD" -> 1
    "HD" -> 2
    "SD" -> 3
    else -> 4
}

/** Başlığın SONUNDAKİ kalite etiketi: boşluk/ayraçla ya da parantezle ayrılmış. */
private val TrailingQuality =
    Regex("(?i)(?:[\\s\\-|·]+|\\()(UHD|4K|FHD|HD|SD|HDR|HEVC|H265)\\)?\\s*\$")

/**
 * EPG özeti: şu anki program (varsa açıklama dahil) ve sıradaki. Açıklama boşsa
 * alan null kalır; sıradaki program başlık ve başlangıç birlikte varsa doldurulur.
 */
internal fun forgeLiveEpg(
    ui: LiveEpgChannelUi?,
    nowMillis: Long,
    synopsis: String? = null,
): ForgeLiveEpg? {
    val epg = forgeHeroEpg(ui, nowMillis) ?: return null
    return ForgeLiveEpg(
        now = ForgeLiveNow(epg.nowTitle, epg.startMillis, epg.stopMillis, epg.progress,
            synopsis?.trim()?.takeIf { it.isNotEmpty() }),
        next = epg.nextTitle?.let { title ->
            epg.nextStartMillis?.let { start -> ForgeLiveNext(title, start) }
        },
    )
}

/**
 * EPG durumu: veri varsa Available; rehber önbellekten yükleniyor, önbellek yok ya
 * da eşitleniyorsa Loading; aksi halde None.
 */
internal fun forgeLiveEpgStatus(
    epg: ForgeLiveEpg?,
    guideState: LiveEpgState?,
): ForgeLiveEpgStatus = when {
    // Available data wins over any guide state.
    epg != null -> ForgeLiveEpgStatus.Available
    guideState == LiveEpgState.LOADING_CACHE ||
        guideState == LiveEpgState.NO_CACHE ||
        guideState == LiveEpgState.SYNCING -> ForgeLiveEpgStatus.Loading
    else -> ForgeLiveEpgStatus.None
}

/** Kalan dakika (yukarı yuvarlanır, en az 0). */
internal fun forgeLiveMinutesLeft(stopMillis: Long, nowMillis: Long): Int {
    val remaining = (stopMillis - nowMillis).coerceAtLeast(0L)
    // Rounds up: 60_001 ms left shows 2 minutes; zero or past stop shows 0.
    return ((remaining + 59_999L) / 60_000L).toInt()
}

/** İndeks sütununun genişliği. */
internal const val ForgeLiveIndexDp = 168

/** İndeks–kanal sütunu aralığı. */
internal const val ForgeLiveIndexGapDp = 12

/** Kanal–bağlam sütunu aralığı. */
internal const val ForgeLiveContextGapDp = 20

/** Kanal sütununun toplam genişlikten payı ve alt/üst sınırları. */
private const val ChannelShare = 0.35f
private const val ChannelMinDp = 296
private const val ChannelMaxDp = 400

/** Bağlam sütunu için bırakılmaya çalışılan asgari en. */
private const val ContextMinDp = 260

/**
 * Sütun düzeni: İndeks | Kanallar | Bağlam. Kanal sütunu toplam genişliğin payıyla
 * alınır ve sınırlanır; bağlam sütununa ContextMinDp bırakmak için daralır, ama
 * serbest alanın yarısının altına inmez. Arta kalan bağlam sütununa akar.
 */
internal fun forgeLiveColumns(contentWidthDp: Int): ForgeLiveColumns {
    val free = (contentWidthDp - ForgeLiveIndexDp - ForgeLiveIndexGapDp - ForgeLiveContextGapDp)
        .coerceAtLeast(0)
    val channel = (contentWidthDp * ChannelShare).toInt()
        .coerceIn(ChannelMinDp, ChannelMaxDp)
        .coerceAtMost((free - ContextMinDp).coerceAtLeast(free / 2))
    val context = free - channel
    return ForgeLiveColumns(
        index = ForgeLiveIndexDp,
        channels = channel,
        context = context,
    )
}

/**
 * OK ipucu: odak yürüyen kanaldaysa OK tam ekrana alır; başka bir önizleme
 * sürüyorsa PreviewingOther; değilse OK önizlemeyi başlatır.
 */
internal fun forgeLiveOkHint(
    focusedChannelId: LiveChannelId?,
    tunedChannelId: LiveChannelId?,
    previewActive: Boolean,
): ForgeLiveOkHint = when {
    // The null check stops two null ids from counting as a match.
    tunedChannelId != null && focusedChannelId == tunedChannelId -> ForgeLiveOkHint.Fullscreen
    previewActive -> ForgeLiveOkHint.PreviewingOther
    else -> ForgeLiveOkHint.StartPreview
}

internal fun forgeLiveMenuActions(
    channel: LiveChannelRow,
    tuned: Boolean,
): List<ForgeLiveMenuAction> = buildList {
    add(if (tuned) ForgeLiveMenuAction.Fullscreen else ForgeLiveMenuAction.Watch)
    add(ForgeLiveMenuAction.ToggleFavorite)
    if (channel.isRecentlyWatched) add(ForgeLiveMenuAction.RemoveRecent)
}

/**
 * Baştaki sanal kategorilerden sonraki ilk sağlayıcı kategorisinin indeksi.
 * Başta sanal kategori yoksa ya da hiç sağlayıcı kategorisi yoksa -1.
 */
internal fun forgeLiveProviderHeaderIndex(ids: List<LiveCategoryId>): Int {
    val first = ids.indexOfFirst { forgeLiveVirtualOf(it) == null }
    // An index of 0 means no virtual category comes first, so it is treated like "not found".
    return if (first > 0) first else -1
}

/**
 * Whether a logo of widthPx x heightPx reaches the plate in at least one dimension, so fitting it
 * into the plate never scales it up. Unknown sizes (0) count as filling.
 */
internal fun forgeLogoFillsPlate(widthPx: Int, heightPx: Int, plateWidthPx: Int, plateHeightPx: Int): Boolean =
    widthPx <= 0 || heightPx <= 0 || widthPx >= plateWidthPx || heightPx >= plateHeightPx
