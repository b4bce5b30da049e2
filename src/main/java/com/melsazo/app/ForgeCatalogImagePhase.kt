package com.melsazo.app

/**
 * Load phase of a poster: no URL at all, loading, drawn, or failed.
 */
enum class ForgeCatalogImagePhase {
    Loading,
    Ready,
    Failed,
    Missing,
}
