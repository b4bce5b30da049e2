/*
 * Two edge directions for the guide: earlier and later.
 */
package com.melsazo.app

internal enum class GuideEdgeDirection { Earlier, Later }
