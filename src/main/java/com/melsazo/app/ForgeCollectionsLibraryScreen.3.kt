package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

// Header of the collections library: eyebrow, title, summary line and either the
// move banner or the new-collection button.
@Composable
private fun LibraryHeader(
    collections: List<com.melsazo.app.shared.preferences.collections.UserCollection>?,
    statusLine: String,
    move: ForgeReorderSession<com.melsazo.app.shared.preferences.collections.CollectionId>?,
    newCollectionRequester: FocusRequester,
    onNew: () -> Unit,
    onLastFocusableDown: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                stringResource(R.string.collections_eyebrow).uppercase(),
                maxLines = 1,
                style = ForgeCinematicType.eyebrow,
            )
            Text(
                stringResource(R.string.collections_title),
                maxLines = 1,
                style = ForgeCinematicType.headline.copy(fontSize = 34.sp, lineHeight = 38.sp),
            )
            // Null when collections are null or empty. Otherwise the item total sums entries
            // across all collections, so collections with 3 and 4 entries give counts 2 and 7.
            val summary = collections?.takeIf { it.isNotEmpty() }?.let { list ->
                val total = list.sumOf { it.entries.size }
                "${pluralStringResource(R.plurals.collections_count_collections, list.size, list.size)} · " +
                    pluralStringResource(R.plurals.collections_count_items, total, total)
            }
            // Blank status lines and a missing summary are dropped before joining, so the caption
            // can be an empty string.
            Text(
                listOfNotNull(
                    summary,
                    statusLine.takeIf { it.isNotBlank() },
                ).joinToString("  ·  "),
                style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(24.dp))
        // Move takes precedence over the button. With no move and null or empty collections,
        // nothing is shown on the right.
        when {
            move != null -> {
                // Falls back to an empty name when the moving key matches no collection.
                val name = collections.orEmpty().firstOrNull { it.id == move.key }?.name.orEmpty()
                ForgeCollectionMoveBanner(
                    text = stringResource(R.string.collections_moving, name),
                    position = move.position + 1,
                    size = move.preview.size,
                    modifier = Modifier.width(420.dp),
                )
            }
            !collections.isNullOrEmpty() -> {
                val down = Modifier
                    .focusRequester(newCollectionRequester)
                    .onPreviewKeyEvent { e: KeyEvent ->
                        if (e.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
                            e.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN
                        ) {
                            onLastFocusableDown()
                            true
                        } else {
                            false
                        }
                    }
                ForgeCinematicPrimaryButton(
                    label = stringResource(R.string.collections_new),
                    onClick = onNew,
                    modifier = down,
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
        }
    }
}
