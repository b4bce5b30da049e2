package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

@Composable
private fun libraryActionLabel(action: ForgeCollectionAction): String {
    return stringResource(
        when (action) {
            ForgeCollectionAction.Open -> R.string.collections_action_open
            ForgeCollectionAction.Rename -> R.string.collections_action_rename
            ForgeCollectionAction.Move -> R.string.collections_action_move
            ForgeCollectionAction.Delete -> R.string.collections_action_delete
        },
    )
}

@Composable
private fun LibraryActionGlyph(
    action: ForgeCollectionAction,
    tint: Color,
) {
    // Keep this mapping in step with libraryActionLabel so each action's icon matches its text.
    when (action) {
        ForgeCollectionAction.Open -> ForgeGlyphOpen(tint)
        ForgeCollectionAction.Rename -> ForgeGlyphEdit(tint)
        ForgeCollectionAction.Move -> ForgeGlyphMove(tint)
        ForgeCollectionAction.Delete -> ForgeGlyphTrash(tint)
    }
}
