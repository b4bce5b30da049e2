package com.melsazo.app

import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.preferences.category.CategoryCatalog

/**
 * Le cadenas de l'écran, en deux formes seulement : fermé ou ouvert. Ouvert, l'arceau se soulève d'un
 * coup entier ; fermé, une serrure est tracée dans le corps.
 */
@Composable
internal fun ForgeGlyphPadlock(
    open: Boolean,
    tint: Color,
    size: Dp = 15.dp,
    modifier: Modifier = Modifier,
) {
    // The draw lambda is remembered against open and tint only. The size is read from the draw
    // scope on each pass, so a new size needs no new lambda.
    Canvas(
        modifier = modifier.size(size),
        onDraw = remember(open, tint) {
            {
                // The stroke is given in dp and converted on each draw, so its thickness follows
                // the screen density rather than the glyph size.
                val stroke = 1.6.dp.toPx()
                // Every coordinate below is a fraction of the canvas, so the glyph scales with
                // size. At 15.dp, the body spans 0.18–0.82 of the width and 0.46–0.92 of the
                // height.
                val w = this.size.width
                val h = this.size.height
                // Le corps, centré.
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(w * 0.18f, h * 0.46f),
                    size = Size(w * 0.64f, h * 0.46f),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                    style = Stroke(stroke),
                )
                // L'arceau : un demi-cercle.
                // Ouvert, il est soulevé d'un coup entier et une jambe droite est tracée.
                val lift = if (open) h * 0.10f else 0f
                // The arc's box runs from 0.10h to 0.66h, so the upper half ends at its middle
                // height, 0.10 + 0.56 / 2 = 0.38h. Open, both ends rise to 0.28h.
                drawArc(
                    color = tint,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(w * 0.32f, h * 0.10f - lift),
                    size = Size(w * 0.36f, h * 0.56f),
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
                // Only the open shape draws the leg, and only the closed shape draws the keyhole,
                // so exactly one of the two lines appears.
                if (open) {
                    // The leg starts at the right end of the lifted arc, at 0.68w, which is the
                    // right edge of the arc's box.
                    drawLine(
                        color = tint,
                        start = Offset(w * 0.68f, h * 0.38f - lift),
                        end = Offset(w * 0.68f, h * 0.30f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                } else {
                    // La serrure du corps.
                    drawLine(
                        color = tint,
                        start = Offset(w * 0.5f, h * 0.62f),
                        end = Offset(w * 0.5f, h * 0.76f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                }
            }
        },
    )
}

/**
 * Le nom affiché d'une ligne : une catégorie virtuelle prend son libellé traduit quand il existe,
 * les autres gardent leur nom.
 */
private fun ForgeLockRow.displayName(
    catalog: CategoryCatalog,
    strings: LockStrings,
): String {
    // A null label keeps the stored name, so a virtual entry without a translation still shows
    // something.
    if (entry.isVirtual) {
        val label = forgeCategoryVirtualLabel(catalog, id)
        return label?.let { strings.virtual(it) } ?: name
    }
    return name
}

/**
 * Le dictionnaire de l'écran, lu dans les ressources de l'application.
 */
@Composable
@ReadOnlyComposable
private fun rememberLockStrings(): LockStrings {
    // Marked read-only like its caller, since it only reads resources.
    @Composable
    @ReadOnlyComposable
    fun s(@StringRes id: Int): String = stringResource(id)
    // Each list keeps the order written here. Reordering entries changes which text goes with
    // which position.
    return LockStrings(
        eyebrow = s(R.string.parental_eyebrow),
        title = s(R.string.parental_lock_title),
        catalog = s(R.string.category_manager_catalog_header),
        filter = s(R.string.category_manager_filter_header),
        batch = s(R.string.parental_lock_batch_header),
        status = s(R.string.category_manager_status_header),
        filters = listOf(
            s(R.string.category_manager_filter_all),
            s(R.string.parental_lock_filter_locked),
            s(R.string.parental_lock_filter_unlocked),
        ),
        segments = listOf(
            s(R.string.category_manager_section_protected),
            s(R.string.category_manager_section_visible),
            s(R.string.category_manager_section_hidden),
        ),
        virtualLabels = listOf(
            s(R.string.live_category_all),
            s(R.string.catalog_category_all_movies),
            s(R.string.catalog_category_all_series),
            s(R.string.nav_favorites),
            s(R.string.live_category_recent),
            s(R.string.nav_continue_watching),
            s(R.string.catalog_category_watched),
        ),
        searchPlaceholder = s(R.string.category_manager_search),
        loading = s(R.string.parental_loading),
        loadFailed = s(R.string.parental_failure_unavailable),
        lockOff = s(R.string.parental_lock_not_enabled),
        catalogLoading = s(R.string.category_catalog_loading),
        catalogFailed = s(R.string.parental_lock_catalog_failed),
        protectedCaption = s(R.string.parental_lock_protected_caption),
        protectedHint = s(R.string.parental_lock_protected_hint),
        lockedTag = s(R.string.parental_lock_tag_locked),
        unlockedTag = s(R.string.parental_lock_tag_unlocked),
        hiddenTag = s(R.string.category_manager_filter_hidden),
        renamedTag = s(R.string.category_manager_tag_renamed),
        willLock = s(R.string.parental_lock_tag_will_lock),
        willUnlock = s(R.string.parental_lock_tag_will_unlock),
        originalName = s(R.string.category_manager_original_name),
        lockShown = s(R.string.parental_lock_shown),
        unlockShown = s(R.string.parental_unlock_shown),
        noMove = s(R.string.parental_lock_no_pending),
        apply = s(R.string.parental_lock_save),
        discard = s(R.string.parental_lock_discard),
        keepEditing = s(R.string.parental_lock_keep_editing),
        discardTitle = s(R.string.parental_lock_discard_title),
        discardMessage = s(R.string.parental_lock_discard_message),
        writeTitle = s(R.string.parental_lock_save_title),
        feedbackSaved = s(R.string.parental_lock_feedback_saved),
        feedbackPartial = s(R.string.parental_lock_feedback_partial),
        feedbackNothing = s(R.string.parental_lock_feedback_not_saved),
        toggle = s(R.string.parental_lock_hint_toggle),
        move = s(R.string.category_manager_hint_filters),
        exit = s(R.string.category_manager_hint_exit),
        exitKey = s(R.string.category_manager_key_back),
        emptyCatalog = s(R.string.category_manager_empty_catalog),
        emptySearch = s(R.string.category_manager_empty_search),
        emptyLockedFilter = s(R.string.parental_lock_empty_locked),
        emptyUnlockedFilter = s(R.string.parental_lock_empty_unlocked),
    )
}

/**
 * A held key sends repeated ACTION_DOWN events, so every repeat matches. ACTION_UP never does.
 */
private fun KeyEvent.isKeyDown(keyCode: Int): Boolean =
    nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN && nativeKeyEvent.keyCode == keyCode
