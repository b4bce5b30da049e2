package com.melsazo.app

/** Shape-only: no progress logic. */
data class ForgeLiveEpg(
    val now: ForgeLiveNow,
    val next: ForgeLiveNext?
)
