/*
 * Lists four context-menu key events: three for the center key, plus Other.
 */
package com.melsazo.app

internal enum class TvContextMenuKeyEvent { CenterDown, CenterRepeat, CenterUp, Other }
