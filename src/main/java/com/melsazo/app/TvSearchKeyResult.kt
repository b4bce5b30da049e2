/*
 * Lists four search key results: Ignore, Consume, Activate and ExitEditing.
 */
package com.melsazo.app

internal enum class TvSearchKeyResult { Ignore, Consume, Activate, ExitEditing }
