package com.melsazo.app

import android.view.KeyEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Pill-shaped banner shown while a collection tile is being moved: the
 * tile's label plus its current position out of the total.
 */
@Composable
fun ForgeCollectionMoveBanner(
    label: String,
    position: Int,
    total: Int,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(ForgeCinematicColors.accentSoft)
            .padding(horizontal = 18.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ForgeGlyphMove(ForgeCinematicColors.accent)
        Spacer(Modifier.width(10.dp))
        // weight(1f, fill = false) lets a long label shrink and ellipsize so the position text
        // stays visible, without stretching a short one.
        Text(
            label,
            style = ForgeCinematicType.titleM.copy(
                color = ForgeCinematicColors.accent,
                fontSize = 15.sp
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false)
        )
        Spacer(Modifier.width(14.dp))
        Text(
            stringResource(R.string.collections_move_position, position, total),
            style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
            maxLines = 1
        )
    }
}

/**
 * Maps a D-pad keydown to a grid index delta, or null for any key that is
 * not horizontal/vertical directional navigation.
 */
internal fun ComposeKeyEvent.forgeGridDelta(columns: Int): Int? {
    // Only key-down counts, so a held D-pad key moves once per auto-repeat and the release never
    // moves twice.
    if (nativeKeyEvent.action != KeyEvent.ACTION_DOWN) return null
    return when (nativeKeyEvent.keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> -1
        KeyEvent.KEYCODE_DPAD_RIGHT -> 1
        // The delta is not clamped, so the caller must bounds-check the new index. With 4 columns,
        // index 2 plus UP gives -2.
        KeyEvent.KEYCODE_DPAD_UP -> -columns
        KeyEvent.KEYCODE_DPAD_DOWN -> columns
        else -> null
    }
}

/**
 * Matches on release, so one press fires once. The down half is left to other handlers.
 */
internal fun ComposeKeyEvent.forgeIsCenterUp(): Boolean =
    (nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER ||
        nativeKeyEvent.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
        nativeKeyEvent.action == KeyEvent.ACTION_UP

/**
 * True for both down and up, so a caller acting on this alone runs twice per press.
 */
internal fun ComposeKeyEvent.forgeIsBack(): Boolean = nativeKeyEvent.keyCode == KeyEvent.KEYCODE_BACK

/**
 * Consumes KEYCODE_MENU key events and calls [onMenu] when the menu key is
 * released; all other keys pass through.
 */
internal fun Modifier.forgeMenuKey(onMenu: () -> Unit): Modifier =
    onPreviewKeyEvent { event: ComposeKeyEvent ->
        val key = event.nativeKeyEvent
        // Both halves of a menu press are consumed, so nothing under this modifier ever sees
        // KEYCODE_MENU.
        if (key.keyCode != KeyEvent.KEYCODE_MENU) return@onPreviewKeyEvent false
        if (key.action == KeyEvent.ACTION_UP) onMenu()
        true
    }

/**
 * Vector glyphs drawn with Compose primitives: 2 px round strokes on
 * 16 dp canvases by default.
 */
@Composable fun ForgeGlyphPlus(tint: Color, size: Dp = 16.dp) {
    Canvas(Modifier.size(size)) {
        val s = 2.dp.toPx()
        // The 0.18–0.82 span leaves room for the round caps. At 16 dp the ends sit 2.88 dp in, and
        // each cap adds 1 dp.
        val cx = this.size.width * 0.5f
        // vertical
        drawLine(tint, Offset(cx, this.size.height * 0.18f), Offset(cx, this.size.height * 0.82f), s, StrokeCap.Round)
        val cy = this.size.height * 0.5f
        // horizontal
        drawLine(tint, Offset(this.size.width * 0.18f, cy), Offset(this.size.width * 0.82f, cy), s, StrokeCap.Round)
    }
}

/** Outlined circle with a horizontal stroke through its middle. */
@Composable fun ForgeGlyphMinus(tint: Color, size: Dp = 16.dp) {
    Canvas(Modifier.size(size)) {
        val s = 2.dp.toPx()
        val w = this.size.width
        val cy = this.size.height * 0.5f
        // The radius is 0.4 of the width. At 16 dp the outer edge is 6.4 + 0.8 = 7.2 dp from the
        // centre, inside the 8 dp half-width.
        drawCircle(tint, w * 0.4f, style = Stroke(1.6.dp.toPx()))
        drawLine(tint, Offset(w * 0.32f, cy), Offset(w * 0.68f, cy), s, StrokeCap.Round)
    }
}
