package com.melsazo.app

/** Remote key actions mapped to guide time and page movement. */
enum class GuideShortcut {
    /**
     * Media rewind (89) maps here; fast forward (90) maps to LaterTime.
     */
    EarlierTime,
    LaterTime,
    PreviousPage,
    NextPage
}
