/*
 * A function object that maps every input, null included, to null.
 */
package com.melsazo.app

object ItemNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(o: Any?): Nothing? {
        return null
    }
}
