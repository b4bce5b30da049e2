package com.melsazo.app

// Default content type for the channel list: every item gets null.
private object LiveChannelItemsNullKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means this can only ever return null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
