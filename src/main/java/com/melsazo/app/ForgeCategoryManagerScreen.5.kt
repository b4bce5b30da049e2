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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.preferences.category.CategoryCatalog

private val RowHeight = 46.dp
private val RowPadding = 16.dp
private val PositionWidth = 32.dp
private val GlyphSlot = 16.dp
private val GlyphGap = 6.dp

@Composable
private fun CategoryRow(
    row: ForgeCategoryRow,
    catalog: CategoryCatalog,
    strings: ManagerStrings,
    moving: Boolean,
    dimmed: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val c = ForgeCinematicColors
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Moving overrides focus styling, so a lifted row that still holds focus keeps the accent look
    // instead of the focus fill.
    val isFocused = focused && !moving

    // Focused rows switch their text to the on-focus color; the lifted row uses the accent.
    val fg = when {
        // Because isFocused is already false while moving, this order never hides the lifted look.
        // Focus still beats the dimmer hidden color.
        isFocused -> c.textOnFocus
        moving -> c.accent
        row.hidden -> c.text3
        else -> c.text1
    }
    // The secondary color keeps 66% of the on-focus color so captions stay readable on the focus
    // fill but below the name.
    val fgSub = if (isFocused) c.textOnFocus.copy(alpha = 0.66f) else c.text3
    val name = row.displayName(catalog, strings)

    // Focused rows fill with the focus color; the lifted row gets the soft accent fill and a
    // 2dp accent ring.
    val background = when {
        isFocused -> c.focus
        moving -> c.accentSoft
        else -> Color.Transparent
    }

    // Modifier order matters. Alpha comes first so the fill and ring dim too. The border follows
    // the background so the ring draws over the fill. Padding comes after clickable so the padded
    // edges stay tappable.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .height(RowHeight)
                // Dimmed rows drop to 50% opacity.
                .alpha(if (dimmed) 0.5f else 1f)
                .onFocusChanged {
                    // hasFocus is also true when focus sits inside this row. onFocused fires only
                    // when focus arrives, never when it leaves.
                    val nowFocused = it.hasFocus
                    focused = nowFocused
                    if (nowFocused) onFocused()
                }
                .clip(shape)
                .background(background)
                // Inset 2dp accent ring on the lifted row.
                .then(if (moving) Modifier.border(2.dp, c.accent, shape) else Modifier)
                .semantics {
                    // Announce the row's pinned / hidden / renamed / protected state.
                    stateDescription = listOfNotNull(
                        if (row.pinned) strings.filter(ForgeCategoryFilter.Pinned) else null,
                        if (row.hidden) strings.filter(ForgeCategoryFilter.Hidden) else null,
                        if (row.renamed) strings.original(row.entry.originalName) else null,
                        if (row.isProtected) strings.protectedCaption else null,
                    ).joinToString(", ")
                }
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = RowPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed-width display position; blank for the protected row.
        Text(
            text = if (row.isProtected) "" else row.position.toString(),
            style = ForgeCinematicType.caption.copy(fontSize = 12.sp, color = fgSub),
            textAlign = TextAlign.End,
            maxLines = 1,
            modifier = Modifier.width(PositionWidth),
        )

        // The name column starts at 16 + 32 + 6 + 16 + 6 = 76dp from the row's left edge on every
        // row, whatever its state.
        Spacer(Modifier.width(GlyphGap))

        // Fixed-size status-glyph slot so every name column lines up.
        Box(modifier = Modifier.size(GlyphSlot), contentAlignment = Alignment.Center) {
            // Only one glyph fits the slot, with precedence protected, then pinned, then hidden. A
            // pinned and hidden row shows the pin here, but both tags and the spoken state still
            // list both.
            when {
                row.isProtected ->
                    ForgeGlyphLock(tint = fgSub)

                row.pinned ->
                    ForgeGlyphPin(
                        tint = if (isFocused) c.textOnFocus else c.gold,
                    )

                row.hidden ->
                    ForgeTvEyeIcon(
                        true,
                        fgSub,
                        size = 16.dp,
                    )

                else ->
                    // 4dp neutral dot for the default case.
                    Box(
                        modifier =
                            Modifier
                                .size(4.dp)
                                .background(
                                    if (isFocused) c.textOnFocus.copy(alpha = 0.5f) else c.text3.copy(alpha = 0.5f),
                                    RoundedCornerShape(2.dp),
                                ),
                    )
            }
        }

        Spacer(Modifier.width(GlyphGap))

        // Two-line column: the name (single line, ellipsized) over the protected / renamed caption.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(
                text = name,
                style = ForgeCinematicType.titleM.copy(fontSize = 15.sp, lineHeight = 18.sp, color = fg),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Protected wins over renamed, so a renamed protected row shows only the protected
            // caption here, though the state description announces both.
            val caption =
                when {
                    row.isProtected -> strings.protectedCaption
                    row.renamed -> strings.original(row.entry.originalName)
                    else -> null
                }
            if (caption != null) {
                Text(
                    text = caption,
                    style = ForgeCinematicType.caption.copy(fontSize = 11.sp, lineHeight = 13.sp, color = fgSub),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // While lifted: an up/down chevron pair as the arrow affordance. Otherwise: at-a-glance
        // state tags.
        if (moving) {
            // The chevrons replace the tags while lifted, so state tags are never shown on the
            // moving row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ForgeGlyphChevron(up = true, tint = c.accent)
                ForgeGlyphChevron(up = false, tint = c.accent)
            }
        } else {
            // Unlike the single glyph, each state adds its own tag, in the order renamed, pinned,
            // hidden. A row with no state shows an empty group.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (row.renamed) {
                    StatusTag(strings.renamedTag, if (isFocused) c.textOnFocus else c.accent)
                }
                if (row.pinned) {
                    StatusTag(strings.filter(ForgeCategoryFilter.Pinned), if (isFocused) c.textOnFocus else c.gold)
                }
                if (row.hidden) {
                    StatusTag(strings.filter(ForgeCategoryFilter.Hidden), if (isFocused) c.textOnFocus else c.text3)
                }
            }
        }
    }
}

/**
 * Name shown for the row: the catalog's display override, or the kind's default label when the
 * override is empty.
 */
private fun ForgeCategoryRow.displayName(
    catalog: CategoryCatalog,
    strings: ManagerStrings,
): String {
    val override = forgeCategoryDisplayOverride(entry, catalog)
    // An empty override counts as no override and falls back to the kind's default label.
    return override.takeIf { it.isNotEmpty() } ?: strings.kind(kind)
}
