package com.melsazo.app

/** Composite of the name and EPG components for full-row config. */
data class ForgeLiveRowModel(
    val name: ForgeLiveName,
    val epg: ForgeLiveEpg?
)
