package com.melsazo.app

/** Focus zones of the TV Home screen. */
enum class HomeFocusZone {
    Header,
    TrialBanner,
    UpdateBanner,
    Shortcuts,
    ContinueWatching,
    RecentlyWatched,
}
