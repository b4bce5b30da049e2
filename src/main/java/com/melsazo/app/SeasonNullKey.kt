package com.melsazo.app

// Default content type for season items: always null.
object SeasonNullKey : (Any?) -> Nothing? {

    /**
     * Accepts any item type, so one instance serves every list.
     */
    override fun invoke(item: Any?): Nothing? = null
}
