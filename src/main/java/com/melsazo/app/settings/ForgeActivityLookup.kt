package com.melsazo.app.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * The activity hosting this context, found through its [ContextWrapper] layers; null when none
 * hosts it.
 */
fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
