package com.melsazo.app

/**
 * Scope tab — which subset of the lineup the panel lists.
 */
enum class ZapScopeTab { All, Favorites, Category }
