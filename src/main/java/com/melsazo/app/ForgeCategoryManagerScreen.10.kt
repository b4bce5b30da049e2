package com.melsazo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.preferences.category.CategoryCatalog

/**
 * Arguments are positional, so their order must match the ManagerStrings constructor parameters,
 * as must the order of entries within each list.
 */
@Composable
private fun rememberManagerStrings(): ManagerStrings {
    // stringResource may only be called from composition, so this helper has to be @Composable;
    // the strings are then re-read when the configuration, such as the locale, changes.
    @Composable
    fun s(id: Int): String = stringResource(id)

    return ManagerStrings(
        s(R.string.category_manager_eyebrow),
        s(R.string.category_manager_title),
        s(R.string.category_manager_catalog_header),
        s(R.string.category_manager_filter_header),
        s(R.string.category_manager_status_header),
        listOf(
            s(R.string.category_manager_filter_all),
            s(R.string.category_manager_filter_visible),
            s(R.string.category_manager_filter_pinned),
            s(R.string.category_manager_filter_hidden)
        ),
        listOf(
            s(R.string.category_manager_section_protected),
            s(R.string.category_manager_section_pinned),
            s(R.string.category_manager_section_visible),
            s(R.string.category_manager_section_hidden)
        ),
        listOf(
            s(R.string.category_manager_action_rename),
            s(R.string.category_manager_action_restore_name),
            s(R.string.category_manager_action_pin),
            s(R.string.category_manager_action_unpin),
            s(R.string.category_manager_action_hide),
            s(R.string.category_manager_action_restore),
            s(R.string.category_manager_action_move)
        ),
        listOf(
            s(R.string.live_category_all),
            s(R.string.catalog_category_all_movies),
            s(R.string.catalog_category_all_series),
            s(R.string.nav_favorites),
            s(R.string.live_category_recent),
            s(R.string.nav_continue_watching),
            s(R.string.catalog_category_watched)
        ),
        s(R.string.category_manager_search),
        s(R.string.category_manager_loading),
        s(R.string.category_manager_protected_caption),
        s(R.string.category_manager_protected_hint),
        s(R.string.category_manager_tag_renamed),
        s(R.string.category_manager_original_name),
        s(R.string.category_manager_order_custom),
        s(R.string.category_manager_order_provider),
        s(R.string.category_manager_reset_order),
        s(R.string.category_manager_restore_all),
        s(R.string.category_manager_restore_all_confirm),
        s(R.string.category_manager_reset_order_title),
        s(R.string.category_manager_restore_all_title),
        s(R.string.category_manager_menu_eyebrow),
        s(R.string.category_manager_rename_title),
        s(R.string.category_manager_rename_field),
        s(R.string.category_manager_rename_empty),
        s(R.string.category_manager_save),
        s(R.string.action_cancel),
        s(R.string.category_manager_hint_actions),
        s(R.string.category_manager_hint_filters),
        s(R.string.category_manager_hint_exit),
        s(R.string.category_manager_hint_move),
        s(R.string.category_manager_hint_confirm),
        s(R.string.category_manager_hint_cancel),
        s(R.string.category_manager_key_back),
        s(R.string.category_manager_moving),
        s(R.string.category_manager_move_position),
        s(R.string.category_manager_feedback_renamed),
        s(R.string.category_manager_feedback_name_restored),
        s(R.string.category_manager_feedback_pinned),
        s(R.string.category_manager_feedback_unpinned),
        s(R.string.category_manager_feedback_hidden),
        s(R.string.category_manager_feedback_restored),
        s(R.string.category_manager_feedback_order_saved),
        s(R.string.category_manager_feedback_order_reset),
        s(R.string.category_manager_feedback_all_restored),
        s(R.string.category_manager_feedback_move_cancelled),
        s(R.string.category_manager_feedback_failed),
        s(R.string.category_manager_empty_catalog),
        s(R.string.category_manager_empty_search),
        s(R.string.category_manager_empty_visible),
        s(R.string.category_manager_empty_pinned),
        s(R.string.category_manager_empty_hidden)
    )
}

/**
 * Only protected rows try the virtual label lookup; when no label resolves, the row's stored name
 * is shown.
 */
private fun ForgeCategoryRow.displayName(
    catalog: CategoryCatalog,
    strings: ManagerStrings
): String =
    if (isProtected) forgeCategoryVirtualLabel(catalog, id)?.let(strings::virtual) ?: name else name

/**
 * Matching ACTION_DOWN only ignores the key-up of the same press, so a handler fires once per
 * press, plus once per auto-repeat while the key is held.
 */
private fun KeyEvent.isKeyDown(keyCode: Int): Boolean =
    nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN && nativeKeyEvent.keyCode == keyCode

/**
 * An exhaustive `when` with no else branch, so adding a CategoryCatalog value fails to compile
 * here until it gets a label.
 */
private fun CategoryCatalog.labelRes(): Int = when (this) {
    CategoryCatalog.Live -> R.string.nav_live_tv
    CategoryCatalog.Movies -> R.string.nav_movies
    CategoryCatalog.Series -> R.string.nav_series
}

// Two-stroke chevron pointing up or down.
@Composable
private fun ForgeGlyphChevron(up: Boolean, tint: Color, size: Dp = 12.dp) {
    // Inside the DrawScope, `this.size` is the canvas Size in pixels; plain `size` would resolve
    // to the Dp parameter.
    Canvas(Modifier.size(size)) {
        val width = 1.8.dp.toPx()
        // At the default 12dp, an up chevron has its ends at 8.4dp and its peak at 3.6dp, spanning
        // x from 2.16dp to 9.84dp.
        val sideY = if (up) this.size.height * 0.7f else this.size.height * 0.3f
        val peakY = if (up) this.size.height * 0.3f else this.size.height * 0.7f
        drawLine(tint, Offset(this.size.width * 0.18f, sideY), Offset(this.size.width * 0.5f, peakY), width, StrokeCap.Round)
        drawLine(tint, Offset(this.size.width * 0.5f, peakY), Offset(this.size.width * 0.82f, sideY), width, StrokeCap.Round)
    }
}
