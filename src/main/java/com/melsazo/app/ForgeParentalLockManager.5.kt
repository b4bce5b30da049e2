package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Fixed height keeps every row the same size; at the default font scale the name and caption lines
 * take 18 + 13 = 31 of the 46dp.
 */
private val RowHeight = 46.dp
private val GlyphSlot = 26.dp
private val GlyphGap = 14.dp
private val RowPadding = 12.dp

@Composable
private fun LockRow(
    row: ForgeLockRow,
    name: String,
    strings: LockStrings,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Status, lock state first, then hidden and renamed, for screen readers.
    val status = buildList {
        add(
            when {
                // Protected is checked first, so a protected row never reports a lock state or a
                // pending change. A changed row reports where it is going, not its current lock
                // state.
                row.isProtected -> strings.protectedCaption
                row.changed -> if (row.desiredLocked) strings.willLock else strings.willUnlock
                row.locked -> strings.lockedTag
                else -> strings.unlockedTag
            },
        )
        if (row.hidden) add(strings.hiddenTag)
        if (row.renamed) add(strings.original(row.entry.originalName))
    }.joinToString(", ")
    // Dimmed colour for the caption, the protected dash and the eye icon.
    val dimColor = if (focused) ForgeCinematicColors.textOnFocus.copy(alpha = 0.66f) else ForgeCinematicColors.text3
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RowHeight)
            .onFocusChanged {
                // Focus is tracked here because it drives every colour in the row; onFocused fires
                // only when focus is gained, never when it is lost.
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .clip(shape)
            .background(
                when {
                    // Focus wins over the pending-change fill, and the border below is dropped
                    // while focused, so a focused row always looks the same.
                    focused -> ForgeCinematicColors.focus
                    // A pending change is marked by colour as well as by the tag.
                    row.changed -> ForgeCinematicColors.accentSoft
                    else -> Color.Transparent
                },
            )
            .then(
                if (row.changed && !focused) {
                    Modifier.border(1.dp, ForgeCinematicColors.accent.copy(alpha = 0.6f), shape)
                } else {
                    Modifier
                },
            )
            .semantics {
                // The spoken status also covers states that have no visible tag. For example, an
                // unchanged, unlocked and hidden row reads "unlockedTag, hiddenTag" here, while
                // the only tag shown is the hidden one.
                stateDescription = status
            }
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = RowPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed slot keeps names aligned whether a dash or a padlock is drawn.
        Box(modifier = Modifier.size(GlyphSlot), contentAlignment = Alignment.Center) {
            when {
                row.isProtected -> {
                    // A dash, not a padlock, for a row that cannot be managed.
                    Box(
                        modifier = Modifier
                            .size(width = 10.dp, height = 2.dp)
                            .background(color = dimColor, shape = RoundedCornerShape(1.dp)),
                    )
                }
                else -> {
                    val shown = if (row.desiredLocked) ForgeCinematicColors.gold else ForgeCinematicColors.text3
                    ForgeGlyphPadlock(
                        locked = !row.desiredLocked,
                        tint = if (focused) ForgeCinematicColors.textOnFocus else shown,
                    )
                }
            }
        }
        Spacer(Modifier.width(GlyphGap))
        // Weight gives the name all the remaining width, so long names are cut with an ellipsis
        // and the tags stay at the end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(
                text = name,
                style = ForgeCinematicType.titleM.copy(
                    color = when {
                        focused -> ForgeCinematicColors.textOnFocus
                        // Protected and hidden rows get the dimmed name colour.
                        !row.isProtected && !row.hidden -> ForgeCinematicColors.text1
                        else -> ForgeCinematicColors.text3
                    },
                    fontSize = 15.sp,
                    lineHeight = 18.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For a protected row that is also renamed, the caption shows the protected text, not
            // the original name; the status still includes both.
            val caption = when {
                row.isProtected -> strings.protectedCaption
                // The provider's own name, when the channel is renamed.
                row.renamed -> strings.original(row.entry.originalName)
                else -> null
            }
            if (caption != null) {
                Text(
                    text = caption,
                    style = ForgeCinematicType.caption.copy(
                        color = dimColor,
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (row.hidden) {
                ForgeTvEyeIcon(
                    hidden = true,
                    tint = dimColor,
                    size = 14.dp,
                )
                LockTag(
                    strings.hiddenTag,
                    if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.text3,
                )
            }
            if (row.renamed) {
                LockTag(
                    strings.renamedTag,
                    if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.accent,
                )
            }
            when {
                row.isProtected -> {
                    // No tag: the caption already says it.
                }
                row.changed -> LockTag(
                    if (row.desiredLocked) strings.willLock else strings.willUnlock,
                    if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.accent,
                )
                // There is no else branch, so an unchanged, unlocked row shows no state tag.
                row.locked -> LockTag(
                    strings.lockedTag,
                    if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.gold,
                )
            }
        }
    }
}
