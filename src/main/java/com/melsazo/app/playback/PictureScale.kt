/*
 * Three picture scale modes: Fit, Zoom and Fill.
 */
package com.melsazo.app.playback

enum class PictureScale { Fit, Zoom, Fill }
