/*
 * Two confirmation kinds: ResetOrder and RestoreAll.
 */
package com.melsazo.app

internal enum class ManagerConfirm {
    ResetOrder,
    RestoreAll,
}
