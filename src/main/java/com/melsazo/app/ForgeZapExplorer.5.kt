package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.playback.zapping.ZapScope

// Row of scope tabs: all, favorites, category and, when available, the previous tag.
@Composable
private fun ZapScopeTabs(
    scope: ZapScope,
    categoryName: String?,
    categoryFocus: FocusRequester,
    activeFocus: FocusRequester,
    onScope: (ZapScope) -> Unit,
    onPickCategory: () -> Unit,
    onLast: (() -> Unit)?
) {
    val activeTab = zapScopeTab(scope)
    // Consuming DPAD_UP on the row, for both key down and key up, keeps focus from leaving the
    // tabs upward from any tab.
    Row(
        modifier = Modifier.onPreviewKeyEvent { event ->
            event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
        },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // remember(onScope) keeps the same click lambda across recompositions until onScope
        // changes.
        ZapTab(
            label = stringResource(R.string.zap_scope_all),
            selected = activeTab == ZapScopeTab.All,
            modifier = Modifier
                .activeIf(activeTab, ZapScopeTab.All, activeFocus)
                .onPreviewKeyEvent { event ->
                    // First tab: keep focus from leaving the row to the left
                    event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT
                },
            onClick = remember(onScope) { { onScope(ZapScope.All) } }
        )
        ZapTab(
            label = stringResource(R.string.zap_scope_favorites),
            selected = activeTab == ZapScopeTab.Favorites,
            modifier = Modifier.activeIf(activeTab, ZapScopeTab.Favorites, activeFocus),
            favorite = true,
            onClick = remember(onScope) { { onScope(ZapScope.Favorites) } }
        )
        // Opens the category picker instead of setting a scope. It fills the remaining width and
        // scrolls long names.
        ZapTab(
            label = categoryName ?: stringResource(R.string.zap_scope_categories),
            selected = activeTab == ZapScopeTab.Category,
            modifier = Modifier
                .activeIf(activeTab, ZapScopeTab.Category, activeFocus)
                .focusRequester(categoryFocus)
                .weight(1f)
                .onPreviewKeyEvent { event ->
                    // Last tab in the row when there is no previous tag
                    onLast == null &&
                        event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT
                },
            marquee = true,
            onClick = onPickCategory
        )
        // When present, this tab takes over blocking DPAD_RIGHT at the row's end. It is never
        // selected and never receives activeFocus.
        if (onLast != null) {
            ZapTab(
                label = stringResource(R.string.zap_previous_tag),
                selected = false,
                modifier = Modifier.onPreviewKeyEvent { event ->
                    event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT
                },
                onClick = onLast
            )
        }
    }
}

/**
 * Only the tab matching the active scope gets the shared requester, so requesting activeFocus
 * always lands on the selected tab.
 */
private fun Modifier.activeIf(
    activeTab: ZapScopeTab,
    tab: ZapScopeTab,
    focusRequester: FocusRequester
): Modifier = if (activeTab == tab) focusRequester(focusRequester) else this
