/*
 * Composes one row of the category list as a pill. It registers a focus requester for the entry
 * under a category key in the shared registry and labels the pill with the category name plus its
 * channel count. Clicks pass the id to select. Focus changes go to GuideCategoryFocusHandler. The
 * pill shows as selected when its id equals activeCategoryId.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryFocusSession
import com.melsazo.app.shared.epg.GuideFocusKey
import com.melsazo.app.shared.epg.GuideFocusRegistry
import java.text.NumberFormat

internal class GuideCategoryItemContent(
    private val items: List<GuideCategoryEntry>,
    private val focusRegistry: GuideFocusRegistry<FocusRequester>,
    private val allChannelsName: String,
    private val favoritesName: String,
    private val recentName: String,
    private val select: (LiveCategoryId) -> Unit,
    private val focusedCategoryId: MutableState<LiveCategoryId?>,
    private val focusSession: GuideCategoryFocusSession,
    private val activeCategoryId: LiveCategoryId?,
    private val registryVersion: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val groupKey = GuideFocusKey.Category(category.id)
        // The requester is attached through focusRequester below, so focus can later be requested
        // by key. Each registry change increments registryVersion. That lambda is remembered
        // without keys, so it keeps the first registryVersion it captured.
        val categoryRequester = rememberRegisteredGuideFocusRequester(
            key = groupKey,
            registry = focusRegistry,
            onRegistryChanged = remember { { registryVersion.intValue += 1 } },
        )
        // The count uses the default locale's integer format. For example, 1234 channels in an
        // English locale give "Name (1,234)".
        val categoryLabel =
            guideCategoryLabel(category, allChannelsName, favoritesName, recentName) +
                " (${NumberFormat.getIntegerInstance().format(category.channelCount)})"
        ForgeGuidePill(
            text = categoryLabel,
            onClick = remember(select, category) {
                GuideCategorySelectAction(select, category)
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .focusRequester(categoryRequester)
                    .onFocusChanged(
                        remember(focusedCategoryId, category, focusSession) {
                            GuideCategoryFocusHandler(category, focusSession, focusedCategoryId)
                        },
                    ),
            selected = category.id == activeCategoryId,
        )
    }
}
