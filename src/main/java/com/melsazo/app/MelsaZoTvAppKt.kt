package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.settings.ForgeSettingsSectionId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the id as plain text. A missing id gives null, not an empty string.
 */
private fun liveChannelIdText(
    state: MutableState<LiveChannelId?>
): String? {
    return state.value?.value
}

fun setLiveChannelIdText(
    state: MutableState<LiveChannelId?>,
    value: String?
) {
    // Null clears the selection. Any other string, including an empty one, is wrapped as a
    // LiveChannelId without any checks.
    state.value = value?.let(::LiveChannelId)
}

private fun liveEpgSnapshot(
    state: MutableState<LiveEpgSnapshot>
): LiveEpgSnapshot {
    return state.value
}

private fun jobHolderA(
    state: MutableState<Job?>
): Job? {
    return state.value
}

private fun liveTvCatalogSnapshot(
    state: MutableState<LiveTvCatalogSnapshot>
): LiveTvCatalogSnapshot {
    return state.value
}

fun playbackScreen(
    state: MutableState<PlaybackScreen>
): PlaybackScreen {
    return state.value
}

fun jobHolderB(
    state: MutableState<Job?>
): Job? {
    return state.value
}

private fun liveTvPlaybackMode(
    state: MutableState<LiveTvPlaybackMode>
): LiveTvPlaybackMode {
    return state.value
}

private fun vodPlaybackScreen(
    state: MutableState<VodPlaybackScreen>
): VodPlaybackScreen {
    return state.value
}

private fun jobHolderC(
    state: MutableState<Job?>
): Job? {
    return state.value
}

fun seriesPlaybackScreen(
    state: MutableState<SeriesPlaybackScreen>
): SeriesPlaybackScreen {
    return state.value
}

private fun jobHolderD(
    state: MutableState<Job?>
): Job? {
    return state.value
}

fun liveGuideUiState(
    state: MutableState<LiveGuideUiState>
): LiveGuideUiState {
    return state.value
}

fun moviesScreen(
    state: MutableState<MoviesScreen>
): MoviesScreen {
    return state.value
}

private fun jobHolderE(
    state: MutableState<Job?>
): Job? {
    return state.value
}

private fun intCounterA(
    state: MutableIntState
): Int {
    return state.intValue
}

private fun connectionScreen(
    state: MutableState<ConnectionScreen>
): ConnectionScreen {
    return state.value
}

fun liveCatalogScreen(
    state: MutableState<LiveCatalogScreen>
): LiveCatalogScreen {
    return state.value
}

fun seriesScreen(
    state: MutableState<SeriesScreen>
): SeriesScreen {
    return state.value
}

private fun jobHolderF(
    state: MutableState<Job?>
): Job? {
    return state.value
}

private fun intCounterB(
    state: MutableIntState
): Int {
    return state.intValue
}

fun seriesDetailsScreen(
    state: MutableState<SeriesDetailsScreen>
): SeriesDetailsScreen {
    return state.value
}

private fun jobHolderG(
    state: MutableState<Job?>
): Job? {
    return state.value
}

fun intCounterC(
    state: MutableIntState
): Int {
    return state.intValue
}

private fun seriesCatalogSnapshot(
    state: MutableState<SeriesCatalogSnapshot>
): SeriesCatalogSnapshot {
    return state.value
}

private fun seriesDetailsSnapshot(
    state: MutableState<SeriesDetailsSnapshot>
): SeriesDetailsSnapshot {
    return state.value
}

private fun vodMovieDetailsScreen(
    state: MutableState<VodMovieDetailsScreen>
): VodMovieDetailsScreen {
    return state.value
}

private fun jobHolderH(
    state: MutableState<Job?>
): Job? {
    return state.value
}

fun intCounterD(
    state: MutableIntState
): Int {
    return state.intValue
}

private fun moviesCatalogSnapshot(
    state: MutableState<MoviesCatalogSnapshot>
): MoviesCatalogSnapshot {
    return state.value
}

private fun guideScrollSnapshot(
    state: MutableState<GuideScrollSnapshot>
): GuideScrollSnapshot {
    return state.value
}

private fun flagA(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

private fun setFlagA(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun epgSearchMemory(
    state: MutableState<EpgSearchMemory>
): EpgSearchMemory {
    return state.value
}

private fun jobHolderI(
    state: MutableState<Job?>
): Job? {
    return state.value
}

private fun intCounterE(
    state: MutableIntState
): Int {
    return state.intValue
}

fun homeState(
    state: MutableState<HomeState>
): HomeState {
    return state.value
}

private fun flagB(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

fun setFlagB(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

fun homeStateLatest(
    state: MutableState<HomeState>
): HomeState {
    return state.value
}

private fun jobHolderJ(
    state: MutableState<Job?>
): Job? {
    return state.value
}

fun flagC(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

fun setFlagC(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

fun flagD(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

private fun setFlagD(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun categoryManagementRoute(
    state: MutableState<ForgeCategoryManagementRoute>
): ForgeCategoryManagementRoute {
    return state.value
}

private fun categoryPair(
    state: MutableState<Pair<CategoryCatalog, String>?>
): Pair<CategoryCatalog, String>? {
    return state.value
}

private fun flagE(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

private fun setFlagE(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

fun collectionsRoute(
    state: MutableState<ForgeCollectionsRoute>
): ForgeCollectionsRoute {
    return state.value
}

private fun collectionsLiveCache(
    state: MutableState<ForgeCollectionsLiveCache?>
): ForgeCollectionsLiveCache? {
    return state.value
}

private fun flagF(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

private fun setFlagF(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

fun collectionTargetPair(
    state: MutableState<Pair<ConnectionId, ForgeCollectionTarget>?>
): Pair<ConnectionId, ForgeCollectionTarget>? {
    return state.value
}

private fun stringHolder(
    state: MutableState<String>
): String {
    return state.value
}

private fun settingsSectionId(
    state: MutableState<ForgeSettingsSectionId>
): ForgeSettingsSectionId {
    return state.value
}

private fun flagG(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

private fun setFlagG(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

fun flagH(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

fun setFlagH(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

fun flagI(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

fun setFlagI(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun flagJ(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

private fun setFlagJ(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun homeTvSnapshot(
    state: MutableState<HomeTvSnapshot?>
): HomeTvSnapshot? {
    return state.value
}

fun jobHolderK(
    state: MutableState<Job?>
): Job? {
    return state.value
}

private fun intCounterF(
    state: MutableIntState
): Int {
    return state.intValue
}

fun intCounterG(
    state: MutableIntState
): Int {
    return state.intValue
}

private fun flagK(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

fun setFlagK(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun connectionIdText(
    state: MutableState<ConnectionId?>
): String? {
    return state.value?.value
}

fun setConnectionIdText(
    state: MutableState<ConnectionId?>,
    value: String?
) {
    // Null clears the stored id. Any non-null string is wrapped as a ConnectionId as it stands,
    // with no trimming or validation.
    state.value = value?.let(::ConnectionId)
}

private fun flagL(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

fun setFlagL(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun connectionIdTextB(
    state: MutableState<ConnectionId?>
): String? {
    return state.value?.value
}

private fun setConnectionIdTextB(
    state: MutableState<ConnectionId?>,
    value: String?
) {
    // Same rule as setConnectionIdText, applied to a separate state holder.
    state.value = value?.let(::ConnectionId)
}

private fun detailsOriginA(
    state: MutableState<DetailsOrigin>
): DetailsOrigin {
    return state.value
}

private fun detailsOriginB(
    state: MutableState<DetailsOrigin>
): DetailsOrigin {
    return state.value
}

private fun connectionIdTextC(
    state: MutableState<ConnectionId?>
): String? {
    return state.value?.value
}

private fun setConnectionIdTextC(
    state: MutableState<ConnectionId?>,
    value: String?
) {
    state.value = value?.let(::ConnectionId)
}

private fun connectionIdTextD(
    state: MutableState<ConnectionId?>
): String? {
    return state.value?.value
}

private fun setConnectionIdTextD(
    state: MutableState<ConnectionId?>,
    value: String?
) {
    // Same rule as setConnectionIdText, applied to a separate state holder.
    state.value = value?.let(::ConnectionId)
}

/**
 * Runs one local write in the background. The failures counter holds the number of failed writes
 * since the last success.
 */
fun writeLocalState(
    scope: CoroutineScope,
    failures: MutableIntState,
    persist: suspend () -> Unit
) {
    scope.launch {
        // The when lists both LocalWriteResult cases with no else branch, so every result updates
        // the counter.
        when (persistLocalAction(persist)) {
            // A success resets the count. For example, Failed, Failed, Saved gives 1, 2, then 0.
            LocalWriteResult.Saved -> failures.intValue = 0
            // Failures add up with no upper limit. The count only returns to zero after a later
            // successful write.
            LocalWriteResult.Failed -> failures.intValue += 1
        }
    }
}

/**
 * Restarts the home refresh. Only the newest call may write to target: each call takes a new
 * generation number, and a result is kept only if no later call has happened before it finishes.
 */
fun refreshHome(
    scope: CoroutineScope,
    generation: MutableIntState,
    job: MutableState<Job?>,
    presenter: HomePresenter,
    target: MutableState<HomeState>
) {
    // The generation is bumped before the old job is cancelled and the new one launched. Any
    // result still in flight then fails the check below, even if it ignores cancellation.
    generation.intValue += 1
    // Each launch keeps its own number to compare with the shared counter at the end. For example,
    // if calls 3 and 4 overlap, a late result from call 3 sees 3 != 4 and is dropped.
    val request = generation.intValue
    // Cancelling stops work that is no longer wanted. The generation check, not this cancel, is
    // what keeps stale results from being published.
    job.value?.cancel()
    job.value = scope.launch {
        // The state is built on the Default dispatcher, off the scope's own thread. The write to
        // target below runs back in the launched coroutine's context.
        val next = withContext(Dispatchers.Default) {
            nextHomeState(presenter)
        }
        // Only the latest refresh request may publish its result.
        if (request == generation.intValue) {
            target.value = next
        }
    }
}

/**
 * Sets preserve and then starts a normal home refresh. The flag is never reset here, so whatever
 * reads it must clear it.
 */
fun returnToHome(
    preserve: MutableState<Boolean>,
    scope: CoroutineScope,
    generation: MutableIntState,
    job: MutableState<Job?>,
    presenter: HomePresenter,
    target: MutableState<HomeState>
) {
    // The flag is set before the refresh launches, so it already holds true while the refresh is
    // running.
    preserve.value = true
    refreshHome(scope, generation, job, presenter, target)
}

private fun flagM(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}
