/*
 * A function that ignores its argument and always yields a null key.
 */
package com.melsazo.app

private val EpisodeListNullKey: (Any) -> Any? = { null }
