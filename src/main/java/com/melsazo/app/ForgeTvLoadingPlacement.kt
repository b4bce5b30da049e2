/*
 * Two loading placements; only Embedded sets showsSectionHeader, InitialFullscreen does not.
 */
package com.melsazo.app

enum class ForgeTvLoadingPlacement(val showsSectionHeader: Boolean) {
    InitialFullscreen(false),
    Embedded(true),
}
