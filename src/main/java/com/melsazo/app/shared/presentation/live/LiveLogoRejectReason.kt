/*
 * Lists the reasons a channel logo value can be rejected.
 */
package com.melsazo.app.shared.presentation.live

enum class LiveLogoRejectReason { MISSING, INVALID_SCHEME, USER_INFO, MALFORMED }
