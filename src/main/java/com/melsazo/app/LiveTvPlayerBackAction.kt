/*
 * Defines two fixed choices, CloseSelector and ReturnToPreview, with no fields or behaviour of
 * their own.
 */
package com.melsazo.app

enum class LiveTvPlayerBackAction {
    CloseSelector,
    ReturnToPreview,
}
