/*
 * Loads the live channel catalog of one connection and keeps the screen a live-TV UI renders, plus
 * side views for the guide, EPG search and channel zapping. open resolves the profile, records
 * use, begins a parental request and loads the source; loaded then filters through parental
 * access, prunes saved preferences and builds per-category rows through buildLoaded,
 * projectChannelRows and projectLoaded. All mutable fields belong to the currently requested
 * connection. Every suspending step compares a captured generation token, so a newer open or a
 * cancel discards older results. Later calls such as applyEpg, applyCategoryPreferences or
 * toggleFavorite rebuild from the stored catalog without reloading.
 */
package com.melsazo.app.shared.presentation.live

import com.melsazo.app.shared.catalog.live.CatalogLoadSummary
import com.melsazo.app.shared.catalog.live.LiveCatalog
import com.melsazo.app.shared.catalog.live.LiveCatalogError
import com.melsazo.app.shared.catalog.live.LiveCatalogResult
import com.melsazo.app.shared.catalog.live.LiveCatalogSource
import com.melsazo.app.shared.catalog.live.LiveCategory
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannel
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.live.LivePlaybackReference
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.LastUsedConnectionSelector
import com.melsazo.app.shared.epg.EpgChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.epg.LiveGuideChannel
import com.melsazo.app.shared.epg.LiveGuideChannelSource
import com.melsazo.app.shared.epg.search.EpgSearchChannel
import com.melsazo.app.shared.epg.search.EpgSearchChannelSource
import com.melsazo.app.shared.epg.search.EpgSearchScope
import com.melsazo.app.shared.epg.search.EpgSearchStamp
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryPreferencesRepository
import com.melsazo.app.shared.preferences.category.CategoryScope
import com.melsazo.app.shared.preferences.category.hiddenProviderIds
import com.melsazo.app.shared.preferences.category.projectProviderCategories
import com.melsazo.app.shared.preferences.category.readForCatalog
import com.melsazo.app.shared.preferences.live.EmptyLiveChannelPreferencesRepository
import com.melsazo.app.shared.preferences.live.LiveChannelPreferences
import com.melsazo.app.shared.preferences.live.LiveChannelPreferencesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

val allChannelsCategory = LiveCategoryId("all-channels")
val favoritesCategory = LiveCategoryId("\u0000forgeiptv.virtual.favorites")
val recentlyWatchedCategory = LiveCategoryId("\u0000forgeiptv.virtual.recent")

/**
 * Excluded from provider category lists in originalCategories, loadOriginalCategories and
 * updateCategoryProjection, so the virtual entries are added only once, by hand, in a fixed order.
 */
internal val virtualLiveCategories = setOf(
    allChannelsCategory,
    favoritesCategory,
    recentlyWatchedCategory,
)

/** Checks a channel logo URL and returns the usable URL, if any, with diagnostics about it. */
fun evaluateLiveLogoUrl(raw: String?): LiveLogoUrlDecision {
    // Null, blank after trimming, or longer than 2,048 characters counts as no logo; for example "
    // " trims to empty and yields missing diagnostics with no URL.
    val text = raw?.trim()?.takeIf { it.isNotEmpty() && it.length <= 2_048 }
        ?: return LiveLogoUrlDecision(null, LiveLogoDiagnostics.missing())
    val rawScheme = text.substringBefore("://", "").lowercase()
    val scheme = when (rawScheme) {
        "http" -> LiveLogoScheme.HTTP
        "https" -> LiveLogoScheme.HTTPS
        else -> LiveLogoScheme.OTHER
    }
    val afterScheme = text.substringAfter("://", "").substringBefore('/').substringBefore('?').substringBefore('#')
    val userInfo = afterScheme.contains('@')
    // Query and fragment flags are diagnostics only and do not by themselves reject the URL.
    val query = text.contains('?')
    val fragment = text.contains('#')
    // Returns null whenever the connection validator yields null, and otherwise drops any fragment
    // from its value.
    fun sanitize(value: String): String? =
        ConnectionProfileValidator.normalizeHttpUrl(value)?.value?.substringBefore('#')
    val normalized = sanitize(text)
    val reason = when {
        scheme == LiveLogoScheme.OTHER -> LiveLogoRejectReason.INVALID_SCHEME
        userInfo -> LiveLogoRejectReason.USER_INFO
        normalized == null -> LiveLogoRejectReason.MALFORMED
        else -> null
    }
    // A URL that normalizes but still has a reject reason, such as user info, is withheld; the
    // accepted flag below matches whether a URL is returned.
    val safe = normalized?.takeIf { reason == null }
    val redacted = safe != null
    return LiveLogoUrlDecision(
        acceptedUrl = safe,
        diagnostics = LiveLogoDiagnostics(
            hasRawLogo = true,
            scheme = scheme,
            hasUserInfo = userInfo,
            hasQuery = query,
            hasFragment = fragment,
            accepted = redacted,
            rejectReason = reason,
        ),
    )
}

/**
 * With parental null, use is recorded through the selector directly and no catalog filtering or
 * per-channel presentation checks happen.
 */
class LiveCatalogPresenter(
    private val repository: ConnectionRepository,
    private val selector: LastUsedConnectionSelector,
    private val source: LiveCatalogSource,
    private val preferences: LiveChannelPreferencesRepository = EmptyLiveChannelPreferencesRepository,
    private val nowMillis: () -> Long,
    private val categoryPreferences: CategoryPreferencesRepository?,
    private val parental: ParentalCatalogAccess? = null,
) {
    /**
     * Passes null for both category preferences and parental access, through the next constructor
     * and the parental default.
     */
    constructor(
        repository: ConnectionRepository,
        selector: LastUsedConnectionSelector,
        source: LiveCatalogSource,
        nowMillis: () -> Long,
    ) : this(repository, selector, source, EmptyLiveChannelPreferencesRepository, nowMillis)

    /**
     * Passes null category preferences; parental keeps its null default.
     */
    constructor(
        repository: ConnectionRepository,
        selector: LastUsedConnectionSelector,
        source: LiveCatalogSource,
        preferences: LiveChannelPreferencesRepository,
        nowMillis: () -> Long,
    ) : this(repository, selector, source, preferences, nowMillis, null)

    /**
     * Connection of the latest open; cancel leaves it set, so retry can reopen it, and every
     * connection-scoped query compares against it.
     */
    private var requestedId: ConnectionId? = null
    /**
     * Bumped by open and cancel; suspending work captures it as a token and drops its result once
     * it no longer matches.
     */
    private var generation = 0
    /**
     * Last published screen, returned unchanged by most methods when they have nothing to do.
     */
    private var state: LiveCatalogScreen = LiveCatalogScreen.Idle
    /**
     * Unfiltered load result, kept so refreshParentalProjection can re-filter without reloading
     * and so projectLoaded can judge emptiness on the provider catalog.
     */
    private var originalMaster: LiveCatalogResult.Success? = null
    /**
     * Catalog after parental filtering; its channel list is emptied when the parental session
     * changed during filtering.
     */
    private var activeCatalog: LiveCatalog? = null
    /**
     * Rows per category after hiding categories; the very same map object as
     * originalCategoryChannels when nothing is hidden.
     */
    private var categoryChannels = emptyMap<LiveCategoryId, List<LiveChannelRow>>()
    /**
     * Rows per category before hiding, virtual categories included.
     */
    private var originalCategoryChannels = emptyMap<LiveCategoryId, List<LiveChannelRow>>()
    /**
     * Provider category id text of each filtered channel, used to filter by hidden category and to
     * ignore EPG for unknown channels.
     */
    private var categoryIdsByChannel = emptyMap<LiveChannelId, String>()
    /**
     * Last applied category preferences, compared to skip a repeated apply.
     */
    private var categoryCustomization = CategoryPreferences()
    private var hiddenCategoryIds = emptySet<String>()
    private var effectiveProviderCategories = emptyList<LiveCategory>()
    /**
     * Increased on every rebuild of the projection and embedded in search stamps, so older EPG
     * search scopes stop being current.
     */
    private var projectionEpoch = 0
    /**
     * Cached EPG by channel id text; only entries with a now or next programme are kept.
     */
    private val epgByChannelId = mutableMapOf<String, LiveEpgChannelUi>()
    /**
     * Parental session the EPG cache was built under; a different current session makes the cache
     * stale.
     */
    private var epgParentalSession: ParentalControl.Session? = null
    private var epgIdsByLiveChannel = emptyMap<LiveChannelId, EpgChannelId?>()
    /**
     * Focused channel per category, restored by selectCategory and projectLoaded only while that
     * channel is still in the category's rows.
     */
    private val lastFocusedByCategory = mutableMapOf<LiveCategoryId, LiveChannelId>()

    suspend fun open(
        id: ConnectionId,
        progress: (LiveCatalogScreen) -> Unit = {},
    ): LiveCatalogScreen {
        // A second open for the same connection while it is loading returns the Loading screen
        // without restarting or calling progress.
        if (requestedId == id && state is LiveCatalogScreen.Loading) return state
        // Focus memory survives a reload of the same connection but not a switch to another one.
        if (requestedId != id) lastFocusedByCategory.clear()
        // Invalidates the token of any earlier open still suspended, so its later publish is
        // ignored.
        generation += 1
        val token = generation
        requestedId = id
        originalMaster = null
        activeCatalog = null
        categoryChannels = emptyMap()
        epgByChannelId.clear()
        epgParentalSession = null
        epgIdsByLiveChannel = emptyMap()
        originalCategoryChannels = emptyMap()
        categoryIdsByChannel = emptyMap()
        // A failing lookup is treated like a missing profile: a generic failure with no connection
        // name.
        val profile = try {
            repository.findById(id)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            null
        }
        if (profile == null)
            return publishIfCurrent(token, LiveCatalogScreen.Failure(null, LiveCatalogUiError.GENERIC), progress)

        publishIfCurrent(token, LiveCatalogScreen.Loading(profile.displayName.value), progress)

        try {
            val activation = ConnectionTimestamp(nowMillis())
            // With parental access, use is recorded through the parental control and a false
            // result aborts with a generic failure; without it the selector is updated directly.
            val claim = parental
            if (claim != null) {
                if (!claim.control.markActiveUsed(selector, id, activation)) {
                    return publishIfCurrent(
                        token,
                        LiveCatalogScreen.Failure(null, LiveCatalogUiError.GENERIC),
                        progress
                    )
                }
            } else {
                selector.select(id)
                selector.markUsed(id, activation)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            // Failing to record the connection as used does not stop the catalog load.
        }

        // Begun before the load; its session is compared later in loaded to detect a session
        // change during filtering.
        val parentalRequest = try {
            parental?.begin(CategoryCatalog.Live)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            return publishIfCurrent(
                token,
                LiveCatalogScreen.Failure(profile.displayName.value, LiveCatalogUiError.GENERIC),
                progress
            )
        }

        val result = try {
            source.load(profile)
        } catch (cancellation: CancellationException) {
            // Resetting a still-current Loading screen to Idle keeps the early return at the top
            // of open from blocking a later open or retry of this connection.
            if (token == generation && state is LiveCatalogScreen.Loading) state = LiveCatalogScreen.Idle
            throw cancellation
        } catch (error: Throwable) {
            return publishIfCurrent(
                token,
                LiveCatalogScreen.Failure(profile.displayName.value, LiveCatalogUiError.GENERIC),
                progress
            )
        }

        // Errors thrown while building the screen, including from loaded, become a generic failure
        // that names the connection.
        return try {
            when (result) {
                is LiveCatalogResult.Success ->
                    loaded(token, profile.displayName.value, result, parentalRequest, progress)
                LiveCatalogResult.CredentialsRejected ->
                    publishIfCurrent(
                        token,
                        LiveCatalogScreen.Failure(profile.displayName.value, LiveCatalogUiError.CREDENTIALS),
                        progress
                    )
                is LiveCatalogResult.Failure ->
                    publishIfCurrent(
                        token,
                        LiveCatalogScreen.Failure(profile.displayName.value, result.error.uiError()),
                        progress
                    )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            publishIfCurrent(
                token,
                LiveCatalogScreen.Failure(profile.displayName.value, LiveCatalogUiError.GENERIC),
                progress
            )
        }
    }

    /**
     * Acts only on a Loaded screen and on a category that is currently shown; a hidden or unknown
     * id returns the screen unchanged.
     */
    fun selectCategory(id: LiveCategoryId): LiveCatalogScreen {
        val current = state as? LiveCatalogScreen.Loaded ?: return state
        if (!categoryChannels.containsKey(id)) return state
        val rows = categoryChannels.getValue(id)
        val focused = lastFocusedByCategory[id]
        // Restores the remembered focus only when that channel is still in the chosen category's
        // rows.
        state = current.copy(
            selectedCategoryId = id,
            channels = rows,
            lastFocusedChannelId = focused?.takeIf { value -> rows.any { it.id == value } },
        )
        return state
    }

    fun rememberFocusedChannel(channelId: LiveChannelId): LiveCatalogScreen {
        val current = state as? LiveCatalogScreen.Loaded ?: return state
        // Ignores channels outside the selected category's rows and a repeated focus of the same
        // channel, returning the same state.
        if (current.channels.none { it.id == channelId } || current.lastFocusedChannelId == channelId) return state
        lastFocusedByCategory[current.selectedCategoryId] = channelId
        state = current.copy(lastFocusedChannelId = channelId)
        return state
    }

    /**
     * Reopens the last requested connection, or returns the current screen when none was
     * requested; during a load of that connection the early return in open makes this a no-op.
     */
    suspend fun retry(progress: (LiveCatalogScreen) -> Unit = {}): LiveCatalogScreen = requestedId?.let { open(it, progress) } ?: state

    internal fun playbackReference(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
    ): LivePlaybackReference? {
        // Looks in the parental-filtered catalog, so a channel removed by filtering, or a
        // different connection, gives null.
        val catalog = activeCatalog ?: return null
        if (requestedId != connectionId) return null
        return catalog.channels.firstOrNull { it.id == channelId }?.playback
    }

    fun currentScreen(): LiveCatalogScreen = state

    /**
     * Uses the unhidden All channels rows, so zapping can reach channels whose category is hidden
     * from the list.
     */
    fun zapRows(connectionId: ConnectionId): List<LiveChannelRow> =
        if (requestedId == connectionId) originalCategoryChannels[allChannelsCategory].orEmpty() else emptyList()

    /**
     * projectChannelRows never filters favorites by hidden category, so this list matches the
     * original favorites rows.
     */
    fun zapFavorites(connectionId: ConnectionId): List<LiveChannelId> =
        if (requestedId == connectionId) categoryChannels[favoritesCategory].orEmpty().map { it.id } else emptyList()

    fun zapHiddenCategories(connectionId: ConnectionId): Set<String> =
        if (requestedId == connectionId) hiddenCategoryIds else emptySet()

    fun liveChannels(): List<LiveChannel> = activeCatalog?.channels.orEmpty()

    /**
     * Reads categoryChannels on every call, so counts, pages and indexes follow the latest
     * projection, hidden categories included.
     */
    fun guideChannelSource(): LiveGuideChannelSource = object : LiveGuideChannelSource {
        override suspend fun channelCount(categoryId: LiveCategoryId): Int =
            categoryChannels[categoryId].orEmpty().size
        override suspend fun channels(categoryId: LiveCategoryId, startIndex: Int, maxCount: Int): List<LiveGuideChannel> {
            val rows = categoryChannels[categoryId].orEmpty()
            // startIndex equal to the row count is allowed and yields an empty list, as does a
            // non-positive maxCount.
            if (startIndex !in 0..rows.size || maxCount <= 0) return emptyList()
            // Pages are capped at 24 rows: with 30 rows, start 20 and maxCount 50, end is min(30,
            // 44) = 30, giving 10 rows.
            val end = minOf(rows.size, startIndex + maxCount.coerceAtMost(24))
            return rows.subList(startIndex, end).map { row ->
                LiveGuideChannel(
                    id = row.id,
                    name = row.name,
                    epgChannelId = epgIdsByLiveChannel[row.id],
                    number = row.number,
                    logoUrl = row.logoUrl,
                )
            }
        }
        // Returns -1 when the channel is not in that category.
        override suspend fun indexOf(categoryId: LiveCategoryId, channelId: LiveChannelId): Int =
            categoryChannels[categoryId].orEmpty().indexOfFirst { it.id == channelId }
    }

    fun epgSearchSource(): EpgSearchChannelSource = object : EpgSearchChannelSource {
        // A stamp exists only for the requested connection and, with parental access, only while
        // an open session for that same connection is current.
        private fun stamp(connectionId: ConnectionId): EpgSearchStamp? {
            if (requestedId != connectionId) return null
            val session = parental?.control?.changes?.value
            if (parental != null && (session == null || session.closed || session.connectionId != connectionId)) return null
            // Including generation and projectionEpoch means any open, cancel, preference change
            // or row rebuild makes earlier stamps fail isCurrent.
            return EpgSearchStamp(connectionId, session, generation, projectionEpoch)
        }

        override suspend fun snapshot(connectionId: ConnectionId, categoryId: LiveCategoryId?): EpgSearchScope? {
            val stamp = stamp(connectionId) ?: return null
            val catalog = activeCatalog ?: return null
            if (state !is LiveCatalogScreen.Loaded) return null
            // A null category means all channels; a hidden or unknown category gives an empty
            // scope that still carries a valid stamp.
            val rows = categoryChannels[categoryId ?: allChannelsCategory]
                ?: return EpgSearchScope(stamp, emptyList())
            // Rows are matched back to catalog channels to pick up the EPG id and provider
            // category, which rows lack; rows without a matching channel are dropped.
            val originals = catalog.channels.associateBy(LiveChannel::id)
            return EpgSearchScope(stamp, rows.mapNotNull { row ->
                val channel = originals[row.id] ?: return@mapNotNull null
                // Channels the parental access declines to present for this connection are left
                // out of the scope.
                if (parental != null && !parental.canPresent(connectionId, ParentalContentRef(CategoryCatalog.Live, row.id.value))) return@mapNotNull null
                EpgSearchChannel(row.id, row.name, channel.epgId, channel.categoryId, row.number, row.logoUrl, row.isFavorite)
            })
        }

        // Recomputes a stamp from current fields and compares by equality, so a change to any
        // stamped part makes the stamp stale.
        override fun isCurrent(stamp: EpgSearchStamp): Boolean = stamp(stamp.connectionId) == stamp
        // Without parental access there is nothing to observe, so an empty flow is returned.
        override val changes: Flow<Unit>
            get() = parental?.changes ?: emptyFlow()
    }

    /**
     * Lists categories ignoring hide and rename preferences: provider categories keep provider
     * order and names, counts come from the unhidden rows, and the All channels count is the
     * filtered catalog size.
     */
    fun originalCategories(connectionId: ConnectionId): List<LiveCategoryRow>? {
        val catalog = activeCatalog ?: return null
        if (requestedId != connectionId) return null
        val rows = buildList {
            add(LiveCategoryRow(allChannelsCategory, "All channels", catalog.channels.size))
            originalCategoryChannels[favoritesCategory]?.let { rows -> add(LiveCategoryRow(favoritesCategory, "Favorites", rows.size)) }
            originalCategoryChannels[recentlyWatchedCategory]?.let { rows -> add(LiveCategoryRow(recentlyWatchedCategory, "Recently watched", rows.size)) }
            catalog.categories.filterNot { it.id in virtualLiveCategories }.forEach { category ->
                add(LiveCategoryRow(category.id, category.name, originalCategoryChannels[category.id].orEmpty().size))
            }
        }
        return rows
    }

    suspend fun loadOriginalCategories(
        connectionId: ConnectionId,
    ): List<LiveCategoryRow>? {
        // Uses loaded data when this connection is current; otherwise loads the catalog again
        // without touching presenter state, and errors from the lookup or load are not caught
        // here.
        originalCategories(connectionId)?.let { return it }
        val profile = repository.findById(connectionId) ?: return null
        val success = (source.load(profile) as? LiveCatalogResult.Success) ?: return null
        // The fallback list has no Favorites or Recently watched entries and reports 0 for each
        // provider category, because channels are not grouped.
        return buildList {
            add(LiveCategoryRow(allChannelsCategory, "All channels", success.catalog.channels.size))
            addAll(
                success.catalog.categories
                    .filterNot { category -> category.id in virtualLiveCategories }
                    .map { category -> LiveCategoryRow(category.id, category.name, 0) },
            )
        }
    }

    fun applyCategoryPreferences(
        connectionId: ConnectionId,
        preferences: CategoryPreferences,
    ): LiveCatalogScreen {
        // Does nothing unless a Loaded screen for this connection is showing and the preferences
        // differ from the ones last applied.
        val current = state as? LiveCatalogScreen.Loaded ?: return state
        val catalog = activeCatalog ?: return state
        if (requestedId != connectionId || current.connectionId != connectionId || preferences == categoryCustomization) {
            return state
        }
        val wasHidden = hiddenCategoryIds
        projectionEpoch += 1
        updateCategoryProjection(catalog, preferences)
        // Rows only need re-filtering when the hidden set changed; renames and reordering affect
        // only the category list that projectLoaded builds.
        if (wasHidden != hiddenCategoryIds) {
            projectChannelRows()
        }
        // Keeps the selected category if it is still shown; projectLoaded falls back to All
        // channels otherwise.
        state = projectLoaded(
            current.connectionName,
            current.summary,
            current.selectedCategoryId,
            current.sessionId,
        )
        return state
    }

    private fun updateCategoryProjection(
        catalog: LiveCatalog,
        preferences: CategoryPreferences,
    ) {
        categoryCustomization = preferences
        // The three virtual ids are passed along with the preferences; the resulting id texts are
        // compared in projectChannelRows.
        hiddenCategoryIds = preferences.hiddenProviderIds(
            allChannelsCategory.value,
            favoritesCategory.value,
            recentlyWatchedCategory.value,
        )
        // Built from the provider categories of the catalog passed in, minus the virtual ids;
        // loaded passes the unfiltered catalog, so parental filtering removes no categories here.
        effectiveProviderCategories = preferences.projectProviderCategories(
            categories =
                catalog.categories
                    .filterNot { category -> category.id in virtualLiveCategories },
            id = { category -> category.id.value },
            name = LiveCategory::name,
            rename = { category, name -> category.copy(name = name) },
        )
    }

    fun applyEpg(values: Map<LiveChannelId, LiveEpgChannelUi>): LiveCatalogScreen {
        val current = state as? LiveCatalogScreen.Loaded ?: return state
        // If the parental session changed since the cache was filled, cached EPG is dropped and
        // the rows are republished without it; the incoming values are ignored for this call.
        val session = parental?.control?.changes?.value
        if (epgParentalSession != session) {
            if (epgByChannelId.isEmpty()) return state
            epgByChannelId.clear()
            return publishEpgRows(current)
        }
        var changed = false
        values.forEach { (channelId, ui) ->
            val id = channelId.value
            // Values for channels not in the filtered catalog are ignored.
            if (!categoryIdsByChannel.containsKey(channelId)) return@forEach
            // Data with neither a now nor a next entry counts as no EPG and removes any cached
            // entry.
            val presentation = ui.takeIf { it.now != null || it.next != null }
            if (epgByChannelId[id] == presentation) return@forEach
            // Entries for channels the parental access will not present are neither stored nor
            // removed.
            if (parental != null && !parental.canPresent(current.connectionId, ParentalContentRef(CategoryCatalog.Live, id))) return@forEach
            if (presentation == null) epgByChannelId.remove(id) else epgByChannelId[id] = presentation
            changed = true
        }
        // Publishes only when at least one entry changed, so identical repeated EPG pushes leave
        // the screen object untouched.
        return if (changed) publishEpgRows(current) else state
    }

    /**
     * Rebuilds both row maps while reusing lists: if categoryChannels is the original map, the
     * updated original is shared; otherwise each list shared with the original gets its updated
     * twin and filtered lists are updated on their own.
     */
    private fun publishEpgRows(current: LiveCatalogScreen.Loaded): LiveCatalogScreen {
        val previousOriginal = originalCategoryChannels
        val updatedOriginal = previousOriginal.mapValues { (_, rows) -> updateEpgRows(rows) }
        originalCategoryChannels = updatedOriginal
        categoryChannels = if (categoryChannels === previousOriginal) updatedOriginal
            else categoryChannels.mapValues { (categoryId, rows) ->
                if (rows === previousOriginal[categoryId]) updatedOriginal.getValue(categoryId) else updateEpgRows(rows)
            }
        // getValue relies on the selected category being a key, which every Loaded screen picks
        // from existing keys; mapValues above keeps all keys.
        val selected = categoryChannels.getValue(current.selectedCategoryId)
        // The screen is copied only when the selected rows changed identity.
        if (selected !== current.channels) state = current.copy(channels = selected)
        return state
    }

    /**
     * Copy-on-write: returns the same list object when no row's EPG differs, which the identity
     * checks in publishEpgRows depend on.
     */
    private fun updateEpgRows(rows: List<LiveChannelRow>): List<LiveChannelRow> {
        var changed: MutableList<LiveChannelRow>? = null
        rows.forEachIndexed { index, row ->
            val epg = epgByChannelId[row.id.value]
            if (row.epg != epg) {
                if (changed == null) changed = rows.toMutableList()
                changed!![index] = row.copy(epg = epg)
            }
        }
        return changed ?: rows
    }

    suspend fun toggleFavorite(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
    ): LivePreferenceUpdate {
        // The chain yields null when no catalog is loaded, and null != false rejects that just
        // like a channel missing from the filtered catalog.
        if (requestedId != connectionId || activeCatalog?.channels?.none { it.id == channelId } != false) {
            return LivePreferenceUpdate.Failure
        }
        val updated = try {
            preferences.toggleFavorite(connectionId, channelId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            return LivePreferenceUpdate.Failure
        }
        return try {
            // isFavorite is read from the returned preferences, not from the old row.
            LivePreferenceUpdate.Success(
                screen = rebuildLoaded(updated),
                isFavorite = updated.favorites.contains(channelId),
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            LivePreferenceUpdate.Failure
        }
    }

    /**
     * Uses the same guard as toggleFavorite but reports failure by returning the unchanged screen.
     */
    suspend fun removeRecentlyWatched(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
    ): LiveCatalogScreen {
        if (requestedId != connectionId || activeCatalog?.channels?.none { it.id == channelId } != false) {
            return state
        }
        val updated = try {
            preferences.removeRecentlyWatched(connectionId, channelId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            return state
        }
        return try {
            rebuildLoaded(updated)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            state
        }
    }

    /**
     * Rereads stored preferences for the current connection and rebuilds the rows; nothing happens
     * until a catalog has loaded.
     */
    suspend fun refreshPreferences(): LiveCatalogScreen {
        val connectionId = requestedId ?: return state
        activeCatalog ?: return state
        val updated = try {
            preferences.get(connectionId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            return state
        }
        return try {
            rebuildLoaded(updated)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            state
        }
    }

    fun cancel() {
        // Bumping generation makes any suspended open or loaded drop its result; requestedId,
        // hidden ids and applied category preferences are kept, so retry can reopen the same
        // connection.
        generation += 1
        originalMaster = null
        activeCatalog = null
        categoryChannels = emptyMap()
        epgByChannelId.clear()
        epgParentalSession = null
        epgIdsByLiveChannel = emptyMap()
        lastFocusedByCategory.clear()
        state = LiveCatalogScreen.Idle
        originalCategoryChannels = emptyMap()
        categoryIdsByChannel = emptyMap()
        effectiveProviderCategories = emptyList()
    }

    /**
     * Re-filters the stored unfiltered result under a fresh parental request without reloading;
     * only a Loaded or Empty screen is re-projected, and errors from begin are not caught here.
     */
    suspend fun refreshParentalProjection(): LiveCatalogScreen {
        val master = originalMaster ?: return state
        val name = when (val current = state) {
            is LiveCatalogScreen.Loaded -> current.connectionName
            is LiveCatalogScreen.Empty -> current.connectionName
            else -> return state
        }
        // Reuses the current generation, so an open or cancel during the suspension discards this
        // projection.
        val token = generation
        return loaded(token, name, master, parental?.begin(CategoryCatalog.Live), onProgress = {})
    }

    private suspend fun loaded(
        token: Int,
        name: String,
        success: LiveCatalogResult.Success,
        parentalRequest: ParentalCatalogAccess.Request?,
        onProgress: (LiveCatalogScreen) -> Unit,
    ): LiveCatalogScreen {
        // The token is rechecked after each suspending call, so a newer open or cancel in between
        // leaves every field untouched.
        if (token != generation) return state
        val connectionId = requestedId ?: throw IllegalArgumentException("Required value was null.")
        val prefs = categoryPreferences.readForCatalog(
            CategoryScope(connectionId, CategoryCatalog.Live),
        )
        if (token != generation) return state
        // Passes the ids of the unfiltered catalog, so parental filtering does not count as a
        // channel being unavailable.
        val loadedPreferences = preferences.removeUnavailable(
            connectionId,
            success.catalog.channels.map { it.id }.toSet(),
        )
        if (token != generation) return state
        // Stored before filtering so later parental refreshes start from the full catalog.
        originalMaster = success
        val protectedCatalog = if (parental == null || parentalRequest == null) {
            success.catalog
        } else {
            parental.live(connectionId, success.catalog, parentalRequest)
        }
        if (token != generation) return state
        val sessionAtStart = parentalRequest?.session
        val sessionAfterProjection = parental?.control?.changes?.value
        // If the parental session changed while filtering, the filtered result belongs to the old
        // session, so no channels are shown instead.
        val catalog = if (sessionAtStart != sessionAfterProjection) {
            protectedCatalog.copy(channels = emptyList())
        } else protectedCatalog
        // The EPG cache is kept only when it was built under the same session.
        if (sessionAtStart != epgParentalSession) epgByChannelId.clear()
        epgParentalSession = sessionAtStart
        activeCatalog = catalog
        epgIdsByLiveChannel = catalog.channels.associate {
            it.id to it.epgId
        }
        categoryIdsByChannel = catalog.channels.associate { it.id to it.categoryId.value }
        // Drops cached EPG for channels no longer in the filtered catalog.
        if (epgByChannelId.isNotEmpty()) epgByChannelId.keys.retainAll(catalog.channels.mapTo(mutableSetOf()) { it.id.value })
        updateCategoryProjection(success.catalog, prefs)
        // Each fresh load selects All channels.
        return publishIfCurrent(
            token,
            buildLoaded(loadedPreferences, name, success.summary, allChannelsCategory, token),
            onProgress,
        )
    }

    /**
     * Keeps name, summary, selected category and session id of a current Loaded screen; from any
     * other screen it falls back to "Connection", counts from the filtered catalog with 0 as the
     * third value, All channels and the current generation.
     */
    private fun rebuildLoaded(updated: LiveChannelPreferences): LiveCatalogScreen {
        val catalog = activeCatalog ?: return state
        val current = state as? LiveCatalogScreen.Loaded
        state = buildLoaded(
            loadedPreferences = updated,
            connectionName = current?.connectionName ?: "Connection",
            summary = current?.summary ?: CatalogLoadSummary(catalog.categories.size, catalog.channels.size, 0),
            preferredCategory = current?.selectedCategoryId ?: allChannelsCategory,
            sessionId = current?.sessionId ?: generation,
        )
        return state
    }

    private fun buildLoaded(
        loadedPreferences: LiveChannelPreferences,
        connectionName: String,
        summary: CatalogLoadSummary,
        preferredCategory: LiveCategoryId,
        sessionId: Int,
    ): LiveCatalogScreen {
        // A session change since the EPG cache was filled clears it before rows copy EPG in.
        val sessionAfterEpg = parental?.control?.changes?.value
        if (epgParentalSession != sessionAfterEpg) epgByChannelId.clear()
        projectionEpoch += 1
        val catalog = activeCatalog ?: throw IllegalArgumentException("Required value was null.")
        val favorites = loadedPreferences.favorites.toSet()
        val recent = loadedPreferences.recent.mapTo(mutableSetOf()) { it.channelId }
        // Each channel's logo is evaluated here, so rows carry only an accepted URL plus
        // diagnostics; hasLogo is true whenever a non-blank value within the length limit was
        // given, even when rejected.
        val all = catalog.channels.map { channel ->
            val logoDecision = evaluateLiveLogoUrl(channel.logoUrl)
            LiveChannelRow(
                id = channel.id,
                name = channel.name,
                number = channel.order,
                hasLogo = logoDecision.diagnostics.hasRawLogo,
                logoUrl = logoDecision.acceptedUrl,
                logoDiagnostics = logoDecision.diagnostics,
                isFavorite = favorites.contains(channel.id),
                epg = epgByChannelId[channel.id.value],
                isRecentlyWatched = recent.contains(channel.id),
            )
        }
        val allById = all.associateBy { it.id }
        val mutableCategories = mutableMapOf<LiveCategoryId, List<LiveChannelRow>>()
        
        // Add virtual categories first
        mutableCategories[allChannelsCategory] = all
        // Favorites keep the order of the stored list; ids missing from the catalog are skipped,
        // and an empty result adds no category.
        val favoritesRows = loadedPreferences.favorites.mapNotNull { allById[it] }
        if (favoritesRows.isNotEmpty()) {
            mutableCategories[favoritesCategory] = favoritesRows
        }
        // Recents are sorted by RecentLiveChannelOrder before lookup; as with favorites, an empty
        // result adds no category.
        val recentRows = loadedPreferences.recent
            .sortedWith(RecentLiveChannelOrder())
            .mapNotNull { allById[it.channelId] }
        if (recentRows.isNotEmpty()) {
            mutableCategories[recentlyWatchedCategory] = recentRows
        }

        // Fill provider categories if not already present
        val grouped = catalog.channels.zip(all).groupBy({ it.first.categoryId }, { it.second })
        // Only categories listed in the catalog get an entry, possibly empty; channels of unlisted
        // categories appear only in the virtual categories, and a provider id equal to a virtual
        // id keeps the virtual rows.
        catalog.categories.forEach { category ->
            if (!mutableCategories.containsKey(category.id)) {
                mutableCategories[category.id] = grouped[category.id].orEmpty()
            }
        }

        originalCategoryChannels = mutableCategories
        projectChannelRows()
        // Forgets focus for categories that vanished or no longer contain the remembered channel.
        lastFocusedByCategory.entries.removeAll { (categoryId, channelId) ->
            mutableCategories[categoryId]?.none { it.id == channelId } != false
        }
        return projectLoaded(connectionName, summary, preferredCategory, sessionId)
    }

    /**
     * Sharing the original map when nothing is hidden lets publishEpgRows update both maps in one
     * pass.
     */
    private fun projectChannelRows() {
        if (hiddenCategoryIds.isEmpty()) {
            categoryChannels = originalCategoryChannels
            return
        }
        val projected = mutableMapOf<LiveCategoryId, List<LiveChannelRow>>()
        originalCategoryChannels.forEach { (categoryId, rows) ->
            when {
                // Favorites are kept whole even when a favorite belongs to a hidden category.
                categoryId == favoritesCategory -> projected[categoryId] = rows
                // All channels and Recently watched drop channels of hidden categories, while a
                // channel with no known category stays; with "sports" hidden, A in sports and B in
                // news, All channels becomes [B] and the sports entry is absent.
                categoryId == allChannelsCategory || categoryId == recentlyWatchedCategory -> {
                    val available = rows.filter { row ->
                        categoryIdsByChannel[row.id]?.let { it !in hiddenCategoryIds } ?: true
                    }
                    // All channels stays present even when empty, because projectLoaded reads it
                    // with getValue; an empty Recently watched is dropped.
                    if (categoryId == allChannelsCategory || available.isNotEmpty()) {
                        projected[categoryId] = available
                    }
                }
                // Provider categories are kept only when their id text is not hidden.
                categoryId.value !in hiddenCategoryIds -> projected[categoryId] = rows
            }
        }
        categoryChannels = projected
    }

    private fun projectLoaded(
        connectionName: String,
        summary: CatalogLoadSummary,
        preferredCategory: LiveCategoryId,
        sessionId: Int,
    ): LiveCatalogScreen {
        // Emptiness is judged on the unfiltered result, so a catalog whose channels were all
        // removed by parental filtering still gives a Loaded screen with empty rows.
        val catalog = originalMaster?.catalog
        if (catalog == null || catalog.channels.isEmpty()) {
            return LiveCatalogScreen.Empty(connectionName)
        }

        // Order is All channels, Favorites, Recently watched, then provider categories in
        // projected order; a provider category without rows in categoryChannels is listed with 0.
        val categories = mutableListOf<LiveCategoryRow>()
        categories += LiveCategoryRow(allChannelsCategory, "All channels", categoryChannels.getValue(allChannelsCategory).size)
        categoryChannels[favoritesCategory]?.let {
            categories += LiveCategoryRow(favoritesCategory, "Favorites", it.size)
        }
        categoryChannels[recentlyWatchedCategory]?.let {
            categories += LiveCategoryRow(recentlyWatchedCategory, "Recently watched", it.size)
        }
        effectiveProviderCategories.forEach { category ->
            val rows = categoryChannels[category.id].orEmpty()
            categories += LiveCategoryRow(category.id, category.name, rows.size)
        }

        // Falls back to All channels when the preferred category is hidden or gone.
        val selected = preferredCategory.takeIf { categoryChannels.containsKey(it) } ?: allChannelsCategory
        val rows = categoryChannels.getValue(selected)
        val focused = lastFocusedByCategory[selected]
        return LiveCatalogScreen.Loaded(
            connectionId = requestedId ?: throw IllegalArgumentException("Required value was null."),
            connectionName = connectionName,
            categories = categories,
            selectedCategoryId = selected,
            channels = rows,
            summary = summary,
            lastFocusedChannelId = focused?.takeIf { id -> rows.any { it.id == id } },
            sessionId = sessionId,
        )
    }

    private fun publishIfCurrent(
        token: Int,
        next: LiveCatalogScreen,
        progress: (LiveCatalogScreen) -> Unit,
    ): LiveCatalogScreen {
        // A stale token leaves state and progress untouched and returns the current screen.
        if (token != generation) return state
        state = next
        progress(next)
        return state
    }

    /**
     * HTTP and malformed-response errors share the MALFORMED message.
     */
    private fun LiveCatalogError.uiError(): LiveCatalogUiError = when (this) {
        LiveCatalogError.HTTP,
        LiveCatalogError.MALFORMED_RESPONSE,
            -> LiveCatalogUiError.MALFORMED
        LiveCatalogError.TIMEOUT -> LiveCatalogUiError.TIMEOUT
        LiveCatalogError.NETWORK -> LiveCatalogUiError.NETWORK
        LiveCatalogError.TLS -> LiveCatalogUiError.TLS
        LiveCatalogError.INVALID_PLAYLIST -> LiveCatalogUiError.INVALID_PLAYLIST
        LiveCatalogError.LIMIT_EXCEEDED -> LiveCatalogUiError.LIMIT
    }
}
