/*
 * Describes one entry in a cinematic menu: its label, its click handler, an optional icon drawn in
 * a given colour, status text, and selection and stay-open flags.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ForgeCinematicMenuAction(
    val label: String,
    val onClick: () -> Unit,
    val icon: (@Composable (androidx.compose.ui.graphics.Color) -> Unit)? = null,
    val status: String? = null,
    val statusColor: Color = ForgeCinematicColors.accent,
    val selected: Boolean = false,
    val keepOpen: Boolean = false,
)
