/*
 * Ties each load-screen action to the string resource used as its label.
 */
package com.melsazo.app

import androidx.annotation.StringRes

enum class ForgeLoadAction(
    @param:StringRes val label: Int,
) {
    Retry(R.string.action_retry),
    Back(R.string.action_back),
    Cancel(R.string.action_cancel),
}
