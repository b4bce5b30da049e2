/*
 * Lists the visual kinds a cinematic badge can be given.
 */
package com.melsazo.app

enum class ForgeCinematicBadgeKind { Live, Neutral, Accent, Gold, Success, Danger }
