package com.melsazo.app

/** Adaptive action bar state. */
data class ForgeLockActions(
    val pending: Int,
    val canSave: Boolean,
    val canCancel: Boolean,
) {
    /** The primary action shown at the right. Null when neither action is available. */
    val rightTarget: ForgeLockAction?
        get() = when {
            // Save wins when both flags are true, so Cancel appears only when saving is
            // impossible.
            canSave -> ForgeLockAction.Save
            canCancel -> ForgeLockAction.Cancel
            else -> null
        }
}
