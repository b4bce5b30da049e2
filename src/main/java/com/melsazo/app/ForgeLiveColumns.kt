/*
 * Holds three column sizes and derives a preview height.
 */
package com.melsazo.app

data class ForgeLiveColumns(
    val index: Int,
    val channels: Int,
    val context: Int,
) {
    /**
     * Integer 9:16 scaling that truncates, e.g. context 100 gives 900 / 16 = 56.
     */
    val previewHeight: Int get() = context * 9 / 16
}
