package com.melsazo.app

/** Shape-only: no normalization or detection logic. Caller-provided. */
data class ForgeLiveName(
    val name: String,
    val quality: List<String>
)
