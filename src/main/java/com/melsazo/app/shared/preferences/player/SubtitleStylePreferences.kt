/*
 * An immutable set of subtitle appearance choices. By default it keeps the source styling at
 * normal size, with white text and black background at zero opacity.
 */
package com.melsazo.app.shared.preferences.player

data class SubtitleStylePreferences(
    val useOriginalStyle: Boolean = true,
    val sizePercent: Int = DEFAULT_SIZE_PERCENT,
    val textColor: SubtitleTextColor = SubtitleTextColor.White,
    val backgroundColor: SubtitleBackgroundColor = SubtitleBackgroundColor.Black,
    val backgroundOpacityPercent: Int = 0,
    val edgeStyle: SubtitleEdgeStyle = SubtitleEdgeStyle.None,
){
    companion object {
        /**
         * The constructor does not clamp sizePercent to this range.
         */
        const val MIN_SIZE_PERCENT = 50
        const val MAX_SIZE_PERCENT = 200
        const val DEFAULT_SIZE_PERCENT = 100
    }
}
