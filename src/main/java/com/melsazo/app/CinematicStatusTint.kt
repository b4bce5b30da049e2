/*
 * Four status tints; declaration order fixes ordinals Muted 0 through OnFocus 3.
 */
package com.melsazo.app

internal enum class CinematicStatusTint {
    Muted,
    Progress,
    Complete,
    OnFocus,
}
