/*
 * Enumerates guide states: unconfigured, uncached, loading, syncing, fresh, stale or failed.
 */
package com.melsazo.app.shared.epg

enum class LiveEpgState { NOT_CONFIGURED, NO_CACHE, LOADING_CACHE, SYNCING, FRESH, STALE, FAILURE_WITHOUT_CACHE }
