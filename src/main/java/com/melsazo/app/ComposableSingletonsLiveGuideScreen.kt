/*
 * Holds prebuilt composable lambdas for the live guide: each icon lambda takes its tint from the
 * caller and passes it to a glyph with a fixed size or chevron direction, and guideHeader stacks
 * two localized text lines in a start-aligned column spaced 2 dp apart.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import java.util.Locale

internal object ComposableSingletonsLiveGuideScreen {
    val nowGlyphIcon: @Composable (Color) -> Unit = { ForgeGuideNowGlyph(tint = it) }
    val searchIcon: @Composable (Color) -> Unit = { ForgeGlyphSearch(tint = it, size = 12.dp) }
    /**
     * Draws the same left-pointing chevron as leftChevronIcon; only rightChevronIcon passes
     * pointsLeft = false.
     */
    val headerChevronIcon: @Composable (Color) -> Unit = { ForgeGuideChevron(tint = it, pointsLeft = true) }
    val refreshIcon: @Composable (Color) -> Unit = { ForgeGlyphRefresh(tint = it, size = 12.dp) }
    val leftChevronIcon: @Composable (Color) -> Unit = { ForgeGuideChevron(tint = it, pointsLeft = true) }
    val rightChevronIcon: @Composable (Color) -> Unit = { ForgeGuideChevron(tint = it, pointsLeft = false) }
    val guideHeader: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Uppercasing with Locale.ROOT keeps the result the same on every device locale, so a
            // Turkish locale, for example, does not turn "i" into a dotted capital "İ".
            Text(stringResource(R.string.guide_title).uppercase(Locale.ROOT), style = ForgeCinematicType.eyebrow)
            Text(stringResource(R.string.guide_choose_category), style = ForgeCinematicType.titleL)
        }
    }
}
