package com.melsazo.app.shared.epg.search

/** A specific searchable text field. */
enum class EpgSearchField { TITLE, SUBTITLE, SYNOPSIS, CHANNEL_NAME }
