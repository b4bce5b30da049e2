package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Icons drawn on the catalog's header buttons, tinted with the button's content colour.
 */
internal object CatalogMaterialIcon {
    @Composable
    fun Sort(contentColor: Color) {
        ForgeGlyphSort(contentColor)
    }
}
