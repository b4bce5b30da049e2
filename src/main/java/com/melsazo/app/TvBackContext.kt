/*
 * Holds a snapshot of which TV screens and overlays are open, from which one Back target is
 * chosen. isEnabled turns each TvBackTarget into a condition over these flags, and an open
 * category organizer overrides all of them. activeTarget returns the last enabled entry in
 * TvBackTarget's declaration order, so entry order acts as priority. Many conditions repeat the
 * flags of covering surfaces, so that a page hidden behind another one cannot take Back.
 */
package com.melsazo.app

/**
 * The defaulted flags let callers that don't track the rail, settings, the exit prompt, the
 * organizer or Collections build a context in which those targets stay disabled.
 */
internal data class TvBackContext(
    val vodPlaybackOpen: Boolean,
    val seriesPlaybackOpen: Boolean,
    val livePlayerOpen: Boolean,
    val liveFullscreen: Boolean,
    val guideOpen: Boolean,
    val movieDetailsOpen: Boolean,
    val seriesDetailsOpen: Boolean,
    val moviesOpen: Boolean,
    val seriesOpen: Boolean,
    val liveOpen: Boolean,
    val homeVisible: Boolean,
    val connectionsLoading: Boolean,
    val connectionsListOrEmpty: Boolean,
    val railFocused: Boolean = false,
    val settingsOpen: Boolean = false,
    val exitConfirmEnabled: Boolean = false,
    /** Full-screen category organizer replaces the active page and must own Back. */
    val categoryManagerOpen: Boolean = false,
    /** The Collections destination replaces the active page. */
    val collectionsOpen: Boolean = false,
    /** A collection detail is shown inside the Collections destination. */
    val collectionDetailOpen: Boolean = false,
) {
    /**
     * This is true only when the live, series and VOD players are all closed. The details pages
     * and Collections stay disabled behind any of the three.
     */
    private val noOnDemandPlayback: Boolean
        get() = !livePlayerOpen && !seriesPlaybackOpen && !vodPlaybackOpen

    // Collections owns Back only when no playback, page, guide, detail or settings surface
    // covers it.
    private val collectionsUncovered: Boolean
        get() =
            collectionsOpen &&
                noOnDemandPlayback &&
                !liveOpen &&
                !moviesOpen &&
                !seriesOpen &&
                !guideOpen &&
                !movieDetailsOpen &&
                !seriesDetailsOpen &&
                !settingsOpen

    fun isEnabled(target: TvBackTarget): Boolean =
        if (categoryManagerOpen) {
            target == TvBackTarget.CategoryManager
        } else
            when (target) {
                // Only reached while the organizer is closed.
                TvBackTarget.CategoryManager -> false
                TvBackTarget.VodPlayback -> vodPlaybackOpen
                TvBackTarget.SeriesPlayback -> seriesPlaybackOpen
                // Both flags are required, so a fullscreen flag left set after the live player
                // closes enables nothing.
                TvBackTarget.LiveFullscreen -> livePlayerOpen && liveFullscreen
                // Fullscreen live hides the guide from Back even when guideOpen is true.
                TvBackTarget.Guide -> !liveFullscreen && guideOpen
                TvBackTarget.Settings -> settingsOpen
                // This needs the feature flag and a visible home with every page, player, guide,
                // detail and settings surface closed.
                TvBackTarget.ExitConfirm ->
                    exitConfirmEnabled &&
                        homeVisible &&
                        !settingsOpen &&
                        !liveOpen &&
                        !moviesOpen &&
                        !seriesOpen &&
                        !guideOpen &&
                        !movieDetailsOpen &&
                        !seriesDetailsOpen &&
                        !livePlayerOpen &&
                        !vodPlaybackOpen &&
                        !seriesPlaybackOpen &&
                        // A visible Collections page also keeps the exit prompt away.
                        !collectionsOpen
                // Focus alone is not enough; railDestination must also give a destination for this
                // same snapshot.
                TvBackTarget.Rail -> railFocused && railDestination(this) != null
                TvBackTarget.MovieDetails -> noOnDemandPlayback && movieDetailsOpen
                // When both details pages are flagged, movie details wins and this stays off.
                TvBackTarget.SeriesDetails ->
                    noOnDemandPlayback && !movieDetailsOpen && seriesDetailsOpen
                // VOD or series playback does not disable Movies here; only the live player, the
                // guide and movie details do.
                TvBackTarget.Movies ->
                    !livePlayerOpen && !guideOpen && !movieDetailsOpen && moviesOpen
                TvBackTarget.Series ->
                    !livePlayerOpen &&
                        !guideOpen &&
                        !movieDetailsOpen &&
                        !moviesOpen &&
                        !seriesDetailsOpen &&
                        seriesOpen
                // The open detail takes Back before the Collections list behind it.
                TvBackTarget.Collections -> collectionsUncovered && !collectionDetailOpen
                // Example: with Collections and a detail open and nothing covering them,
                // CollectionDetail is true and Collections is false, so one Back closes the detail
                // first.
                TvBackTarget.CollectionDetail -> collectionsUncovered && collectionDetailOpen
                TvBackTarget.Live ->
                    !liveFullscreen && !guideOpen && liveOpen
                // Example: with home hidden, no page or settings open, and the list or empty state
                // showing, this is true. If any page is open, that page handles Back instead.
                TvBackTarget.ConnectionsToHome ->
                    !homeVisible &&
                        !collectionsOpen &&
                        !liveOpen &&
                        !moviesOpen &&
                        !seriesOpen &&
                        !settingsOpen &&
                        connectionsListOrEmpty
                // This is on only after loading ends with neither a list nor an empty state shown.
                // For example, loading=false and listOrEmpty=false, with settings and live closed,
                // gives true.
                TvBackTarget.ConnectionsRecovery ->
                    !settingsOpen &&
                        !liveOpen &&
                        !connectionsLoading &&
                        !connectionsListOrEmpty
            }

    /** Topmost enabled rung, or null when nothing registered captures Back. */
    fun activeTarget(): TvBackTarget? =
        TvBackTarget.entries.lastOrNull(::isEnabled)
}
