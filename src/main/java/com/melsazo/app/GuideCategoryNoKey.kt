package com.melsazo.app

/**
 * Gives null for every item, so no item gets an explicit key.
 */
internal object GuideCategoryNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
