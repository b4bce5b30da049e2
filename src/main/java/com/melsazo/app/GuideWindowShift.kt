/*
 * Window shift outcome for the guide: none, earlier or later.
 */
package com.melsazo.app

internal enum class GuideWindowShift { None, Earlier, Later }
