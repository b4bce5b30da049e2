/*
 * Enumerates a live row's three display states: rest, focused, playing.
 */
package com.melsazo.app

enum class ForgeLiveRowState {
    Rest,
    Focused,
    Playing
}
