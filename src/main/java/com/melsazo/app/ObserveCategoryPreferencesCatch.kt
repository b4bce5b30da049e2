package com.melsazo.app

import com.melsazo.app.shared.preferences.category.CategoryPreferences

import kotlinx.coroutines.flow.FlowCollector

// Errors from the preference flow are ignored.
private suspend fun FlowCollector<CategoryPreferences>.observeCategoryPreferencesCatch(
    @Suppress("UNUSED_PARAMETER") e: Throwable,
) {}
