/*
 * Lists three search modes; TvSearchState uses Browse as its default.
 */
package com.melsazo.app

internal enum class TvSearchMode { Browse, EditingPending, EditingActive }
