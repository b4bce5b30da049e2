/*
 * Shows a fixed-width modal dialog that collects a collection name, and declares a two-value badge
 * enum. The dialog keeps the typed name and an invalid flag in state keyed by identity. Both the
 * keyboard Done action and the confirm button call a local save that asks
 * forgeCollectionNameToSave for the value to keep. A null answer sets the flag, which marks the
 * field and shows an error line until the next edit; a non-null answer goes to onSave. Focus
 * enters the text field one frame after opening, and moving left from the confirm button lands on
 * Cancel.
 */
package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Size
import com.melsazo.app.shared.preferences.collections.CollectionItemAvailability

/**
 * Two badge states, so any exhaustive when over this type must handle both None and Unavailable.
 */
internal enum class ForgeCollectionStateBadge {
    None,
    Unavailable,
}

/**
 * The dialog never hides itself: it stays shown until the caller stops composing it after onCancel
 * or onSave. While identity stays the same, a changed initial is ignored because the remembered
 * name is not reset.
 */
@Composable
internal fun ForgeCollectionNameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    identity: String,
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Keyed to the dialog identity so a new dialog starts from its own initial name.
    var name by remember(identity) { mutableStateOf(initial) }
    // Also keyed to identity, so an error from one dialog never carries over into the next.
    var invalid by remember(identity) { mutableStateOf(false) }
    // These requesters are remembered without a key and survive identity changes; fieldFocus is
    // attached to the text field and actionsFocus to the Cancel button.
    val fieldFocus = remember { FocusRequester() }
    val actionsFocus = remember { FocusRequester() }

    // Saves the normalized name, or flags the field as invalid when there is nothing to save.
    fun save() {
        // The raw typed text is never passed on directly; only the value this helper returns is
        // saved.
        val accepted = forgeCollectionNameToSave(name)
        if (accepted == null) {
            invalid = true
            return
        }
        // onSave receives the accepted value, which may differ from what was typed.
        onSave(accepted)
    }

    // Keyed on identity, so focus is requested again whenever a different dialog identity appears.
    LaunchedEffect(identity) {
        // Wait one frame so the dialog window exists before requesting focus.
        withFrameNanos { }
        // requestFocus throws if the requester is not attached yet; runCatching swallows that, and
        // focus then stays where it was.
        runCatching { fieldFocus.requestFocus() }
    }

    // Turning off the platform default width lets the 480 dp column width apply. A back press or
    // outside tap goes to onCancel, the same as the Cancel button.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val scheme = MaterialTheme.colorScheme
        // Clipping before the background rounds the fill; the border is applied before the
        // padding, so it sits at the outer edge.
        Column(
            modifier = Modifier
                .width(480.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(scheme.surface)
                .forgeLivingSurfaceBorder(RoundedCornerShape(22.dp), active = true)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.headlineSmall,
                color = scheme.onSurface,
            )
            // A fixed artwork corner, decoded with a local bound sized to the panel.
            val cornerArt = forgeCollectionCornerArtwork(ForgeCollectionKind.Multiview)
            val context = LocalContext.current
            // Crossfade duration for the artwork, obtained from forgeMotionMs with a base of 120.
            val artMotionMs = forgeMotionMs(120)
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(156.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(scheme.background),
            ) {
                val density = LocalDensity.current
                // The decode bound is 100 dp larger than the panel in each direction and is
                // recomputed only when constraints or density change. Example at density 2: the
                // panel is 480 − 2×24 = 432 dp wide, so the request is (432+100)×2 = 1064 px wide
                // and (156+100)×2 = 512 px high.
                val bound = remember(maxWidth, maxHeight, density) {
                    forgeCollectionCornerDecodeBound(
                        requestedWidthPx = density.run { (maxWidth + 100.dp).roundToPx() },
                        requestedHeightPx = density.run { (maxHeight + 100.dp).roundToPx() },
                    )
                }
                // The request is rebuilt only when the artwork, bound or duration changes, so an
                // ordinary recomposition does not restart the image load.
                val model = remember(cornerArt, bound, artMotionMs) {
                    ImageRequest.Builder(context)
                        .data(cornerArt)
                        .size(Size(bound.first, bound.second))
                        .crossfade(artMotionMs)
                        .build()
                }
                // Transparent placeholder and error painters leave the panel background showing
                // while loading or on failure. The image is anchored bottom-end, fits within at
                // most 330 dp of width, and is shaped by the art mask.
                AsyncImage(
                    model = model,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .widthIn(max = 330.dp)
                        .fillMaxHeight()
                        .forgeCollectionArtMask(),
                    placeholder = ColorPainter(Color.Transparent),
                    error = ColorPainter(Color.Transparent),
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.BottomEnd,
                )
                // Composed after the image, so this text sits above the artwork at the top-start
                // corner.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(horizontal = 20.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        stringResource(R.string.forge_collections_kind_multiview),
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Black),
                        color = scheme.primary,
                    )
                    Text(
                        stringResource(R.string.forge_collections_multiview_description),
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                    )
                }
            }
            // Every edit clears the invalid flag, so the error line disappears as soon as the user
            // types again.
            TvTextField(
                value = name,
                onValueChange = {
                    name = it
                    invalid = false
                },
                label = stringResource(R.string.forge_collections_name_hint),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(fieldFocus)
                    .forgeFocusScroll(),
                isError = invalid,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        save()
                    },
                ),
            )
            // The error line appears only after a save attempt was rejected.
            if (invalid) {
                Text(
                    stringResource(R.string.forge_collections_name_invalid),
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.error,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Carrying actionsFocus lets the confirm button's left focus move target this
                // button explicitly.
                TvSecondaryButton(
                    onClick = onCancel,
                    label = stringResource(R.string.forge_collections_name_cancel),
                    modifier = Modifier
                        .focusRequester(actionsFocus)
                        .forgeFocusScroll(),
                )
                Spacer(Modifier.width(8.dp))
                // The confirm button runs the same save path as the keyboard Done action, so both
                // apply the same acceptance rule.
                TvPrimaryButton(
                    onClick = {
                        save()
                    },
                    label = confirmLabel,
                    modifier = Modifier
                        // Match Cancel's height instead of the minimum touch-target height.
                        .requiredHeightIn(min = 0.dp)
                        .focusProperties { left = actionsFocus }
                        .forgeFocusScroll(),
                )
            }
        }
    }
}
