/*
 * Picture display modes; CinematicPanelContent defaults to Fit.
 */
package com.melsazo.app

enum class CinematicPictureMode { Fit, Fill, Zoom }
