package com.melsazo.app.playback

/**
 * Scaling modes for the video picture, in declaration order.
 */
internal enum class PictureScale { Fit, Zoom, Fill }
