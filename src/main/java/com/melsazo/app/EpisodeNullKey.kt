package com.melsazo.app

// Default content type for episode items: always null.
object EpisodeNullKey : (Any?) -> Nothing? {

    /**
     * Ignores its argument; any item type fits.
     */
    override fun invoke(item: Any?): Nothing? = null
}
