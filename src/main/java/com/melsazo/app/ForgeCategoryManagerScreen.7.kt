package com.melsazo.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text

@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun HintBar(moving: Boolean, feedback: String?, strings: ManagerStrings) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Feedback echo
        if (feedback != null) {
            ForgeGlyphCheck(ForgeCinematicColors.success, size = 14.dp)
            Spacer(Modifier.width(8.dp))
            // The weight plus single line and ellipsis make long feedback truncate instead of
            // pushing the hints out of the 28dp bar.
            Text(
                feedback,
                style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            // Taking the same weight as the feedback text keeps the hint group pinned to the right
            // edge, so hints don't shift when feedback appears or clears.
            Spacer(Modifier.weight(1f))
        }

        // While moving, the bar shows only move, confirm and cancel keys, and every hint is drawn
        // in the accent colour.
        val hints = when {
            moving -> listOf("▲▼" to strings.hintMove, "OK" to strings.hintConfirm, strings.keyBack to strings.hintCancel)
            else -> listOf("OK" to strings.hintActions, "◀" to strings.hintFilters, strings.keyBack to strings.hintExit)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            hints.forEach { (key, label) -> KeyHint(key, label, highlight = moving) }
        }
    }
}

@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun KeyHint(key: String, label: String, highlight: Boolean) {
    val col = if (highlight) ForgeCinematicColors.accent else ForgeCinematicColors.text2
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The key badge's outline reuses the label colour at half alpha, so it follows the
        // highlight state.
        Text(
            key,
            style = ForgeCinematicType.tag.copy(color = col, fontSize = 10.sp),
            modifier = Modifier
                .border(1.dp, col.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp, vertical = 1.dp),
            maxLines = 1,
        )
        Spacer(Modifier.width(6.dp))
        Text(label, style = ForgeCinematicType.caption.copy(color = col), maxLines = 1)
    }
}
