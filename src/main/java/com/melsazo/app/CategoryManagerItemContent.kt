/*
 * Renders one entry of the category manager's lazy list by index, acting as the item content
 * lambda with a LazyItemScope receiver. Headers show their section title and count. Category rows
 * get a focus requester registered in the shared rowFocus map, so a row can be found by its id.
 * Row callbacks write into shared states: focusing a row sets focusedId, and the options action
 * either opens the menu or announces a hint through feedback.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.melsazo.app.shared.preferences.category.CategoryCatalog

import java.util.HashMap

/**
 * The moving field is the session captured when this object is built and drives how rows are
 * drawn, while moveSession is read at click time, so the click check sees the current value.
 */
private class CategoryManagerItemContent(
    private val items: List<ManagerListItem>,
    private val strings: ManagerStrings,
    private val rowFocus: HashMap<String, FocusRequester>,
    private val moving: ForgeCategoryMoveSession?,
    private val catalog: CategoryCatalog,
    private val focusedId: MutableState<String?>,
    private val moveSession: MutableState<ForgeCategoryMoveSession?>,
    private val menuRowId: MutableState<String?>,
    private val reduceMotion: Boolean,
    private val feedback: MutableState<String?>,
    private val feedbackGeneration: MutableIntState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        when (val item = items[index]) {
            is ManagerListItem.Header -> SectionHeader(strings.section(item.section), item.count)
            is ManagerListItem.Item -> {
                // Keyed on the row id, so a slot reused for a different row gets a fresh
                // requester.
                val requester = remember(item.row.id) { FocusRequester() }
                // Registers the row's requester while it is composed; only removes it if no newer one replaced it.
                DisposableEffect(item.row.id) {
                    rowFocus[item.row.id] = requester
                    onDispose {
                        if (rowFocus[item.row.id] === requester) rowFocus.remove(item.row.id)
                    }
                }
                // While a row is moving, every other row gets forwardInvalid: moving "a" gives row
                // "b" moving=false and forwardInvalid=true.
                CategoryRow(
                    row = item.row,
                    catalog = catalog,
                    strings = strings,
                    moving = moving?.categoryId == item.row.id,
                    forwardInvalid = moving != null && moving.categoryId != item.row.id,
                    onFocus = { focusedId.value = item.row.id },
                    onOptionsOrCommit = {
                        if (moveSession.value == null) {
                            if (!item.row.isProtected) menuRowId.value = item.row.id
                            else announce(feedback, feedbackGeneration, strings.protectedHint)
                        }
                    },
                    modifier = Modifier.focusRequester(requester).let {
                        // With reduced motion, fade-in, placement and fade-out animations are all disabled.
                        if (reduceMotion) with(scope) {
                            it.animateItem(fadeInSpec = null, placementSpec = null, fadeOutSpec = null)
                        } else with(scope) { it.animateItem() }
                    },
                )
            }
        }
    }
}
