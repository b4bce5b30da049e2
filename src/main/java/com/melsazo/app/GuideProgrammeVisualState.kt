/*
 * Three visual states for a guide programme: past, current and future.
 */
package com.melsazo.app

internal enum class GuideProgrammeVisualState {
    Past,
    Current,
    Future,
}
