package com.melsazo.app

/** Holds a focus key and whether focus for it has been restored. */
internal class FocusKeyHolder(var key: String?) {
    /**
     * Starts false, so a new holder always counts as not yet restored.
     */
    var restored = false
    var refocusKey: Any? = null
}
