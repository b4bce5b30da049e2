package com.melsazo.app.shared.epg.search

/** The default page size. */
const val EPG_SEARCH_PAGE_SIZE = 25

/** Hard ceiling on total results a single search may surface. */
const val EPG_SEARCH_MAX_RESULTS = 500

/** Hard ceiling on how many results ONE page may carry. */
const val EPG_SEARCH_MAX_PAGE_SIZE = 50

/** Per-field length caps. */
const val EPG_SEARCH_MAX_TITLE_CHARS = 160
/**
 * Subtitle shares the title's 160-char cap; the synopsis cap is double that, 320.
 */
const val EPG_SEARCH_MAX_SUBTITLE_CHARS = 160
const val EPG_SEARCH_MAX_SYNOPSIS_CHARS = 320

/** Programme id built from its start, stop and title. */
fun epgSearchProgrammeId(startMillis: Long, stopMillis: Long, title: String): String =
    "$startMillis:$stopMillis:$title"
