/*
 * Holds the list position, the focused guide cell and the horizontal pixel offset.
 */
package com.melsazo.app

import com.melsazo.app.shared.epg.GuideFocusNode

data class GuideScrollSnapshot(
    val index: Int,
    val offset: Int,
    val focus: GuideFocusNode,
    val horizontalOffsetPx: Int = 0
)
