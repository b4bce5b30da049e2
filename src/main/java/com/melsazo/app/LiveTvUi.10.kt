package com.melsazo.app

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.epg.LiveEpgState
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.favoritesCategory
import com.melsazo.app.shared.presentation.live.recentlyWatchedCategory

@Composable
private fun LiveProgrammeBlock(
    eyebrow: String,
    title: String?,
    time: String?,
    accent: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ForgeTvShapes.small))
            .background(
                if (accent) ForgeTvColors.accentSoft.copy(alpha = 0.55f) else ForgeTvColors.surfaceRaised,
            )
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = eyebrow,
            color = if (accent) ForgeTvColors.accent else ForgeTvColors.textMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp,
        )
        Text(
            text = title ?: stringResource(R.string.cs_programme_info_unavailable),
            color = ForgeTvColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        if (time != null) {
            Text(text = time, style = ForgeTvTypography.metadata)
        }
    }
}

@Composable
private fun liveTvEmptyMessage(loaded: LiveCatalogScreen.Loaded, query: String): String {
    return stringResource(
        when {
            // A non-blank search query outranks the selected category, so searching inside
            // favorites still shows the search message; whitespace-only queries fall through to
            // the category checks.
            query.isNotBlank() -> R.string.cs_live_empty_search
            loaded.selectedCategoryId == favoritesCategory -> R.string.cs_live_empty_favorites
            loaded.selectedCategoryId == recentlyWatchedCategory -> R.string.cs_live_empty_recent
            else -> R.string.cs_live_empty_category
        },
    )
}

@Composable
private fun liveTvLabel(state: LiveEpgState): String = stringResource(
    when (state) {
        // Both states show the loading text.
        LiveEpgState.LOADING_CACHE,
        LiveEpgState.NO_CACHE,
        -> R.string.cs_guide_loading
        LiveEpgState.SYNCING -> R.string.cs_guide_updating
        LiveEpgState.FRESH -> R.string.cs_guide_updated
        LiveEpgState.STALE -> R.string.cs_guide_previous
        LiveEpgState.NOT_CONFIGURED -> R.string.cs_guide_not_configured
        LiveEpgState.FAILURE_WITHOUT_CACHE -> R.string.cs_guide_unavailable
    },
)

/**
 * Matches only the first ACTION_DOWN of the given key, so auto-repeat from a held button never
 * fires the action again.
 */
private fun KeyEvent.isInitialLiveDpad(keyCode: Int) =
    action == KeyEvent.ACTION_DOWN && this.keyCode == keyCode && repeatCount == 0

/**
 * Any action of these keys matches, up or down; enter keys from keyboards and number pads count as
 * the remote's center button.
 */
private fun KeyEvent.isLiveTvCenterKey(): Boolean = when (keyCode) {
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER,
    -> true
    else -> false
}

// Waits one frame so the target is laid out before focus is requested.
private suspend fun FocusRequester.requestLiveFocus() {
    withFrameNanos { }
    requestFocus()
}
