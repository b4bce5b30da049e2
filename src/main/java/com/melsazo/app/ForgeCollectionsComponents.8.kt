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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

@Composable
fun rememberCollectionFeedback(): ForgeCollectionFeedback {
    // Remembering keeps one feedback holder across recompositions; a fresh one each time would
    // lose its message and generation.
    val feedback = remember { ForgeCollectionFeedback() }
    // Each new generation restarts the timer; a shown message is cleared after three seconds.
    LaunchedEffect(feedback.generation) {
        // The effect also runs on first composition, when no message is shown yet, so nothing is
        // scheduled then. A newer generation cancels the pending delay, so an older timer never
        // clears a newer message.
        if (feedback.message != null) {
            delay(3_000)
            feedback.clear()
        }
    }
    return feedback
}

@Composable
fun ForgeCollectionHintBar(
    feedback: String?,
    hints: List<Pair<String, String>>,
    highlight: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(28.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (feedback != null) {
            ForgeGlyphCheck(
                color = ForgeCinematicColors.success,
                size = 14.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = feedback,
                style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        } else {
            // With no feedback, this weighted spacer pushes the hints to the end. With feedback,
            // the weighted text takes that space and is the part that ellipsizes, so the hints
            // keep their full width.
            Spacer(Modifier.weight(1f))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            hints.forEach { (key, label) ->
                CollectionKeyHint(key = key, label = label, highlight = highlight)
            }
        }
    }
}

@Composable
private fun CollectionKeyHint(key: String, label: String, highlight: Boolean) {
    // One highlight flag tints every hint alike, and the key border uses the same tint at half
    // alpha.
    val tint = if (highlight) ForgeCinematicColors.accent else ForgeCinematicColors.text2
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = key,
            style = ForgeCinematicType.tag.copy(color = tint, fontSize = 10.sp),
            maxLines = 1,
            modifier = Modifier
                .border(1.dp, tint.copy(alpha = 0.5f), shape = RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp, vertical = 1.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(label, style = ForgeCinematicType.caption.copy(color = tint), maxLines = 1)
    }
}
