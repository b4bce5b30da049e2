/*
 * Enumerates two category focus policies: FollowItem and KeepPosition.
 */
package com.melsazo.app

enum class ForgeCategoryFocusPolicy {
    FollowItem,
    KeepPosition,
}
