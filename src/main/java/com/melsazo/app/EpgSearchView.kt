package com.melsazo.app

/** View states of the EPG search screen. */
enum class EpgSearchView {
    /**
     * One value describes the whole screen, so these states never overlap.
     */
    Empty, Typing, Searching, Results, NoResults, NoGuide, TooShort, Locked, Error
}
