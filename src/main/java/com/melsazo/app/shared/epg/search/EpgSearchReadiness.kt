package com.melsazo.app.shared.epg.search

/** Local availability of usable stored EPG data. */
enum class EpgSearchReadiness {
    READY,
    /**
     * No usable stored guide data exists locally.
     */
    NO_CACHE,
}
